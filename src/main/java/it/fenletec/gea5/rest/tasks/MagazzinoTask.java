/*
 * Merges the server's Magazzino list into the local table while keeping locally changed rows. It
 * first deletes rows whose stato equals the empty string, then saves each downloaded row whose
 * magazzino_id is not already stored. Status goes from StartedStatus to success with the server
 * message, or to failure.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.Magazzino;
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

public class MagazzinoTask extends BaseTask {

    public MagazzinoTask(Context context,String tag, String title) {
        super(context, tag, title, BaseTask.TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {

        setStatus(new StartedStatus());

        SyncDownService service = RestClient.getService(context, SyncDownService.class);

        service.getMagazzino()
                .enqueue(
                        new Callback<ApiResponse<List<Magazzino>>>() {

                            @Override
                            @EverythingIsNonNull
                            public void onResponse(Call<ApiResponse<List<Magazzino>>> call, Response<ApiResponse<List<Magazzino>>> response) {
                                if(checkResponse(response)) {

                                    // keep the rows with a stato set
                                    new Delete().from(Magazzino.class).where("stato = ''").execute();

                                    // save only the ones not already present
                                    for(Magazzino magazzino : response.body().data) {
                                        // Surviving local rows win over server data. For example,
                                        // a local row with id 7 is kept, and from server ids 7 and
                                        // 8 only 8 is saved. A second item with the same id in one
                                        // response is also skipped.
                                        if(!new Select().from(Magazzino.class)
                                                .where("magazzino_id = ?", magazzino.magazzino_id).exists())
                                            magazzino.save();
                                    }

                                    SuccessfulStatus s = new SuccessfulStatus(response.body().message);
                                    MagazzinoTask.this.setStatus(s);
                                }
                            }

                            @Override
                            @EverythingIsNonNull
                            public void onFailure(Call<ApiResponse<List<Magazzino>>> call, Throwable t) {
                                // On failure nothing has been deleted, because the delete runs
                                // only inside onResponse.
                                FailedStatus s = new FailedStatus(t.getMessage());
                                MagazzinoTask.this.setStatus(s);
                            }
                        }
                );
    }
}
