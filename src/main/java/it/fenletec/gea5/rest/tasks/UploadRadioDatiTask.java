/*
 * Uploads the pending radio meter values. doWork reads them through ReadingsDAO, cuts them into
 * UploadTask batches and runs them with a TasksHandler, which reports each batch back through
 * notifyTaskChanged. The task's status is a PartialStatus while batches run and becomes one
 * success or failure once all have reported. A batch marks and saves only the rows the server
 * confirms by uuid.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.RadioDato;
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

/**
 * Uploads the RadioDato rows not yet sent (ERROR_APP rows stay local) in batches of LIMIT and
 * folds the batch outcomes into one final status.
 */
public class UploadRadioDatiTask extends BaseTask implements TasksHandler.TasksHandlerListener {

    private static final int LIMIT = 10;

    /**
     * Count of rows read in doWork, used only in the success message; it counts the rows offered,
     * not the rows the server confirmed.
     */
    int total = 0;

    public UploadRadioDatiTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());

        List<BaseTask> tasks = new ArrayList<>();
        List<RadioDato> radioDati = ReadingsDAO.getRadioDatiToUpload();
        total = radioDati.size();
        // subList gives views of the same list. With 23 rows, i runs 0, 10 and 20, and Math.min
        // cuts the last batch to rows 20 to 22.
        for (int i = 0; i < radioDati.size(); i += LIMIT) {
            tasks.add(new UploadTask(
                    context,
                    "radiodati-upload-" + i,
                    radioDati.subList(i, Math.min(i + LIMIT, radioDati.size()))));
        }
        // With no rows to send, the task succeeds at once without any network call.
        if (tasks.isEmpty()) {
            setStatus(new SuccessfulStatus("Nessun dato da sincronizzare."));
        } else {
            // Set before the handler starts: notifyTaskChanged casts the current status.
            setStatus(new PartialStatus(tasks.size()));
            new TasksHandler(tasks, this).start();
        }
    }

    @Override
    public void notifyTaskChanged(BaseTask task, Status newStatus) {
        PartialStatus ps = (PartialStatus) getStatus();
        ps.next(newStatus);
        // Every batch has reported, or one was refused as unauthenticated: a single failed batch makes
        // the whole task fail.
        if (ps.isDone()) {
            StringBuilder errors = new StringBuilder();
            Status notOk = ps.getFirstNotOkChildStatus();
            for (Status s : ps.getChildrenStatus()) {
                if (s instanceof FailedStatus) {
                    errors.append(((FailedStatus) s).getErrorMessage()).append("\n");
                }
            }
            Status status;
            // With no FailedStatus child, a not-ok child found by getFirstNotOkChildStatus is
            // passed on as it is. With any failed child, their messages are joined one per line
            // into a single FailedStatus, so two failures give two lines.
            if (errors.length() == 0 && notOk == null) {
                status = new SuccessfulStatus(String.format("%d radio dati sincronizzati con successo.", total));
            } else if (errors.length() == 0) {
                status = notOk;
            } else {
                status = new FailedStatus(errors.toString());
            }
            setStatus(status);
        } else {
            // Not done yet, so the same PartialStatus is set again after each child reports.
            setStatus(ps);
        }
    }

    /**
     * Sends one batch and marks as sent only the rows whose uuid the server returns.
     */
    private static class UploadTask extends BaseTask {

        private List<RadioDato> radioDati;

        private UploadTask(Context context, String tag, List<RadioDato> radioDati) {
            super(context, tag, null, TaskType.UPLOAD);
            this.radioDati = radioDati;
        }

        @Override
        public void doWork() {
            SyncDownService client = RestClient.getService(context, SyncDownService.class);
            client.uploadRadioDati(radioDati).enqueue(new Callback<ApiResponse<List<String>>>() {
                @Override
                @EverythingIsNonNull
                public void onResponse(Call<ApiResponse<List<String>>> call, Response<ApiResponse<List<String>>> response) {
                    if (checkResponse(response)) {
                        List<String> uuids = response.body().data;
                        for (RadioDato r : radioDati) {
                            // A null data list marks nothing. Rows missing from the list stay at
                            // inviato 0, yet the batch still ends as successful.
                            if (uuids == null || !uuids.contains(r.uuid)) {
                                continue;
                            }
                            r.inviato = 1;
                            r.save();
                        }
                        setStatus(new SuccessfulStatus(response.body().message));
                    }
                }

                @Override
                @EverythingIsNonNull
                public void onFailure(Call<ApiResponse<List<String>>> call, Throwable t) {
                    // Network or conversion errors end the batch as failed with the throwable's
                    // message, which notifyTaskChanged then adds to the task's failure text.
                    setStatus(new FailedStatus(t.getMessage()));
                }
            });
        }
    }
}
