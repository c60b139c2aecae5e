/*
 * Downloads the GeaSystem list from SyncDownService and replaces the local table with it. doWork
 * marks the task started and enqueues the asynchronous call. The callback later sets a successful
 * or failed status, and the table is touched only after checkResponse accepts the response.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.GeaSystem;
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

public class SystemTask extends BaseTask {

    public SystemTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());

        SyncDownService client = RestClient.getService(context, SyncDownService.class);
        client.getSystem().enqueue(new Callback<ApiResponse<List<GeaSystem>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<GeaSystem>>> call,
                                   Response<ApiResponse<List<GeaSystem>>> response) {
                if (checkResponse(response)) {
                    // The table is emptied before saving, so rows the server no longer returns do
                    // not survive and the table holds exactly the downloaded list.
                    CommonsDAO.clearTable(GeaSystem.class);
                    CommonsDAO.createOrUpdate(response.body().data);
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<GeaSystem>>> call, Throwable t) {
                // A network or conversion error ends the task with the throwable's message and
                // leaves local data untouched.
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }
}
