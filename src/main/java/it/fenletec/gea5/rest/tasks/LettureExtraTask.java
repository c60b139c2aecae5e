/*
 * Uploads the extra readings in pages of LIMIT records, then deletes the accepted ones from the
 * local database. doWork builds one UploadTask per page plus a final UpdateStatusTask and hands
 * them to a TasksHandler, which reports each child's status through notifyTaskChanged. Children
 * share the ids list: upload callbacks append the local ids of records the server accepted, and
 * UpdateStatusTask deletes exactly those rows. The delete therefore only covers ids collected
 * before it runs, so it must run after the uploads have reported. The parent's PartialStatus
 * gathers the child statuses and becomes one final status once all have reported.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.StatisticsDAO;
import it.fenletec.gea5.db.entities.LetturaExtra;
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
 * Task che invia al server le letture extra e, al termine, le elimina dal database locale.
 */
public class LettureExtraTask extends BaseTask implements TasksHandler.TasksHandlerListener {

  /**
   * Page size: each UploadTask sends at most this many extra readings.
   */
  private static final int LIMIT = 10;
  /**
   * Local ids of extra readings the server accepted. It is filled by UploadTask callbacks, read by
   * UpdateStatusTask and counted for the final message.
   */
  private List<Integer> ids = new ArrayList<>();

  public LettureExtraTask(Context context, String tag, String name) {
    super(context, tag, name, TaskType.UPLOAD);
  }

  @Override
  public void doWork() {
    setStatus(new StartedStatus());

    List<BaseTask> tasksList = new ArrayList<>();

    int count = StatisticsDAO.getLettureExtraCount();

    // Example: with 25 pending records the offsets are 0, 10 and 20, giving three upload tasks.
    // With 0 records the loop adds none, and only the status task runs.
    for (int i = 0; i < count; i += LIMIT) {
      tasksList.add(new UploadTask(context, "letture-extra-upload-" + i, i));
    }
    tasksList.add(new UpdateStatusTask(context, "letture-extra-status-update"));

    // The partial status is sized to the number of children, which is the page count plus one for
    // the status task.
    setStatus(new PartialStatus(tasksList.size()));

    TasksHandler tasksHandler = new TasksHandler(tasksList, this);
    tasksHandler.start();
  }

  @Override
  public void notifyTaskChanged(BaseTask task, Status status) {
    // The cast holds because doWork sets a PartialStatus before starting the handler, and the
    // not-done branch below puts the same object back.
    PartialStatus subStatus = (PartialStatus) getStatus();
    subStatus.next(status);

    // The task finishes after every child reports, or at an unauthenticated child. Failure messages
    // are joined one per line,
    // and any single failure fails the whole task.
    if (subStatus.isDone()) {
      StringBuilder error = new StringBuilder();
      Status notOk = subStatus.getFirstNotOkChildStatus();
      for (Status st : subStatus.getChildrenStatus()) {
        if (st instanceof FailedStatus) {
          FailedStatus fs = ((FailedStatus) st);
          error.append(fs.getErrorMessage()).append("\n");
        }
      }

      Status newStatus;
      // Any FailedStatus message takes precedence. Without errors, the first non-ok child status
      // is adopted as is. Otherwise the task succeeds: with 0 accepted ids it reports nothing to
      // sync, and with 12 accepted ids it reports "12 record registrati con successo.".
      if (error.length() == 0 && notOk == null) {
        String message;
        if (ids.size() == 0) message = "Nessun dato da sincronizzare.";
        else message = String.format("%d record registrati con successo.", ids.size());
        newStatus = new SuccessfulStatus(message);
      } else if (error.length() == 0) newStatus = notOk;
      else newStatus = new FailedStatus(error.toString());

      setStatus(newStatus);
    } else {
      setStatus(subStatus);
    }
  }

  private class UploadTask extends BaseTask {

    private int offset;

    private UploadTask(Context context, String tag, int offset) {
      super(context, tag, null, TaskType.UPLOAD);

      this.offset = offset;
    }

    @Override
    public void doWork() {
      // The page is read from the database when this child runs, using LIMIT and this task's
      // offset.
      List<LetturaExtra> lettureExtra = ReadingsDAO.getListExtraReadingsToUpload(true, LIMIT, offset);

      SyncDownService service = RestClient.getService(context, SyncDownService.class);

      Call<ApiResponse<List<Integer>>> call = service.uploadLettureExtra(lettureExtra);
      call.enqueue(new Callback<ApiResponse<List<Integer>>>() {
        @EverythingIsNonNull
        @Override
        public void onResponse(Call<ApiResponse<List<Integer>>> call, Response<ApiResponse<List<Integer>>> response) {
          if (checkResponse(response)) {
            for (int i = 0; i < lettureExtra.size(); i++) {

              // Response entries correspond by position to the records sent. A null entry means
              // that record was not accepted, so it is skipped and remains in the database.
              Integer id = response.body().data.get(i);
              if (id == null) {
                continue;
              }

              // The local lettura_extra_id is recorded, not the value returned by the server,
              // because it is what UpdateStatusTask uses to delete the row.
              ids.add(lettureExtra.get(i).lettura_extra_id);
            }

            setStatus(new SuccessfulStatus(null));
          }
        }

        @EverythingIsNonNull
        @Override
        public void onFailure(Call<ApiResponse<List<Integer>>> call, Throwable t) {
          setStatus(new FailedStatus(t.getMessage()));
        }
      });
    }
  }

  private class UpdateStatusTask extends BaseTask {

    private UpdateStatusTask(Context context, String tag) {
      super(context, tag, null, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {
      // With no accepted ids the delete is skipped, which avoids building an empty "id IN ()"
      // clause.
      if (ids.size() > 0) {
        // Example: ids 3, 7 and 9 produce the clause "id IN (3,7,9)", with commas only between
        // values.
        StringBuilder where = new StringBuilder("id IN (");
        for (int i = 0; i < ids.size(); i++) {
          where.append(ids.get(i));
          if (i < ids.size() - 1) {
            where.append(",");
          }
        }
        where.append(")");

        new Delete()
          .from(LetturaExtra.class)
          .where(where.toString())
          .execute();
      }

      // This child always reports success, so it never adds an error to the combined status.
      setStatus(new SuccessfulStatus(null));
    }
  }
}
