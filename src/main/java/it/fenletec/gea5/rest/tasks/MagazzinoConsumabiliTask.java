/*
 * Replaces the whole local MagazzinoConsumabili table with the server's list. Before saving, each
 * row's residual quantity is reset to its full quantity. The task goes from StartedStatus to
 * success with the server message, or to failure with the throwable message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.db.entities.MagazzinoConsumabili;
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

public class MagazzinoConsumabiliTask extends BaseTask {

    public MagazzinoConsumabiliTask(Context context,String tag, String title) {
        super(context, tag, title, BaseTask.TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {

        setStatus(new StartedStatus());

        SyncDownService service = RestClient.getService(context, SyncDownService.class);

        service.getMagazzinoConsumabili()
                .enqueue(
                        new Callback<ApiResponse<List<MagazzinoConsumabili>>>() {

                            @Override
                            @EverythingIsNonNull
                            public void onResponse(Call<ApiResponse<List<MagazzinoConsumabili>>> call, Response<ApiResponse<List<MagazzinoConsumabili>>> response) {
                                // The table is cleared only after the response is accepted. A
                                // failed request leaves the old rows in place.
                                if(checkResponse(response)) {

                                    // delete all previous data
                                    new Delete().from(MagazzinoConsumabili.class).execute();

                                    // save the new data, residual quantity starts from the full quantity
                                    for(MagazzinoConsumabili magazzino : response.body().data) {
                                        // Any residual value the server sends is overwritten. For
                                        // example, quantita 10 always starts with quantita_residua
                                        // 10, so local consumption is counted again from scratch.
                                        magazzino.quantita_residua = magazzino.quantita;
                                        // Each row is saved on its own, in response order.
                                        magazzino.save();
                                    }

                                    SuccessfulStatus s = new SuccessfulStatus(response.body().message);
                                    MagazzinoConsumabiliTask.this.setStatus(s);
                                }
                            }

                            @Override
                            @EverythingIsNonNull
                            public void onFailure(Call<ApiResponse<List<MagazzinoConsumabili>>> call, Throwable t) {
                                // Only the throwable's message is used; there is no fallback to
                                // its cause.
                                FailedStatus s = new FailedStatus(t.getMessage());
                                MagazzinoConsumabiliTask.this.setStatus(s);
                            }
                        }
                );
    }
}
