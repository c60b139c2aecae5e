/*
 * Downloads the catalogs and replaces the local Catalogo table with them. The status goes from
 * Started to Successful, using the server message, once the table has been cleared and refilled.
 * On an HTTP error checkResponse sets the failure status, and on a transport error onFailure does.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Catalogo;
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

public class CataloghiTask extends BaseTask {

    public CataloghiTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());

        SyncDownService client = RestClient.getService(context, SyncDownService.class);
        // The request is queued and handled in the callback, so storage happens after doWork has
        // returned.
        client.getCataloghi().enqueue(new Callback<ApiResponse<List<Catalogo>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<Catalogo>>> call, Response<ApiResponse<List<Catalogo>>> response) {
                if(checkResponse(response)) {
                    // Clearing first means catalogs the server no longer returns are removed
                    // locally.
                    CommonsDAO.clearTable(Catalogo.class);
                    // Stores the whole list in one helper call, with the same true flag used by
                    // the other full-replace tasks.
                    CommonsDAO.createOrUpdate((List) response.body().data, true);
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<Catalogo>>> call, Throwable t) {
                // The throwable's message becomes the failure text shown through the listener.
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }
}
