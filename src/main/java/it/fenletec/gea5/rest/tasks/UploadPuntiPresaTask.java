/*
 * Uploads pending PuntoPresa rows in batches of LIMIT and deletes the acknowledged ones together
 * with their PuntoErogazione rows. doWork reads the list from PreseDAO.getPreseToUpload, wraps
 * each sublist in an inner UploadTask and starts a TasksHandler that reports every child status to
 * notifyTaskChanged. There the PartialStatus created before start is advanced. When it is done,
 * the task ends with a success naming the row count, the first non-OK child status, or a failure
 * joining the error messages.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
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

public class UploadPuntiPresaTask extends BaseTask implements TasksHandler.TasksHandlerListener {

    /**
     * Batch size. 12 rows give sublists starting at 0, 5 and 10, holding 5, 5 and 2 rows, tagged
     * punti-presa-upload-0, -5 and -10.
     */
    private static final int LIMIT = 5;

    /**
     * Row count from the last doWork, used in the success message.
     */
    private int total = 0;

    public UploadPuntiPresaTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());

        List<BaseTask> tasks = new ArrayList<>();
        List<PuntoPresa> puntiPresa = PreseDAO.getPreseToUpload(context);
        total = puntiPresa.size();
        for (int i=0; i < puntiPresa.size(); i+=LIMIT) {
            tasks.add(new UploadTask(
                    context,
                    "punti-presa-upload-" + i,
                    puntiPresa.subList(i, Math.min(i+LIMIT, puntiPresa.size()))));
        }
        // An empty list ends the task at once; no TasksHandler is started, so notifyTaskChanged is
        // not reached.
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
            if (errors.length() == 0 && notOk == null) {
                msg = total == 0
                        ? "Nessun elemento da sincronizzare."
                        : String.format("%d punti presa sincronizzati con successo.", total);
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

        private List<PuntoPresa> puntiPresa;

        private UploadTask(Context context, String tag, List<PuntoPresa> puntiPresa) {
            super(context, tag, null, TaskType.UPLOAD);
            this.puntiPresa = puntiPresa;
        }

        @Override
        public void doWork() {
            SyncDownService client = RestClient.getService(context, SyncDownService.class);
            client.uploadPuntiPresa(puntiPresa).enqueue(new Callback<ApiResponse<List<String>>>() {
                @Override
                @EverythingIsNonNull
                public void onResponse(Call<ApiResponse<List<String>>> call, Response<ApiResponse<List<String>>> response) {
                    if (checkResponse(response)) {
                        for (PuntoPresa puntoPresa : puntiPresa) {
                            // The response lists the punto_presa_id values the server accepted;
                            // rows not listed are kept for a later upload.
                            if (!response.body().data.contains(puntoPresa.punto_presa_id)) {
                                continue;
                            }
                            // Dependent PuntoErogazione rows with the same punto_presa_id are
                            // deleted first and the PuntoPresa itself after, so no erogazione rows
                            // are left referring to a removed presa.
                            new Delete().from(PuntoErogazione.class)
                                    .where("punto_presa_id = ?", puntoPresa.punto_presa_id)
                                    .execute();
                            puntoPresa.delete();
                        }
                        setStatus(new SuccessfulStatus(response.body().message));
                    }
                }

                @Override
                @EverythingIsNonNull
                public void onFailure(Call<ApiResponse<List<String>>> call, Throwable t) {
                    // On a transport failure no rows are deleted and the batch reports a
                    // FailedStatus carrying the throwable's message.
                    setStatus(new FailedStatus(t.getMessage()));
                }
            });
        }
    }
}
