/*
 * Base class for the sync tasks. It holds each task's tag, label and type, plus its latest status,
 * and forwards every status change to one listener on the UI thread. Subclasses implement doWork,
 * which normally sets Started and then, inside a Retrofit callback, calls checkResponse before
 * storing data and setting Successful. checkResponse turns any non-2xx reply into an
 * Unauthenticated or Failed status so that subclasses only handle success.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonSyntaxException;

import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.Status;
import it.fenletec.gea5.rest.tasks.status.UnauthenticatedStatus;

import java.io.IOException;

import retrofit2.Response;

public abstract class BaseTask {

    protected Context context;
    private String tag;
    private String label;
    private BaseTask.TaskType type;
    /**
     * Stays null until the first setStatus call, which is normally Started at the top of doWork.
     */
    private Status status;
    /**
     * Only one listener is held, and setting a new one replaces the previous one.
     */
    private StatusChangedListener statusChangedListener;

    public String getTag() {
        return tag;
    }

    public String getLabel() {
        return label;
    }

    public BaseTask.TaskType getType() {
        return type;
    }

    public Status getStatus() {
        return status;
    }

    public interface StatusChangedListener {
        void onStatusChanged(BaseTask task, Status status);
    }

    public void setStatusChangedListener(StatusChangedListener statusChangedListener) {
        this.statusChangedListener = statusChangedListener;
    }

    /**
     * The field is updated on the calling thread right away, but the listener runs later on the UI
     * thread with the captured value. Because of this, getStatus may already show a newer status
     * than the one being delivered.
     */
    protected void setStatus(Status status) {
        this.status = status;
        if(statusChangedListener != null) {
            ((BaseActivity) context).runOnUiThread(() -> {
                statusChangedListener.onStatusChanged(BaseTask.this, status);
            });
        }
    }

    public void logIfMainThread(String label) {
        boolean isUiThread = false;
        // Looper.isCurrentThread exists only from API 23, so older devices compare the current
        // thread with the main looper's thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isUiThread = Looper.getMainLooper().isCurrentThread();
        } else {
            isUiThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        }
        Log.d("TRASMISSIONE", label + " MAIN THREAD " + isUiThread);
    }

    /**
     * Returns true only for 2xx responses. Every other path sets a failure status and returns
     * false, so callers simply skip their success handling.
     */
    protected boolean checkResponse(Response response) {
        if(response.isSuccessful()) {
            return true;
        } else {
            // A 401 reaches this point only after the OkHttp authenticator, if one is installed,
            // has declined to retry.
            if(response.code() == 401) {
                setStatus(new UnauthenticatedStatus());
            } else {
                String errorBody = null;
                try {
                    errorBody = response.errorBody().string();
                    // Parses the error body as an ApiResponse so that the server's own message can
                    // be shown.
                    ApiResponse errorResponse = RestClient.GSON.fromJson(errorBody, ApiResponse.class);
                    if(errorResponse != null && errorResponse.message != null) {
                        setStatus(new FailedStatus(errorResponse.message));
                    } else{
                        // Covers an error body that parses to null, such as an empty body, and
                        // JSON that has no message field.
                        setStatus(new FailedStatus("Errore nella risposta del Server"));
                    }

                } catch (JsonSyntaxException e) {
                    // Malformed JSON is reported with the raw error body text as the message.
                    setStatus(new FailedStatus(errorBody));
                } catch (IOException e) {
                    // If the error body cannot be read, the HTTP reason phrase is used instead.
                    setStatus(new FailedStatus(response.message()));
                }
            }
        }
        return false;
    }

    public BaseTask(Context context, String tag, String label, BaseTask.TaskType type) {
        this.context = context;
        this.tag = tag;
        this.label = label;
        this.type = type;
    }

    /**
     * Starts the task. Completion is reported only through setStatus, not through a return value.
     */
    public abstract void doWork();

    /**
     * Lets callers tell apart tasks that fetch data, send data and wipe local data.
     */
    public enum TaskType {
        DOWNLOAD,
        UPLOAD,
        DELETE
    }
}
