/*
 * Downloads the full PuntoPresa list in pages and replaces the local unmodified rows with it.
 * doWork asks the server for the row count, builds one DownloadTask per page of LIMIT rows and
 * runs them through a TasksHandler with this task as listener. Each page appends to the shared
 * downloaded list. notifyTaskChanged advances the PartialStatus and, once it reports done, writes
 * to the database only if no child ended badly. Rows flagged modificato, and the PuntoErogazione
 * rows tied to them, are kept.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.db.CommonsDAO;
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

public class PuntiPresaTask extends BaseTask implements TasksHandler.TasksHandlerListener {

    /**
     * Page size of each DownloadTask request and the step between their offsets.
     */
    private static final int LIMIT = 100;

    /**
     * Rows received from every page, saved only once all pages have arrived.
     */
    private final List<PuntoPresa> downloaded = new ArrayList<>();

    public PuntiPresaTask(Context context, String name, String title) {
        super(context, name, title, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());
        // Clearing here keeps rows gathered by an earlier run out of this run's save.
        downloaded.clear();
        SyncDownService syncDownService = RestClient.getService(context, SyncDownService.class);
        syncDownService.getPuntiPresaCount().enqueue(new Callback<ApiResponse<Integer>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<Integer>> call, Response<ApiResponse<Integer>> response) {
                if (checkResponse(response)) {
                    int count = response.body().data;
                    // When the server has nothing, unmodified local rows are still deleted and no
                    // child tasks are built.
                    if(count == 0) {
                        deleteUnmodified();
                        setStatus(new SuccessfulStatus("Nessun dato da sincronizzare."));
                        return;
                    }
                    List<BaseTask> tasks = new ArrayList<>();
                    // One child per page: a count of 250 gives offsets 0, 100 and 200, so three
                    // tasks, the last covering rows 200 to 249.
                    for (int i = 0; i < count; i += LIMIT) {
                        DownloadTask task = new DownloadTask(context, "punti-presa-download-" + i, i);
                        tasks.add(task);
                    }
                    // The PartialStatus is sized to the number of children, and notifyTaskChanged
                    // advances it once per child update.
                    setStatus(new PartialStatus(tasks.size()));
                    TasksHandler handler = new TasksHandler(tasks, PuntiPresaTask.this);
                    handler.start();
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<Integer>> call, Throwable t) {
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }

    @Override
    public void notifyTaskChanged(BaseTask task, Status status) {
        // The cast relies on doWork having set a PartialStatus before it started the handler.
        PartialStatus partialStatus = (PartialStatus) getStatus();
        partialStatus.next(status);
        // When every child has reported, or one was refused as unauthenticated, the message of each
        // failed child is joined with newlines. Any such message makes the overall result a failure.
        if (partialStatus.isDone()) {
            StringBuilder errorMessage = new StringBuilder();
            Status notOk = partialStatus.getFirstNotOkChildStatus();
            for (Status s : partialStatus.getChildrenStatus()) {
                if (s instanceof FailedStatus)
                    errorMessage.append(((FailedStatus) s).getErrorMessage()).append("\n");
            }
            // Local data is touched only when no child failed and none ended in another not-ok
            // status. Unmodified rows are deleted first, then every collected page is written, so
            // a partial download never replaces the table.
            if (errorMessage.length() == 0 && notOk == null) {
                deleteUnmodified();
                CommonsDAO.createOrUpdatePuntiPresa(downloaded);
                setStatus(new SuccessfulStatus("Operazione eseguita con successo!"));
            } else if (errorMessage.length() == 0) {
                setStatus(notOk);
            } else {
                setStatus(new FailedStatus(errorMessage.toString()));
            }
        } else {
            // Not done yet, so the advanced PartialStatus is set again as this task's status.
            setStatus(partialStatus);
        }
    }

    /**
     * PuntoErogazione is deleted first because its subquery reads modificato from punti_presa.
     * Deleting the PuntoPresa rows first would leave the subquery nothing to match.
     */
    private void deleteUnmodified() {
        new Delete().from(PuntoErogazione.class).where("punto_presa_id IN (SELECT punto_presa_id FROM punti_presa WHERE modificato = ?)", false).execute();
        new Delete().from(PuntoPresa.class).where("modificato = ?", false).execute();
    }

    /**
     * Fetches one page of LIMIT rows starting at offset and adds them to the enclosing task's
     * downloaded list. It is built with a null title.
     */
    private class DownloadTask extends BaseTask {

        private int offset;

        private DownloadTask(Context context, String name, int offset) {
            super(context, name, null, TaskType.DOWNLOAD);
            this.offset = offset;
        }

        @Override
        public void doWork() {
            SyncDownService syncDownService = RestClient.getService(context, SyncDownService.class);
            syncDownService.getPuntiPresa(LIMIT, offset).enqueue(new Callback<ApiResponse<List<PuntoPresa>>>() {
                @Override
                public void onResponse(Call<ApiResponse<List<PuntoPresa>>> call, Response<ApiResponse<List<PuntoPresa>>> response) {
                    if (checkResponse(response)) {
                        // Only the rows are stored here; nothing reaches the database until the
                        // parent sees every page succeed.
                        downloaded.addAll(response.body().data);
                        setStatus(new SuccessfulStatus(response.body().message));
                    }
                }

                @Override
                @EverythingIsNonNull
                public void onFailure(Call<ApiResponse<List<PuntoPresa>>> call, Throwable t) {
                    setStatus(new FailedStatus(t.getMessage()));
                }
            });
        }

    }

}
