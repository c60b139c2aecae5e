/*
 * Replaces the local Segnalazione table with the server's list. Once checkResponse accepts the
 * reply, the table is cleared, the received rows are saved, and the server's message becomes the
 * success text. A transport failure reports the throwable's message and leaves the table as it
 * was.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Segnalazione;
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

public class SegnalazioniTask extends BaseTask {

    public SegnalazioniTask(Context context, String name, String title) {
        super(context, name, title, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());
        SyncDownService syncDownService = RestClient.getService(context, SyncDownService.class);
        syncDownService.getSegnalazioni().enqueue(new Callback<ApiResponse<List<Segnalazione>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<Segnalazione>>> call, Response<ApiResponse<List<Segnalazione>>> response) {
                if (checkResponse(response)) {
                    // Clearing first removes rows the server no longer lists. It happens only
                    // after checkResponse accepts, so a rejected reply keeps the old data.
                    CommonsDAO.clearTable(Segnalazione.class);
                    CommonsDAO.createOrUpdate(response.body().data, true);
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<Segnalazione>>> call, Throwable t) {
                // Transport failures report the throwable's message; the table is not cleared.
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }

}
