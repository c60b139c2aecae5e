/*
 * Fetches the letturista list from the server, keeps only the first entry, persists it and
 * publishes it in AppContext.Letturista. LettureTask and NumeroTerminaleTask later read that
 * global, so this task has to succeed before they can run. The outcome is reported through
 * setStatus; an empty list counts as a failure that carries the server message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Letturista;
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

public class LetturistaTask extends BaseTask {

    public LetturistaTask(Context context,String tag, String title) {
        super(context, tag, title, BaseTask.TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {

        setStatus(new StartedStatus());

        SyncDownService service = RestClient.getService(context, SyncDownService.class);

        service.getLetturisti()
                .enqueue(
                        new Callback<ApiResponse<List<Letturista>>>() {

                            @Override
                            @EverythingIsNonNull
                            public void onResponse(Call<ApiResponse<List<Letturista>>> call, Response<ApiResponse<List<Letturista>>> response) {
                                if(checkResponse(response)) {

                                    // Only the first element is used. An empty list is reported
                                    // as a failure.
                                    if (response.body().data.isEmpty()) {
                                        LetturistaTask.this.setStatus(new FailedStatus(response.body().message));
                                        return;
                                    }
                                    Letturista l = response.body().data.get(0);

                                    // Persisted before it is made global, so the stored row and
                                    // AppContext refer to the same object.
                                    CommonsDAO.createOrUpdate(l);

                                    // Replaces any previous global letturista. Later
                                    // fine_lavorazione checks and terminal number updates read
                                    // this object.
                                    AppContext.Letturista = l;    // store it globally

                                    SuccessfulStatus s = new SuccessfulStatus(response.body().message);
                                    LetturistaTask.this.setStatus(s);
                                }
                            }

                            @Override
                            @EverythingIsNonNull
                            public void onFailure(Call<ApiResponse<List<Letturista>>> call, Throwable t) {
                                // Only the throwable's own message is used; a null message is
                                // passed through as it is.
                                FailedStatus s = new FailedStatus(t.getMessage());
                                LetturistaTask.this.setStatus(s);
                            }
                        }
                );
    }
}
