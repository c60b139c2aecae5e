/*
 * Uploads unsent Attivita rows in batches of LIMIT and marks each acknowledged row as sent. doWork
 * splits the list from AttivitaDAO.getToSend into sublists, gives each one an inner UploadTask and
 * runs them through a TasksHandler that reports every child status to notifyTaskChanged. That
 * method advances the PartialStatus set before start. Once it is done, it replaces it with a
 * success, the first non-OK child status, or a failure joining the error messages.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.AttivitaDAO;
import it.fenletec.gea5.db.entities.Attivita;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.TasksHandler;
import it.fenletec.gea5.rest.entities.ApiResponse;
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

public class UploadAttivitaTask extends BaseTask implements TasksHandler.TasksHandlerListener {

    /**
     * Batch size. 23 rows give sublists starting at 0, 10 and 20, holding 10, 10 and 3 rows,
     * tagged attivita-upload-0, -10 and -20.
     */
    private static final int LIMIT = 10;

    /**
     * Row count from the last doWork, shown in the success message.
     */
    int total = 0;

    public UploadAttivitaTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());

        List<BaseTask> tasks = new ArrayList<>();
        List<Attivita> attivita = AttivitaDAO.getToSend();
        total = attivita.size();
        for (int i=0; i < attivita.size(); i+=LIMIT) {
            tasks.add(new UploadTask(
                    context,
                    "attivita-upload-" + i,
                    attivita.subList(i, Math.min(i+LIMIT, attivita.size()))));
        }
        if (tasks.isEmpty()) {
            setStatus(new SuccessfulStatus("Nessun dato da sincronizzare."));
        } else {
            // Must be set before start, since notifyTaskChanged casts getStatus() to PartialStatus
            // on every child update.
            setStatus(new PartialStatus(tasks.size()));
            TasksHandler h = new TasksHandler(tasks, this);
            h.start();
        }
    }

    @Override
    public void notifyTaskChanged(BaseTask task, Status newStatus) {
        PartialStatus ps = (PartialStatus) getStatus();
        ps.next(newStatus);
        // The last batch has reported, or one was refused as unauthenticated: collect every failure
        // message, one per line. A single failed batch makes the whole task fail.
        if (ps.isDone()) {
            StringBuilder errors = new StringBuilder();
            Status notOk = ps.getFirstNotOkChildStatus();
            for (Status s : ps.getChildrenStatus()) {
                if (s instanceof FailedStatus) {
                    errors.append(((FailedStatus) s).getErrorMessage()).append("\n");
                }
            }
            String msg;
            Status status;
            // Success needs both an empty error list and no non-OK child.
            if (errors.length() == 0 && notOk == null) {
                msg = total == 0
                        ? "Nessun elemento da sincronizzare."
                        : String.format("%d attività sincronizzate con successo.", total);
                status = new SuccessfulStatus(msg);
            } else if (errors.length() == 0) {
                status = notOk;
            } else {
                msg = errors.toString();
                status = new FailedStatus(msg);
            }
            setStatus(status);
        } else {
            setStatus(ps);
        }
    }

    private static class UploadTask extends BaseTask {

        private List<Attivita> attivita;

        private UploadTask(Context context, String tag, List<Attivita> attivita) {
            super(context, tag, null, TaskType.UPLOAD);
            this.attivita = attivita;
        }

        @Override
        public void doWork() {
            // Unlike the parent, the batch task sets no StartedStatus before sending.
            SyncDownService client = RestClient.getService(context, SyncDownService.class);
            client.uploadAttivita(attivita).enqueue(new Callback<ApiResponse<List<String>>>() {
                @Override
                @EverythingIsNonNull
                public void onResponse(Call<ApiResponse<List<String>>> call, Response<ApiResponse<List<String>>> response) {
                    if (checkResponse(response)) {
                        // The server returns the uuids it accepted. Only those rows get inviato
                        // set and are saved, and the rest stay pending for a later run.
                        for (Attivita a : attivita) {
                            if (!response.body().data.contains(a.uuid)) {
                                continue;
                            }
                            a.inviato = true;
                            a.save();
                        }
                        setStatus(new SuccessfulStatus(response.body().message));
                    }
                }

                @Override
                @EverythingIsNonNull
                public void onFailure(Call<ApiResponse<List<String>>> call, Throwable t) {
                    // A transport failure leaves every row in the batch unsent.
                    setStatus(new FailedStatus(t.getMessage()));
                }
            });
        }
    }
}
