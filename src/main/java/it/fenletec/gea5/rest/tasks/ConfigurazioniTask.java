/*
 * Downloads the reading configurations, replaces the stored ones, and then reinitializes
 * ReadingConfigHelper. On a successful reply it drops the old configurations, bulk-stores the new
 * list, runs ReadingConfigHelper.initialize, and reports Successful with the server message. HTTP
 * errors become statuses through checkResponse, and transport errors through onFailure.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.common.reading.ReadingConfigHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Configurazione;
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

public class ConfigurazioniTask extends BaseTask {

    public ConfigurazioniTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());

        SyncDownService client = RestClient.getService(context, SyncDownService.class);
        // The call is queued, so the replacement and the reinitialization both happen later in the
        // callback.
        client.getConfigurazioni().enqueue(new Callback<ApiResponse<List<Configurazione>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<Configurazione>>> call, Response<ApiResponse<List<Configurazione>>> response) {
                if(checkResponse(response)) {
                    // Dropping first means configurations the server no longer sends are not kept.
                    CommonsDAO.dropConfigurazioni();
                    CommonsDAO.createOrUpdate((List) response.body().data, true);
                    // Runs only after the old rows are dropped and the new ones stored, and only
                    // on a successful response. A failed download skips it.
                    ReadingConfigHelper.initialize();
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<Configurazione>>> call, Throwable t) {
                // On a transport or conversion failure the stored configurations are left as they
                // were and the helper is not reinitialized.
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }


}
