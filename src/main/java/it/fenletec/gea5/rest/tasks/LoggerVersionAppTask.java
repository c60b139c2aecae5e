/*
 * Sends a fire-and-forget notice to the server made from an action type, a fixed constant and a
 * terminal value. Unlike the other tasks here, it is an UPLOAD task and never calls setStatus: the
 * outcome is only written to the Android log under the task's tag.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;
import android.util.Log;

import it.fenletec.gea5.logger.ActionType;
import it.fenletec.gea5.logger.LoggerVersionApp;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.entities.ApiResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoggerVersionAppTask extends BaseTask {

    private ActionType actionType;
    private String terminale;
    /**
     * actionType must be non-null, because doWork calls toString on it.
     */
    public LoggerVersionAppTask(Context context,String tag, String title, ActionType actionType, String terminale) {
        super(context, tag, title, BaseTask.TaskType.UPLOAD);
        this.actionType = actionType;
        this.terminale = terminale;
    }

    @Override
    public void doWork() {

        SyncDownService service = RestClient.getService(context, SyncDownService.class);
        // The constant "334" is always passed as the second argument. Only actionType and
        // terminale vary between calls.
        LoggerVersionApp loggerVersionApp = new LoggerVersionApp(actionType.toString(), "334", terminale);
        service.sendActionAndVersionApp(loggerVersionApp)
                .enqueue(
                        new Callback<ApiResponse>() {

                            @Override
                            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                                // Only the HTTP success flag is checked; the response body is
                                // ignored.
                                if(response.isSuccessful())
                                    Log.i(getTag(),"LoggerVersionAppTask OK");
                                else
                                    Log.w(getTag(),"LoggerVersionAppTask NO SUCCESSFUL, " + response.message());
                            }

                            @Override
                            public void onFailure(Call<ApiResponse> call, Throwable t) {
                                // Transport errors are logged only, so callers get no status
                                // change.
                                Log.e(getTag(),"LoggerVersionAppTask ERROR, " + t.getMessage());
                            }
                        }
                );
    }
}
