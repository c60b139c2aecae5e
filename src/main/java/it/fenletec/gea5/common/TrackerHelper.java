/*
 * Schedules the periodic TrackerWorker background job through WorkManager when
 * AppContext.Letturista.tracker is above zero, and otherwise only logs the stored tracker
 * preferences.
 */
package it.fenletec.gea5.common;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import it.fenletec.gea5.services.LogService;
import it.fenletec.gea5.services.TrackerWorker;

import java.util.concurrent.TimeUnit;

public class TrackerHelper {
    public static void checkAndLaunchTrackerJob(Context context) {
        if (AppContext.Letturista.tracker > 0) {
            // 15 minutes is the smallest interval WorkManager allows for periodic work. The unique
            // name with REPLACE means each call cancels any scheduled run of this name and
            // enqueues the new one, so repeated calls never stack jobs.
            PeriodicWorkRequest myWork =
                    new PeriodicWorkRequest.Builder(TrackerWorker.class, 15, TimeUnit.MINUTES)
                            .build();

            // Get the WorkManager instance for this context.
            WorkManager workManager = WorkManager.getInstance(context);

            // Enqueue the work.
            Operation trackerOperation = workManager.enqueueUniquePeriodicWork("TrackerWorker", ExistingPeriodicWorkPolicy.REPLACE, myWork);

            // getResult returns a future, so the log shows the future object rather than a
            // finished outcome.
            LogService.geaLog(context, "LOG_GEA_JOB", "Tracker dispatched with SCHEDULE_RESULT = " + trackerOperation.getResult());
        } else {
            // Nothing is scheduled or cancelled here; only the stored preference values are
            // logged.
            LogService.geaLog(context, "LOG_GEA_JOB", "Tracker " + UtilityHelper.readFromPreferences(
                    context, "PREF_KEY_TRACKER", Integer.class)
                    + " url " + UtilityHelper.readFromPreferences(context, "PREF_KEY_URL_TRACKER", String.class));
        }
    }
}
