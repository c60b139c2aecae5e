/*
 * Downloads Lettura rows from the server in pages, then acknowledges them, and reports progress
 * through one composite status. doWork may first clear the local reading tables. It then asks the
 * server for a count and builds one DownloadTask per page of LIMIT rows, plus a final
 * AcknowledgeTask, and hands them to a TasksHandler with this object as the listener. Download
 * tasks add each saved lettura_id to the shared ids list. The acknowledge task sends that list,
 * stores how many ids came back in total, and deletes locally the readings the server did not
 * return. notifyTaskChanged folds each child status into the PartialStatus and, once that is done,
 * turns it into a single success or failure.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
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

public class LettureTask extends BaseTask implements TasksHandler.TasksHandlerListener {

    /**
     * Page size: DownloadTask sends it as the request limit, and doWork uses it as the offset
     * step.
     */
    private static final int LIMIT = 100;

    /**
     * Passed unchanged to both the count request and every page request.
     */
    private boolean refresh;

    /**
     * Set by AcknowledgeTask to the size of the list the server returns. It stays 0 if
     * acknowledgement never succeeds, which gives the "nothing to synchronize" message.
     */
    private int total = 0;
    /**
     * Shared by all child tasks of one run: DownloadTask appends to it, and AcknowledgeTask sends
     * it and then removes the acknowledged ids from it.
     */
    private List<Integer> ids = new ArrayList<>();

    public LettureTask(Context context, String tag, String title, boolean refresh) {
        super(context, tag, title, BaseTask.TaskType.DOWNLOAD);
        this.refresh = refresh;
    }

    @Override
    public void doWork() {

        setStatus(new StartedStatus());

        // When the global letturista's fine_lavorazione is positive, the local reading, detection,
        // photo and activity tables are emptied before any new data is fetched.
        if(AppContext.Letturista.fine_lavorazione > 0) {

            CommonsDAO.clearTable(Lettura.class);
            CommonsDAO.clearTable(LetturaRilevazione.class);
            CommonsDAO.clearTable(LetturaFoto.class);
            CommonsDAO.clearTable(ActivityEntity.class);
        }

        SyncDownService service = RestClient.getService(context, SyncDownService.class);

        // The request is asynchronous, so doWork returns at once with StartedStatus. The child
        // tasks are built only inside the callback.
        service.getLettureCount(refresh)
                .enqueue(
                        new Callback<ApiResponse<Integer>>() {

                            @Override
                            @EverythingIsNonNull
                            public void onResponse(Call<ApiResponse<Integer>> call, Response<ApiResponse<Integer>> response) {

                                if(checkResponse(response)) {
                                    List<BaseTask> tasks = new ArrayList<>();

                                    // one download task per page; none when the count is 0
                                    for (int i = 0; i < response.body().data; i = i + LIMIT) {
                                        // Offsets step by LIMIT. A count of 250 gives tasks at
                                        // offsets 0, 100 and 200, each tagged with its offset.
                                        DownloadTask task = new DownloadTask(context, "letture-download-" + i, i);
                                        tasks.add(task);
                                    }

                                    // finally the acknowledge sync task
                                    AcknowledgeTask task = new AcknowledgeTask(context, "letture-acknowledge");
                                    // Added last in the list. It sends whatever ids the download
                                    // tasks have collected by the time it runs. With a count of 0
                                    // it is the only child, so PartialStatus(1).
                                    tasks.add(task);

                                    // set status
                                    setStatus(new PartialStatus(tasks.size()));

                                    // run the tasks
                                    new TasksHandler(tasks, LettureTask.this).start();
                                }
                            }

                            @Override
                            @EverythingIsNonNull
                            public void onFailure(Call<ApiResponse<Integer>> call, Throwable t) {

                                // retrieve cause message or normal message
                                String msg = t.getMessage();
                                // Falls back to the cause's message when the throwable's own
                                // message is null or empty. msg can still end up null if there is
                                // no cause.
                                if(JavaHelper.isNullOrEmpty(msg)) {
                                    Throwable cause = t.getCause();
                                    if(cause != null)
                                        msg = cause.getMessage();
                                }
                                setStatus(new FailedStatus(msg));
                            }
                        }
                );
    }

    @Override
    public void notifyTaskChanged(BaseTask task, Status status) {

        // The cast relies on doWork having set a PartialStatus before it started the handler that
        // calls back here.
        PartialStatus partialStatus = (PartialStatus)this.getStatus();
        partialStatus.next(status);
        // The task is complete when every child has reported, whether it succeeded or failed, or at
        // an unauthenticated child.
        if(partialStatus.isDone())
        {
            String message;

            // build error message
            StringBuilder sb = new StringBuilder();
            Status notOk = partialStatus.getFirstNotOkChildStatus();
            // Each failed child adds its error message and a newline, so any FailedStatus makes sb
            // non-empty.
            for(Status s : partialStatus.getChildrenStatus()) {
                if(s instanceof FailedStatus) {
                    sb.append(((FailedStatus)s).getErrorMessage()).append("\n");
                }
            }

            // Three outcomes: with no failures but a non-OK child, that child's status becomes
            // this task's status. With no failures at all, the task succeeds with a count message.
            // Otherwise the task fails with the joined error messages.
            if(sb.length() == 0 && notOk != null) {
                setStatus(notOk);
            } else if(sb.length() == 0) {
                // total comes from the acknowledge response. For example, 230 acknowledged ids
                // give "230 letture sincronizzate con successo.".
                if(total == 0)
                    message = "Nessun elemento da sincronizzare.";
                else
                    message = String.format("%d letture sincronizzate con successo.", total);

                SuccessfulStatus successfulStatus = new SuccessfulStatus(message);
                setStatus(successfulStatus);

            } else {
                message = sb.toString();
                FailedStatus failedStatus = new FailedStatus(message);
                setStatus(failedStatus);
            }
        }
        else {
            setStatus(partialStatus);
        }
    }

    /**
     * Inner class, so it reads and writes the outer task's ids and total fields.
     */
    private class AcknowledgeTask extends BaseTask {

        private AcknowledgeTask(Context context, String tag) {
            super(context, tag, null, BaseTask.TaskType.DOWNLOAD);
        }

        @Override
        public void doWork() {

            SyncDownService service = RestClient.getService(context, SyncDownService.class);

            service.lettureAcknowledgeSync(ids)
                    .enqueue(
                            new Callback<ApiResponse<List<Integer>>>() {

                                @Override
                                @EverythingIsNonNull
                                public void onResponse(Call<ApiResponse<List<Integer>>> call, Response<ApiResponse<List<Integer>>> response) {
                                    if(checkResponse(response)) {
                                        // Example: ids [1,2,3] and server data [1,3] give total 2,
                                        // and ids becomes [2].
                                        total = response.body().data.size();
                                        logIfMainThread("AcknowledgeTask");
                                        // removeAll matches by Integer equality. What remains are
                                        // ids that were downloaded but not returned by the server.
                                        ids.removeAll(response.body().data);
                                        if(ids.size() > 0) {
                                            // prepare IN where filter like: lettura_id IN (1,2,3,4,...)
                                            StringBuilder sb = new StringBuilder();
                                            sb.append("lettura_id IN (");
                                            for(int i = 0; i < ids.size(); i++) {
                                                sb.append(ids.get(i));
                                                if(i < ids.size() - 1)
                                                    sb.append(",");
                                            }
                                            sb.append(")");
                                            // Deletes the Lettura rows for the leftover ids with a
                                            // single IN filter, for example "lettura_id IN (2)".
                                            new Delete()
                                                    .from(Lettura.class)
                                                    .where(sb.toString())
                                                    .execute();
                                        }

                                        // update the status
                                        SuccessfulStatus s = new SuccessfulStatus(response.body().message);
                                        AcknowledgeTask.this.setStatus(s);
                                    }
                                }

                                @Override
                                @EverythingIsNonNull
                                public void onFailure(Call<ApiResponse<List<Integer>>> call, Throwable t) {

                                    // retrieve cause message or normal message
                                    String msg = t.getMessage();
                                    if(JavaHelper.isNullOrEmpty(msg)) {
                                        Throwable cause = t.getCause();
                                        if(cause != null)
                                            msg = cause.getMessage();
                                    }
                                    FailedStatus s = new FailedStatus(msg);
                                    AcknowledgeTask.this.setStatus(s);
                                }
                            }
                    );
        }
    }

    /**
     * Fetches one page of readings at its offset, saves it, and records the page's ids in the
     * outer ids list for AcknowledgeTask.
     */
    private class DownloadTask extends BaseTask {

        /**
         * Start index of this page, a multiple of LIMIT set by the outer doWork loop.
         */
        private int offset;

        private DownloadTask(Context context, String tag, int offset) {
            super(context, tag, null, BaseTask.TaskType.DOWNLOAD);
            this.offset = offset;
        }

        @Override
        public void doWork() {

            SyncDownService service = RestClient.getService(context, SyncDownService.class);

            service.getLetture(refresh, LIMIT, offset)
                    .enqueue(
                            new Callback<ApiResponse<List<Lettura>>>() {

                                @Override
                                public void onResponse(Call<ApiResponse<List<Lettura>>> call, Response<ApiResponse<List<Lettura>>> response) {
                                    if(checkResponse(response)) {
                                        // Saved before the ids are recorded, so an id is listed
                                        // only after its row has been written.
                                        CommonsDAO.createOrUpdateLetture(response.body().data);
                                        logIfMainThread("DownloadTask");

                                        // keep track of the downloaded ids, to acknowledge them to the server
                                        for(Lettura l : response.body().data) {
                                            ids.add(l.lettura_id);
                                        }

                                        SuccessfulStatus s = new SuccessfulStatus(null);
                                        DownloadTask.this.setStatus(s);
                                    }
                                }

                                @Override
                                @EverythingIsNonNull
                                public void onFailure(Call<ApiResponse<List<Lettura>>> call, Throwable t) {

                                    // retrieve cause message or normal message
                                    String msg = t.getMessage();
                                    if(JavaHelper.isNullOrEmpty(msg)) {
                                        Throwable cause = t.getCause();
                                        if(cause != null)
                                            msg = cause.getMessage();
                                    }
                                    FailedStatus s = new FailedStatus(msg);
                                    DownloadTask.this.setStatus(s);
                                }
                            }
                    );
        }
    }
}
