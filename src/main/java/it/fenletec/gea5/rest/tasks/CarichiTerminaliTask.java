/*
 * Downloads the terminal loads (carichi terminali) and rewrites the local table. On a successful
 * reply it clears the CaricoTerminale table, bulk-stores the received list with createOrUpdate,
 * and reports Successful with the server message. Error replies are turned into statuses by
 * checkResponse, and transport failures by onFailure.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.CaricoTerminale;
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

public class CarichiTerminaliTask extends BaseTask {

    public CarichiTerminaliTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());

        SyncDownService client = RestClient.getService(context, SyncDownService.class);
        // The call is asynchronous, so doWork returns while the task is still in the Started
        // state.
        client.getCarichiTerminali().enqueue(new Callback<ApiResponse<List<CaricoTerminale>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<CaricoTerminale>>> call, Response<ApiResponse<List<CaricoTerminale>>> response) {
                if(checkResponse(response)) {
                    // The table is cleared before the write, so only rows present in this response
                    // remain afterwards.
                    CommonsDAO.clearTable(CaricoTerminale.class);
                    // The raw cast passes the typed list to the generic helper. The true flag
                    // selects that overload's behaviour, and the same flag is used by the catalog
                    // and configuration tasks.
                    CommonsDAO.createOrUpdate((List) response.body().data, true);
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<CaricoTerminale>>> call, Throwable t) {
                // Network or conversion errors end the task with the exception message as its
                // text.
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }
}
