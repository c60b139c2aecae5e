/*
 * Downloads the socket census configurations (configurazioni censimento prese) and upserts them
 * one by one, keyed on configurazione_id, without clearing the table. For each item, a stored row
 * with the same key is looked up. If one is found, its local id is copied onto the downloaded
 * object so that save updates that row instead of adding a duplicate. The task then reports
 * Successful with the server message, or a failure status from checkResponse or onFailure.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Select;

import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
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

public class ConfigurazioniCensimentoPreseTask extends BaseTask {

    public ConfigurazioniCensimentoPreseTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());

        SyncDownService client = RestClient.getService(context, SyncDownService.class);
        client.getConfigurazioniCensimentoPrese().enqueue(new Callback<ApiResponse<List<ConfigurazioneCensimentoPrese>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<ConfigurazioneCensimentoPrese>>> call, Response<ApiResponse<List<ConfigurazioneCensimentoPrese>>> response) {
                if(checkResponse(response)) {
                    // Each configuration costs one lookup query plus one save, so the work grows
                    // linearly with the size of the response.
                    for(ConfigurazioneCensimentoPrese configurazione : response.body().data) {
                        // executeSingle returns the first matching row, or null when the key is
                        // not stored yet.
                        ConfigurazioneCensimentoPrese c = new Select().from(ConfigurazioneCensimentoPrese.class).where("configurazione_id = ?", configurazione.configurazione_id).executeSingle();
                        if(c != null) {
                            // reuse the stored row's id so that save() updates it
                            JavaHelper.set(configurazione, "mId", c.getId());
                        }
                        // With no matching row, the object keeps no id and save inserts it as new.
                        // For example, a configurazione_id already stored under local id 3 is
                        // written over row 3, while an unseen one gets a new row.
                        configurazione.save();
                    }
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<ConfigurazioneCensimentoPrese>>> call, Throwable t) {
                // Transport or conversion errors end the task with the exception message. Rows
                // saved by an earlier run stay unchanged.
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }
}
