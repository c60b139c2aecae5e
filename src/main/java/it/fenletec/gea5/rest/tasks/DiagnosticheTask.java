/*
 * Downloads every diagnostic entry and rebuilds the local Diagnostica table from it. doWork sets a
 * started status, queues the call and returns without waiting. The Retrofit callback then either
 * writes the data and reports success with the server's message, or reports failure with the
 * throwable's message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Diagnostica;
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
 * Task che recupera la lista di tutte le diagnostiche e sincronizza il database locale.
 */
public class DiagnosticheTask extends BaseTask {
  /**
   * Registered as a DOWNLOAD task, like the other list-fetching tasks in this package.
   */
  public DiagnosticheTask(Context context, String tag, String name) {
    super(context, tag, name, TaskType.DOWNLOAD);
  }

  @Override
  public void doWork() {
    setStatus(new StartedStatus());

    SyncDownService service = RestClient.getService(context, SyncDownService.class);

    Call<ApiResponse<List<Diagnostica>>> call = service.getDiagnostiche();
    call.enqueue(new Callback<ApiResponse<List<Diagnostica>>>() {
      @EverythingIsNonNull
      @Override
      public void onResponse(Call<ApiResponse<List<Diagnostica>>> call, Response<ApiResponse<List<Diagnostica>>> response) {
        // The table is only touched once checkResponse accepts the response, so a bad reply keeps
        // the existing diagnostics.
        if (checkResponse(response)) {
          CommonsDAO.clearTable(Diagnostica.class);
          // The table was just emptied, so every returned row is written fresh. The second
          // argument is false here, whereas the meter task passes true.
          CommonsDAO.createOrUpdate(response.body().data, false);

          setStatus(new SuccessfulStatus(response.body().message));
        }
      }

      @EverythingIsNonNull
      @Override
      public void onFailure(Call<ApiResponse<List<Diagnostica>>> call, Throwable t) {
        setStatus(new FailedStatus(t.getMessage()));
      }
    });
  }
}
