/*
 * Downloads messages, copies each message's flag_letto into flag_inviato, then creates or updates
 * them locally through CommonsDAO. Status goes from StartedStatus to success with the server
 * message, or to failure with the throwable message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Messaggio;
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

public class MessaggiTask extends BaseTask {

    public MessaggiTask(Context context,String tag, String title) {
        super(context, tag, title, BaseTask.TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {

        setStatus(new StartedStatus());

        SyncDownService service = RestClient.getService(context, SyncDownService.class);

        service.getMessaggi()
                .enqueue(
                        new Callback<ApiResponse<List<Messaggio>>>() {

                            @Override
                            @EverythingIsNonNull
                            public void onResponse(Call<ApiResponse<List<Messaggio>>> call, Response<ApiResponse<List<Messaggio>>> response) {
                                // The flag copy and the save happen only for an accepted response.
                                if(checkResponse(response)) {

                                    // prima dell'inserimento o aggiornamento modifica lo stato di flag_inviato
                                    for(Messaggio m : response.body().data)
                                    {
                                        // This must run before createOrUpdate so that the stored
                                        // row carries the copied value. A message with flag_letto
                                        // set is stored with flag_inviato set to the same value.
                                        m.flag_inviato = m.flag_letto;
                                    }

                                    // Called without the extra boolean that LocazioniTask and
                                    // OperazioniTask pass.
                                    CommonsDAO.createOrUpdate(response.body().data);

                                    SuccessfulStatus s = new SuccessfulStatus(response.body().message);
                                    MessaggiTask.this.setStatus(s);
                                }
                            }

                            @Override
                            @EverythingIsNonNull
                            public void onFailure(Call<ApiResponse<List<Messaggio>>> call, Throwable t) {
                                // The local messages are left as they were when the request fails.
                                FailedStatus s = new FailedStatus(t.getMessage());
                                MessaggiTask.this.setStatus(s);
                            }
                        }
                );
    }
}
