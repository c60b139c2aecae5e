/*
 * Sends the Sniffer rows from SnifferDAO.getSnifferToSend in one request and, once the response is
 * accepted, marks exactly that list as sent. A null or empty list ends the task with success and
 * makes no network call.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.SnifferDAO;
import it.fenletec.gea5.db.entities.Sniffer;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SnifferTask extends BaseTask {

    public SnifferTask(Context context, String name, String title) {
        super(context, name, title, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());
        SyncDownService syncDownService = RestClient.getService(context, SyncDownService.class);
        List<Sniffer> sniffers = SnifferDAO.getSnifferToSend();
        // Null and empty are treated alike, so neither case reaches the service call below.
        if(sniffers == null) {
            setStatus(new SuccessfulStatus("Nessun dato da trasmettere"));
            return;
        } else if(sniffers.size() == 0) {
            setStatus(new SuccessfulStatus("Nessun dato da trasmettere"));
            return;
        }
        syncDownService.sendSnifferData(sniffers).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // The response has no body, so checkResponse alone decides success. Only then are
                // the rows marked, so a rejected send leaves them unmarked.
                if(checkResponse(response)) {
                    SnifferDAO.setSent(sniffers);
                    setStatus(new SuccessfulStatus("Sniffer trasmesso!"));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // Transport failures report the throwable's message, and nothing is marked.
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }

}
