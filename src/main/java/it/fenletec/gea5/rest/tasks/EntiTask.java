/*
 * Fetches the list of entities (Ente) from the server and writes it into the local database.
 * doWork sets a started status, queues the call and returns. The callback stores the rows and
 * reports success with the server's message, or reports failure with the throwable's message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Ente;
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
 * Task che recupera la lista di tutti gli enti e sincronizza il database locale.
 */
public class EntiTask extends BaseTask {
  /**
   * Registered as a DOWNLOAD task.
   */
  public EntiTask(Context context, String tag, String name) {
    super(context, tag, name, TaskType.DOWNLOAD);
  }

  @Override
  public void doWork() {
    setStatus(new StartedStatus());

    SyncDownService service = RestClient.getService(context, SyncDownService.class);

    Call<ApiResponse<List<Ente>>> call = service.getEnti();
    call.enqueue(new Callback<ApiResponse<List<Ente>>>() {
      @EverythingIsNonNull
      @Override
      public void onResponse(Call<ApiResponse<List<Ente>>> call, Response<ApiResponse<List<Ente>>> response) {
        // Rows are written only when checkResponse accepts the response.
        if (checkResponse(response)) {
          // No table clear precedes this call, unlike the meter and diagnostic tasks. Local
          // entities absent from the response therefore stay in the database, and returned ones
          // are created or updated.
          CommonsDAO.createOrUpdate(response.body().data, true);

          setStatus(new SuccessfulStatus(response.body().message));
        }
      }

      @EverythingIsNonNull
      @Override
      public void onFailure(Call<ApiResponse<List<Ente>>> call, Throwable t) {
        setStatus(new FailedStatus(t.getMessage()));
      }
    });
  }
}
