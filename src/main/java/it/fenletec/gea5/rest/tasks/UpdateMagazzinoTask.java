/*
 * Uploads the Magazzino rows that match the filter on stato and deletes locally the ones the
 * server acknowledges. doWork queries those rows and sends them in one asynchronous call. Once
 * checkResponse accepts the reply, it builds a delete from the returned ids and then sets a
 * successful status. A transport failure sets a failed status and removes nothing.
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

public class UpdateMagazzinoTask extends BaseTask {

    public UpdateMagazzinoTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());

        SyncDownService client = RestClient.getService(context, SyncDownService.class);
        List<Magazzino> magazzini = new Select()
                .from(Magazzino.class)
                .where("stato != ''")
                .execute();
        client.uploadMagazzino(magazzini).enqueue(new Callback<ApiResponse<List<Integer>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<Integer>>> call,
                                   Response<ApiResponse<List<Integer>>> response) {
                if (checkResponse(response)) {
                    // The returned integers are joined into an SQL IN list. For data [3, 7] the
                    // loop appends 3, then a comma because i is below size minus one, then 7,
                    // giving magazzino_id IN (3,7).
                    StringBuilder where = new StringBuilder("magazzino_id IN (");
                    for (int i = 0; i < response.body().data.size(); i++) {
                        where.append(response.body().data.get(i));
                        if (i < response.body().data.size() - 1) {
                            where.append(",");
                        }
                    }
                    where.append(")");
                    // Only rows whose ids the server returned are removed, so unacknowledged rows
                    // stay for the next upload.
                    new Delete().from(Magazzino.class)
                            .where(where.toString())
                            .execute();
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<Integer>>> call, Throwable t) {
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }
}
