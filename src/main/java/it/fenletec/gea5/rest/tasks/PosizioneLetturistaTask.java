/*
 * Uploads every stored PosizioneLetturista row in one request. When the server answers, it deletes
 * the local rows matching the rows the server sends back, so positions it did not return stay
 * stored. The task reports StartedStatus before the call and ends with SuccessfulStatus or
 * FailedStatus from the Retrofit callback.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.PosizioneLetturista;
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

public class PosizioneLetturistaTask extends BaseTask {

    public PosizioneLetturistaTask(Context context, String name, String title) {
        super(context, name, title, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());
        // The whole table is read with no filter, and the request is sent even when the list is
        // empty.
        List<PosizioneLetturista> posizioni = new Select().from(PosizioneLetturista.class).execute();
        SyncDownService syncDownService = RestClient.getService(context, SyncDownService.class);
        syncDownService.uploadPosizioneLetturista(posizioni).enqueue(new Callback<ApiResponse<List<PosizioneLetturista>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<PosizioneLetturista>>> call, Response<ApiResponse<List<PosizioneLetturista>>> response) {
                if (checkResponse(response)) {
                    // Each returned row deletes the local rows whose dataoraposizione falls in the
                    // same second, since DATETIME on both sides drops the milliseconds: a stored
                    // 10:15:30.200 matches a returned 10:15:30.900.
                    for (PosizioneLetturista posizioneLetturista : response.body().data) {
                        new Delete().from(PosizioneLetturista.class)
                                .where("DATETIME(dataoraposizione/1000, 'unixepoch') = DATETIME(?/1000, 'unixepoch')", posizioneLetturista.dataoraposizione.getTime())
                                .execute();
                    }
                    // The success text is the server's message, set only after every matching
                    // delete has run.
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<PosizioneLetturista>>> call, Throwable t) {
                // A transport failure reports the throwable's message and deletes nothing locally.
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }

}
