/*
 * Downloads activity operations and replaces the local table with them. The table is cleared
 * first, then the list is written through CommonsDAO.createOrUpdate with the flag true. Status
 * goes from StartedStatus to success with the server message, or to failure with the throwable
 * message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.ActivityOperation;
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

public class OperazioniTask extends BaseTask {

    public OperazioniTask(Context context,String tag, String title) {
        super(context, tag, title, BaseTask.TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {

        setStatus(new StartedStatus());

        SyncDownService service = RestClient.getService(context, SyncDownService.class);

        service.getOperations()
                .enqueue(
                        new Callback<ApiResponse<List<ActivityOperation>>>() {

                            @Override
                            @EverythingIsNonNull
                            public void onResponse(Call<ApiResponse<List<ActivityOperation>>> call, Response<ApiResponse<List<ActivityOperation>>> response) {
                                // The clear-and-write runs only after checkResponse accepts the
                                // response, so a failed request keeps the previous operations.
                                if(checkResponse(response)) {

                                    // clear old operations and create or update with the new one
                                    CommonsDAO.clearTable(ActivityOperation.class);
                                    CommonsDAO.createOrUpdate(response.body().data, true);

                                    SuccessfulStatus s = new SuccessfulStatus(response.body().message);
                                    OperazioniTask.this.setStatus(s);
                                }
                            }

                            @Override
                            @EverythingIsNonNull
                            public void onFailure(Call<ApiResponse<List<ActivityOperation>>> call, Throwable t) {
                                // Network failure is reported as the task error, and the existing
                                // operations stay unchanged.
                                FailedStatus s = new FailedStatus(t.getMessage());
                                OperazioniTask.this.setStatus(s);
                            }
                        }
                );
    }
}
