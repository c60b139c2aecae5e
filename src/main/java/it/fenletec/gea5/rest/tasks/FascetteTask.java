/*
 * Downloads the list of bands (Fascetta) and replaces the local table with it. doWork marks the
 * task started, queues the call and returns. The callback clears the table, inserts the received
 * rows and reports success, or reports failure with the throwable's message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Fascetta;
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
 * Task che recupera la lista delle fascette e sincronizza il database locale.
 */
public class FascetteTask extends BaseTask {
  /**
   * Registered as a DOWNLOAD task.
   */
  public FascetteTask(Context context, String tag, String name) {
    super(context, tag, name, TaskType.DOWNLOAD);
  }

  @Override
  public void doWork() {
    setStatus(new StartedStatus());

    SyncDownService service = RestClient.getService(context, SyncDownService.class);

    Call<ApiResponse<List<Fascetta>>> call = service.getFascette();
    call.enqueue(new Callback<ApiResponse<List<Fascetta>>>() {
      @EverythingIsNonNull
      @Override
      public void onResponse(Call<ApiResponse<List<Fascetta>>> call, Response<ApiResponse<List<Fascetta>>> response) {
        // Clearing happens only inside the accepted branch, so a failed or rejected call keeps the
        // old bands.
        if (checkResponse(response)) {
          CommonsDAO.clearTable(Fascetta.class);
          // Bands go through the dedicated insertFascette instead of the generic createOrUpdate
          // used by the other tasks. Because the table was just emptied, every row is a new
          // insert.
          CommonsDAO.insertFascette(response.body().data);

          setStatus(new SuccessfulStatus(response.body().message));
        }
      }

      @EverythingIsNonNull
      @Override
      public void onFailure(Call<ApiResponse<List<Fascetta>>> call, Throwable t) {
        setStatus(new FailedStatus(t.getMessage()));
      }
    });
  }
}
