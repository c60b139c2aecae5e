/*
 * Uploads pending Messaggio rows one per request and folds the results into a single status.
 * doWork reads the messages from CommonsDAO.getMessaggiToSend, wraps each in an inner UploadTask
 * and hands the list to a TasksHandler with this object as listener. Each child status change
 * arrives in notifyTaskChanged, which advances the PartialStatus set before start. When the step
 * counter reaches the total, the task ends as successful or as failed with the joined error
 * messages.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Messaggio;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.TasksHandler;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.CompletedStatus;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.PartialStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.Status;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class UpdateMessaggiTask extends BaseTask implements TasksHandler.TasksHandlerListener {

    /**
     * Number of messages found by the last doWork, used in the success message.
     */
    int total = 0;

    public UpdateMessaggiTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());

        List<BaseTask> tasks = new ArrayList<>();
        List<Messaggio> messaggi = CommonsDAO.getMessaggiToSend();
        total = messaggi.size();
        for (Messaggio m : messaggi) {
            // The tag combines a fixed prefix with the message id, for example messaggio-42 for id
            // 42.
            tasks.add(new UploadTask(
                    context,
                    "messaggio-" + m.id,
                    m));
        }
        // With nothing to send the task finishes at once and no TasksHandler is created.
        if (tasks.isEmpty()) {
            setStatus(new SuccessfulStatus("Nessun elemento da sincronizzare."));
            return;
        }
        // The PartialStatus must be in place before start, because notifyTaskChanged casts
        // getStatus() to it on every child update.
        setStatus(new PartialStatus(tasks.size()));
        TasksHandler h = new TasksHandler(tasks, this);
        h.start();
    }

    @Override
    public void notifyTaskChanged(BaseTask task, Status newStatus) {
        PartialStatus ps = (PartialStatus) getStatus();
        ps.next(newStatus);
        // Completion is decided by the step count alone. With 4 messages the summary is built once
        // getCurrentStep reaches 4, and earlier updates just republish the advanced PartialStatus.
        if (ps.getCurrentStep() == ps.getTotalSteps()) {
            StringBuilder errors = new StringBuilder();
            for (Status s : ps.getChildrenStatus()) {
                if (s instanceof FailedStatus) {
                    errors.append(((FailedStatus) s).getErrorMessage()).append("\n");
                }
            }
            String msg;
            CompletedStatus status;
            // Any FailedStatus child fails the whole task, and its message lists every failure
            // message, one per line.
            if (errors.length() == 0) {
                msg = total == 0
                        ? "Nessun elemento da sincronizzare."
                        : String.format("%d messaggi sincronizzati con successo.", total);
                status = new SuccessfulStatus(msg);
            } else {
                msg = errors.toString();
                status = new FailedStatus(msg);
            }
            setStatus(status);
        } else {
            setStatus(ps);
        }
    }

    /**
     * Sends one message to updateMessaggio keyed by its id, then reports success with the server's
     * message or failure with the throwable's message.
     */
    private class UploadTask extends BaseTask {

        private Messaggio messaggio;

        private UploadTask(Context context, String tag, Messaggio messaggio) {
            super(context, tag, null, TaskType.UPLOAD);
            this.messaggio = messaggio;
        }

        @Override
        public void doWork() {
            setStatus(new StartedStatus());

            SyncDownService client = RestClient.getService(context, SyncDownService.class);
            client.updateMessaggio(messaggio.id, messaggio).enqueue(new Callback<ApiResponse<Messaggio>>() {
                @Override
                @EverythingIsNonNull
                public void onResponse(Call<ApiResponse<Messaggio>> call, Response<ApiResponse<Messaggio>> response) {
                    if (checkResponse(response)) {
                        setStatus(new SuccessfulStatus(response.body().message));
                    }
                }

                @Override
                @EverythingIsNonNull
                public void onFailure(Call<ApiResponse<Messaggio>> call, Throwable t) {
                    setStatus(new FailedStatus(t.getMessage()));
                }
            });
        }
    }
}
