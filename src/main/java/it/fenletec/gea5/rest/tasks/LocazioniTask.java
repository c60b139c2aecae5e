/*
 * Downloads the locazioni list and hands it in one call to CommonsDAO.createOrUpdate with the flag
 * true. The result goes to the task status: success with the server message, or failure with the
 * throwable message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Locazione;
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

public class LocazioniTask extends BaseTask {

    public LocazioniTask(Context context,String tag, String title) {
        super(context, tag, title, BaseTask.TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {

        setStatus(new StartedStatus());

        SyncDownService service = RestClient.getService(context, SyncDownService.class);

        service.getLocazioni()
                .enqueue(
                        new Callback<ApiResponse<List<Locazione>>>() {

                            @Override
                            @EverythingIsNonNull
                            public void onResponse(Call<ApiResponse<List<Locazione>>> call, Response<ApiResponse<List<Locazione>>> response) {
                                // Nothing is written unless checkResponse accepts the response.
                                if(checkResponse(response)) {

                                    // The whole list is saved in one call. An empty list writes
                                    // nothing, yet the task still reports success.
                                    CommonsDAO.createOrUpdate(response.body().data, true);

                                    SuccessfulStatus s = new SuccessfulStatus(response.body().message);
                                    LocazioniTask.this.setStatus(s);
                                }
                            }

                            @Override
                            @EverythingIsNonNull
                            public void onFailure(Call<ApiResponse<List<Locazione>>> call, Throwable t) {
                                // The network failure message becomes the task error. Local data
                                // is left untouched.
                                FailedStatus s = new FailedStatus(t.getMessage());
                                LocazioniTask.this.setStatus(s);
                            }
                        }
                );
    }
}
