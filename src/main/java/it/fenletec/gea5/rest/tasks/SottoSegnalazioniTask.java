/*
 * Downloads the SottoSegnalazione list, saves it with CommonsDAO.createOrUpdate once checkResponse
 * accepts the reply, and reports the server's message as success. Unlike SegnalazioniTask, it does
 * not clear the table first, so local rows missing from the reply are not removed here.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.SottoSegnalazione;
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

public class SottoSegnalazioniTask extends BaseTask {

    public SottoSegnalazioniTask(Context context, String name, String title) {
        super(context, name, title, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());
        SyncDownService syncDownService = RestClient.getService(context, SyncDownService.class);
        syncDownService.getSottoSegnalazioni().enqueue(new Callback<ApiResponse<List<SottoSegnalazione>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<SottoSegnalazione>>> call, Response<ApiResponse<List<SottoSegnalazione>>> response) {
                if (checkResponse(response)) {
                    // Rows are written only after an accepted response; a rejected or failed call
                    // leaves the table untouched.
                    CommonsDAO.createOrUpdate(response.body().data, true);
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<SottoSegnalazione>>> call, Throwable t) {
                // Transport failures report the throwable's message.
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }

}
