/*
 * Downloads the catalog categories and writes them with createOrUpdate. Unlike the other catalog
 * tasks, it does not clear the table first. Categories already stored but missing from the
 * response therefore stay on the device. The status flow is Started, then Successful or a failure
 * set by checkResponse or onFailure.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.CategorieCatalogo;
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

public class CateogrieCataloghiTask extends BaseTask {

    public CateogrieCataloghiTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());
        SyncDownService client = RestClient.getService(context, SyncDownService.class);
        // The call runs asynchronously, and the write happens only inside the success branch of
        // the callback.
        client.getCategorieCataloghi().enqueue(new Callback<ApiResponse<List<CategorieCatalogo>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<CategorieCatalogo>>> call, Response<ApiResponse<List<CategorieCatalogo>>> response) {
                // A false result means checkResponse has already reported the error, so nothing is
                // written.
                if(checkResponse(response)) {
                    // Logs the current thread before the write. The matching call after it
                    // brackets the bulk store in the TRASMISSIONE log.
                    logIfMainThread("CateogrieCataloghiTask");
                    // No clearing step precedes this write, so existing rows are only added to or
                    // updated, never removed.
                    CommonsDAO.createOrUpdate((List) response.body().data, true);
                    logIfMainThread("CateogrieCataloghiTask");
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<CategorieCatalogo>>> call, Throwable t) {
                // Transport or conversion failures end the task with the exception message.
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }
}
