/*
 * Uploads pending Lettura records in batches, asks the server to check each batch, then updates
 * the local stato of the readings. doWork counts the records, builds one UploadTask and one
 * UploadCheckTask per batch of LIMIT, appends UpdateStatusTask and UpdateStatusFailTask, and hands
 * the list in that order to a TasksHandler with this task as listener. The child callbacks add to
 * the shared ids, invalid, errors and idsError fields. The two status tasks and the final summary
 * in notifyTaskChanged read those fields.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;
import android.util.Log;

import com.activeandroid.query.Update;
import com.google.gson.reflect.TypeToken;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.StatisticsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.TasksHandler;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.entities.RegisterCheckResponse;
import it.fenletec.gea5.rest.entities.RegisterResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.PartialStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.Status;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;
import it.fenletec.gea5.rest.tasks.status.WarningStatus;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class RegisterTask extends BaseTask implements TasksHandler.TasksHandlerListener {

    /**
     * When true, the count comes from getCountOldReadings, and the flag is passed on to
     * getListReadingsToUpload for every batch.
     */
    private boolean oldLetture;
    private boolean onlyReadings;
    /**
     * Lettura ids the server reported as successful; UpdateStatusTask marks them sent.
     */
    private List<Integer> ids = new ArrayList<>();
    /**
     * Sum of the errors counts from upload responses. Any value above zero makes the run fail.
     */
    private int errors = 0;
    /**
     * Sum of the invalid counts from both upload and check responses, shown as the summary's
     * ignored count.
     */
    private int invalid = 0;
    /**
     * Ids the check step returned as errors. UpdateStatusFailTask moves them back to LET, and a
     * non-empty list turns an otherwise clean run into a WarningStatus.
     */
    private List<Integer> idsError = new ArrayList<>();

    private static final int LIMIT = 5;

    public RegisterTask(Context context, String name, String title, boolean oldLetture, boolean onlyReadings) {
        super(context, name, title, TaskType.UPLOAD);
        this.oldLetture = oldLetture;
        this.onlyReadings = onlyReadings;
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());
        List<BaseTask> tasks = new ArrayList<>();
        int lettureToUpload = 0;
        if(oldLetture) {
            lettureToUpload = StatisticsDAO.getCountOldReadings();
        } else {
            lettureToUpload = StatisticsDAO.getLettureToUploadCount(!onlyReadings);
        }
        // With 12 records and LIMIT 5 the offsets are 0, 5 and 10. That gives three upload and
        // three check tasks plus the two status tasks, eight in all; with no records only the two
        // status tasks are added.
        for (int i = 0; i < lettureToUpload; i += LIMIT) {
            UploadTask task = new UploadTask(context, "letture-upload-" + i, i);
            tasks.add(task);
        }
        //Controllo upload
        for (int i = 0; i < lettureToUpload; i += LIMIT) {
            UploadCheckTask task = new UploadCheckTask(context,"letture-check-"+i,i);
            tasks.add(task);
        }

        // Added after every upload and check task. UpdateStatusFailTask comes after
        // UpdateStatusTask, so it can return to LET readings that were moved to SPE there.
        tasks.add(new UpdateStatusTask(context, "letture-status-update"));
        tasks.add(new UpdateStatusFailTask(context,"letture-status-fail-update"));

        setStatus(new PartialStatus(tasks.size()));
        TasksHandler handler = new TasksHandler(tasks, RegisterTask.this);
        handler.start();
    }

    @Override
    public void notifyTaskChanged(BaseTask task, Status status) {
        PartialStatus partialStatus = (PartialStatus) getStatus();
        partialStatus.next(status);
        // The summary is built only when the step count reaches the number of children.
        if (partialStatus.getCurrentStep() == partialStatus.getTotalSteps()) {
            StringBuilder errorMessage = new StringBuilder();
            for (Status s : partialStatus.getChildrenStatus()) {
                if (s instanceof FailedStatus)
                    errorMessage.append(((FailedStatus) s).getErrorMessage()).append("\n");
            }
            String msg = String.format("Record registrati con successo: %d.\nRecord ignorati perché già registrati: %d.\nRecord in errore: %d.\nRecord da ritrasmettere: %d.", ids.size(), invalid, errors, idsError.size());
            // Outcome order: any FailedStatus child fails the run with the joined child messages.
            // Otherwise invalid or errors above zero fail it with the summary, then a non-empty
            // idsError gives a warning, else success. For example, 10 ids, 0 invalid, 0 errors and
            // 2 to resend give a WarningStatus.
            if (errorMessage.length() == 0) {
                if(invalid > 0 || errors > 0) {
                    setStatus(new FailedStatus(msg));
                } else {
                    if(idsError.size() > 0) {
                        setStatus(new WarningStatus(msg));
                    } else {
                        setStatus(new SuccessfulStatus(msg));
                    }

                }
            } else {
                setStatus(new FailedStatus(errorMessage.toString()));
            }
        } else {
            setStatus(partialStatus);
        }
    }

    /**
     * Sends one batch of LIMIT readings starting at offset and adds the server's invalid count,
     * errors count and successful ids to the outer totals.
     */
    private class UploadTask extends BaseTask {

        private int offset;

        private UploadTask(Context context, String name, int offset) {
            super(context, name, null, TaskType.UPLOAD);
            this.offset = offset;
        }

        @Override
        public void doWork() {
            // The batch is read when this child runs, so it reflects the database at that moment.
            List<Lettura> letture = ReadingsDAO.getListReadingsToUpload(true, LIMIT, offset, oldLetture, !onlyReadings);
            SyncDownService syncDownService = RestClient.getService(context, SyncDownService.class);
            syncDownService.uploadLetture(letture).enqueue(new Callback<ApiResponse<RegisterResponse>>() {
                @Override
                @EverythingIsNonNull
                public void onResponse(Call<ApiResponse<RegisterResponse>> call, Response<ApiResponse<RegisterResponse>> response) {
                    ApiResponse<RegisterResponse> body = null;
                    String error = null;
                    // A non-2xx reply can still carry a RegisterResponse. The error body is kept
                    // as text and parsed with GSON, so its counts are added as for a success.
                    if (response.isSuccessful())
                        body = response.body();
                    else {
                        try {
                            error = response.errorBody().string();
                            body = RestClient.GSON.fromJson(error, new TypeToken<ApiResponse<RegisterResponse>>() {}.getType());
                        } catch (Exception e) {
                            // unparsable error body: reported below
                        }
                    }
                    // The counts are added even when successful is null; only the ids and the
                    // child's status depend on it.
                    if (body != null && body.data != null) {
                        RegisterTask.this.invalid += body.data.invalid;
                        RegisterTask.this.errors += body.data.errors;
                        if (body.data.successful != null) {
                            RegisterTask.this.ids.addAll(body.data.successful);
                            setStatus(new SuccessfulStatus(null));
                        } else
                            setStatus(new FailedStatus("successful array is null"));
                    } else {
                        // No usable data: the raw error body is reported if there is one, else the
                        // HTTP reason phrase.
                        setStatus(new FailedStatus(error != null ? error : response.message()));
                    }
                }

                @Override
                @EverythingIsNonNull
                public void onFailure(Call<ApiResponse<RegisterResponse>> call, Throwable t) {
                    // Only the cause's message is reported; a missing throwable, cause or message
                    // falls back to the fixed text.
                    boolean failed = false;
                    if (t!=null) {
                        if (t.getCause() != null) {
                            if (t.getCause().getMessage() != null)
                                setStatus(new FailedStatus(t.getCause().getMessage()));
                            else
                                failed = true;
                        } else
                            failed = true;
                    } else
                        failed = true;
                    if (failed)
                        setStatus(new FailedStatus("Request letture failed!"));
                }
            });
        }
    }

    /**
     * Asks the server to check the same batch as the UploadTask at this offset. The reply's
     * invalid count is added to invalid and its errors list of ids to idsError.
     */
    private class UploadCheckTask extends BaseTask {

        private int offset;

        private UploadCheckTask(Context context, String name, int offset) {
            super(context, name, null, TaskType.UPLOAD);
            this.offset = offset;
        }

        @Override
        public void doWork() {
            List<Lettura> letture = ReadingsDAO.getListReadingsToUpload(true, LIMIT, offset, oldLetture, !onlyReadings);
            Log.d("TRASMISSIONE","WORK CHECK TASK");

            SyncDownService syncDownService = RestClient.getService(context, SyncDownService.class);
            syncDownService.checkUploadLetture(letture).enqueue(new Callback<ApiResponse<RegisterCheckResponse>>() {
                @Override
                @EverythingIsNonNull
                public void onResponse(Call<ApiResponse<RegisterCheckResponse>> call, Response<ApiResponse<RegisterCheckResponse>> response) {
                    ApiResponse<RegisterCheckResponse> body = null;
                    String error = null;
                    if (response.isSuccessful()) {
                        body = response.body();
                        Log.d("TRASMISSIONE","WORK CHECK TASK "+response.toString());

                    } else {
                        try {
                            error = response.errorBody().string();
                            // As in the upload step, a non-2xx error body is parsed so its data
                            // still counts.
                            body = RestClient.GSON.fromJson(error, new TypeToken<ApiResponse<RegisterCheckResponse>>() {}.getType());
                        } catch (Exception e) {
                            // unparsable error body: reported below
                        }
                    }
                    if (body != null && body.data != null) {
                        Log.d("TRASMISSIONE","WORK CHECK TASK "+body.toString());
                        RegisterTask.this.invalid += body.data.invalid;
                        RegisterTask.this.idsError.addAll(body.data.errors);
                        setStatus(new SuccessfulStatus(null));
                    } else {
                        setStatus(new FailedStatus(error != null ? error : response.message()));
                    }
                }

                @Override
                @EverythingIsNonNull
                public void onFailure(Call<ApiResponse<RegisterCheckResponse>> call, Throwable t) {
                    // A null cause throws here and lands in the catch, which reports the fixed
                    // message instead.
                    try {

                        setStatus(new FailedStatus(t.getCause().getMessage()));
                    } catch (Exception e) {
                        setStatus(new FailedStatus("Error onFailure /check_register"));
                    }
                    t.printStackTrace();
                }
            });
        }

    }

    /**
     * Marks successful uploads: LetturaFoto rows of those ids get inviato = 1, and Lettura rows
     * still in LET move to SPE. It reports success even when there are no ids.
     */
    private class UpdateStatusTask extends BaseTask {

        private UpdateStatusTask(Context context, String name) {
            super(context, name, null, TaskType.UPLOAD);
        }

        @Override
        public void doWork() {
            if (ids.size() > 0) {
                // For ids [4, 9] the clause is lettura_id IN (4,9). The same builder later gets
                // AND stato = 'LET' for the Lettura update, so the photo update has no stato
                // filter.
                StringBuilder where = new StringBuilder("lettura_id IN (");
                for (int i = 0; i < ids.size(); i++) {
                    where.append(ids.get(i));
                    if (i < ids.size() - 1)
                        where.append(",");
                }
                where.append(")");
                new Update(LetturaFoto.class).set("inviato = 1").where(where.toString()).execute();
                where.append(" AND stato = 'LET'");
                new Update(Lettura.class).set("stato = 'SPE'").where(where.toString()).execute();
            }
            setStatus(new SuccessfulStatus(null));
        }

    }

    /**
     * Returns readings the check step listed as errors from SPE to LET, touching only rows
     * currently in SPE. It reports success in every case.
     */
    private class UpdateStatusFailTask extends BaseTask {

        private UpdateStatusFailTask(Context context, String name) {
            super(context, name, null, TaskType.UPLOAD);
        }

        @Override
        public void doWork() {
            Log.d("TRASMISSIONE","WORK CHECK fail task "+idsError.size());

            if (idsError.size() > 0) {
                StringBuilder where = new StringBuilder("lettura_id IN (");
                for (int i = 0; i < idsError.size(); i++) {
                    where.append(idsError.get(i));
                    if (i < idsError.size() - 1)
                        where.append(",");
                }
                where.append(")");
                where.append(" AND stato = 'SPE'");
                Log.d("TRASMISSIONE","Where builder "+where.toString());

                new Update(Lettura.class).set("stato = 'LET'").where(where.toString()).execute();
            }
            setStatus(new SuccessfulStatus(null));
        }

    }

}
