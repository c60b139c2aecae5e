/*
 * Downloads every form type (Form) and rebuilds the local table from it. doWork sets a started
 * status, queues the call and returns. The callback clears the table, saves each received form and
 * reports success with the server's message, or reports failure with the throwable's message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Form;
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
 * Task che recupera la lista di tutti i tipi di possibili modulistica e sincronizza il database locale.
 */
public class FormTask extends BaseTask {
  /**
   * Registered as a DOWNLOAD task.
   */
  public FormTask(Context context, String tag, String name) {
    super(context, tag, name, TaskType.DOWNLOAD);
  }

  @Override
  public void doWork() {
    setStatus(new StartedStatus());

    SyncDownService service = RestClient.getService(context, SyncDownService.class);

    Call<ApiResponse<List<Form>>> call = service.getForm();
    call.enqueue(new Callback<ApiResponse<List<Form>>>() {
      @EverythingIsNonNull
      @Override
      public void onResponse(Call<ApiResponse<List<Form>>> call, Response<ApiResponse<List<Form>>> response) {
        // The table is cleared only once checkResponse accepts the response, so a bad reply keeps
        // the current forms.
        if (checkResponse(response)) {
          CommonsDAO.clearTable(Form.class);
          // Each form is saved one by one through its own save method, instead of going through a
          // CommonsDAO bulk call.
          for (Form f : response.body().data) {
            f.save();
          }

          setStatus(new SuccessfulStatus(response.body().message));
        }
      }

      @EverythingIsNonNull
      @Override
      public void onFailure(Call<ApiResponse<List<Form>>> call, Throwable t) {
        setStatus(new FailedStatus(t.getMessage()));
      }
    });
  }
}
