/*
 * Downloads the full list of meters (Contatore) from the server and replaces the local table with
 * it. doWork marks the task as started, queues the asynchronous call and returns at once. The
 * final status is set later by the Retrofit callback: successful with the server's message, or
 * failed with the throwable's message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Contatore;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Task che recupera la lista di tutti i contatori, cancella i dati presenti e sincronizza il database locale.
 */
public class ContatoriTask extends BaseTask {

  /**
   * Registered as a DOWNLOAD task. The context passed here is the one later used to build the REST
   * service.
   */
  public ContatoriTask(Context context, String tag, String name) {
    super(context, tag, name, TaskType.DOWNLOAD);
  }

  @Override
  public void doWork() {
    setStatus(new StartedStatus());

    SyncDownService service = RestClient.getService(context, SyncDownService.class);

    Call<ApiResponse<List<Contatore>>> call = service.getContatori();
    call.enqueue(new Callback<ApiResponse<List<Contatore>>>() {
      @EverythingIsNonNull
      @Override
      public void onResponse(Call<ApiResponse<List<Contatore>>> call, Response<ApiResponse<List<Contatore>>> response) {
        // The table is emptied only after checkResponse accepts the response, so a rejected or
        // failed call leaves the previous meters untouched.
        if (checkResponse(response)) {
          // Clearing first means meters the server no longer returns are removed, instead of
          // lingering next to the fresh rows.
          CommonsDAO.clearTable(Contatore.class);
          CommonsDAO.createOrUpdate(response.body().data, true);

          setStatus(new SuccessfulStatus(response.body().message));
        }
      }

      @EverythingIsNonNull
      @Override
      public void onFailure(Call<ApiResponse<List<Contatore>>> call, Throwable t) {
        setStatus(new FailedStatus(t.getMessage()));
      }
    });
  }
}
