/*
 * Downloads the alert list through Retrofit and replaces every locally stored Alert with it.
 * doWork reports Started right away and then enqueues the call. The callback later reports
 * Successful with the server message. Failure statuses come from checkResponse for non-2xx
 * replies, or from onFailure when the call itself fails.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Alert;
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

public class AlertTask extends BaseTask {

    public AlertTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());

        SyncDownService client = RestClient.getService(context, SyncDownService.class);
        // enqueue returns at once, so doWork finishes before any data is stored, and the final
        // status arrives later from a callback.
        client.getAlert().enqueue(new Callback<ApiResponse<List<Alert>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<Alert>>> call, Response<ApiResponse<List<Alert>>> response) {
                // On a non-2xx reply, checkResponse has already set the Failed or Unauthenticated
                // status, so nothing else is done here.
                if(checkResponse(response)) {
                    // The table is emptied first, so alerts no longer sent by the server do not
                    // remain locally.
                    CommonsDAO.clearTable(Alert.class);
                    for(Alert alert : response.body().data) {
                        alert.save();
                    }
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<Alert>>> call, Throwable t) {
                // Reached for transport or conversion errors, not for HTTP error codes. The
                // throwable's message becomes the failure text.
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }
}
