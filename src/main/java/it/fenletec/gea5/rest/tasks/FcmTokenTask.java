/*
 * Sends the stored FCM token to the server as part of the current Letturista record, then replaces
 * the local record with the server's copy. doWork first checks the preconditions. When they hold,
 * it copies the token into AppContext.Letturista, saves it locally and queues the upload through
 * the logging REST service. The callbacks log the outcome. On success they store the returned
 * record and make it the global Letturista; on failure they report the most specific error message
 * available.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;
import it.fenletec.gea5.services.LogService;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Task che invia il token FCM al server.
 */
public class FcmTokenTask extends BaseTask {

  /**
   * Registered as an UPLOAD task.
   */
  public FcmTokenTask(Context context, String tag, String name) {
    super(context, tag, name, TaskType.UPLOAD);
  }

  @Override
  public void doWork() {
    setStatus(new StartedStatus());

    // Recupero del token FCM.
    SharedPreferencesStorage sharedPreferences = new SharedPreferencesStorage(context, context.getString(R.string.preference_gea));

    // Nothing is sent unless all three hold: a token is stored, first activation has been recorded
    // in the encrypted preferences, and a Letturista is logged in. If any is missing, the task
    // ends as successful with nothing to sync, so it never fails a sync run.
    if (!sharedPreferences.contains("fcmToken") || !new SharedPreferencesStorage(context, context.getPackageName() + "_preferences_crypt").get("pref_first_activation", false) || AppContext.Letturista == null) {
      setStatus(new SuccessfulStatus("Nessun dato da sincronizzare."));
      return;
    }

    AppContext.Letturista.fcm_token = sharedPreferences.get("fcmToken", "");
    // The token is persisted locally before the network call, so the local record keeps it even if
    // the upload fails.
    AppContext.Letturista.save();

    // Only "***" or an empty string is logged, never the token itself, which shows whether a token
    // was present without revealing it.
    LogService.geaLog(context, "TRASMISSIONE", "FCMTOEN TASK token:" + (AppContext.Letturista.fcm_token != null && !AppContext.Letturista.fcm_token.isEmpty() ? "***" : ""));

    SyncDownService service = RestClient.getServiceLog(context, SyncDownService.class);

    // The Letturista's id identifies the server resource; the whole record, token included, is the
    // request body.
    Call<ApiResponse<Letturista>> call = service.updateFcmToken(AppContext.Letturista.letturista_id, AppContext.Letturista);
    call.enqueue(new Callback<ApiResponse<Letturista>>() {
      @EverythingIsNonNull
      @Override
      public void onResponse(Call<ApiResponse<Letturista>> call, Response<ApiResponse<Letturista>> response) {

        LogService.geaLog(context, "TRASMISSIONE", "FCMTOKEN TASK RESPONDED " + response.isSuccessful());

        if (checkResponse(response)) {
          Letturista letturista = response.body().data;
          CommonsDAO.createOrUpdate(letturista);

          // The global Letturista is replaced by the server's version, so fields changed
          // server-side become visible to the rest of the app.
          AppContext.Letturista = letturista;

          setStatus(new SuccessfulStatus(response.body().message));
        }
      }

      @EverythingIsNonNull
      @Override
      public void onFailure(Call<ApiResponse<Letturista>> call, Throwable t) {

        LogService.geaLog(context, "TRASMISSIONE", "FCMTOEN TASK FAILURE " + t.getMessage());

        String error = t.getMessage();

        // When the throwable wraps another exception, the cause's message replaces the outer one,
        // as it usually describes the underlying network error more precisely.
        Throwable cause = t.getCause();
        if (cause != null) {
          error = cause.getMessage();
        }

        setStatus(new FailedStatus(error));
      }
    });
  }
}
