/*
 * Downloads the appalti list and rewrites the local copy. On a successful reply it drops the
 * existing appalti, replaces any null nome with an empty string, and stores the whole list in one
 * createOrUpdate call. The task then reports Successful with the server message. HTTP errors are
 * reported by checkResponse, and transport errors by onFailure.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Appalto;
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

public class AppaltiTask extends BaseTask {

    public AppaltiTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());

        SyncDownService client = RestClient.getService(context, SyncDownService.class);
        client.getAppalti().enqueue(new Callback<ApiResponse<List<Appalto>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<Appalto>>> call, Response<ApiResponse<List<Appalto>>> response) {
                if(checkResponse(response)) {
                    // The existing appalti are removed before the rewrite, so entries missing from
                    // the response are not kept.
                    CommonsDAO.dropAppalti();
                    for(Appalto appalto : response.body().data) {
                        // Every stored appalto ends up with a non-null nome. For example, an entry
                        // sent without a name is saved with "".
                        if(appalto.nome == null) {
                            appalto.nome = "";
                        }
                    }
                    // Logs, under the TRASMISSIONE tag, whether this callback runs on the main
                    // thread before the bulk write.
                    logIfMainThread("AppaltiTask");
                    // The raw List cast lets the typed entity list be passed to the shared
                    // createOrUpdate helper. Unlike the other tasks, this call uses the overload
                    // without the boolean argument.
                    CommonsDAO.createOrUpdate((List) response.body().data);
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<Appalto>>> call, Throwable t) {
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }
}
