/*
 * Downloads the TipoRilevazione list and stores it through CommonsDAO.createOrUpdate. doWork sets
 * a started status and enqueues the call. The callback later sets success with the server's
 * message or failure with the throwable's message, and nothing is written unless checkResponse
 * accepts the response.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.TipoRilevazione;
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

public class TipiRilevazioneTask extends BaseTask {

    public TipiRilevazioneTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());

        SyncDownService client = RestClient.getService(context, SyncDownService.class);
        client.getTipiRilevazione().enqueue(new Callback<ApiResponse<List<TipoRilevazione>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<TipoRilevazione>>> call,
                                   Response<ApiResponse<List<TipoRilevazione>>> response) {
                if (checkResponse(response)) {
                    // Unlike the system download, no table is cleared first: the rows go to
                    // createOrUpdate with its second argument set to true, and local rows missing
                    // from the response are not deleted here.
                    CommonsDAO.createOrUpdate(response.body().data, true);
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<TipoRilevazione>>> call, Throwable t) {
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }
}
