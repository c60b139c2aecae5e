/*
 * Moves log writing off the caller's thread. Static helpers pack a tag and text into an Intent and
 * start this IntentService, which handles queued intents one at a time on a worker thread. Each
 * entry is echoed to Logcat between asterisks and appended, encrypted by AppContext.StorageEngine,
 * to a per-day file. Both actions reach the same handler; an optional resource-message extra adds
 * a second entry before the text.
 */
package it.fenletec.gea5.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import it.fenletec.gea5.common.AppContext;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Nullable;

public class LogService extends IntentService {
    private static final String ACTION_GEALOG = "it.fenletec.gea5.services.action.GEALOG";
    private static final String ACTION_LOG = "it.fenletec.gea5.services.action.LOG";
    private static final String LOG_MESSAGE_RES = "it.fenletec.gea5.services.extra.MESSAGE_RES";
    private static final String LOG_TAG = "it.fenletec.gea5.services.extra.LOG";
    private static final String LOG_TEXT = "it.fenletec.gea5.services.extra.TEXT";

    public LogService() {super("LogService");}

    /**
     * A null context returns silently, so callers may log without checking. log and geaLog build
     * identical intents except for the action string.
     */
    public static void log(Context context, String tag, String text) {
        if (context == null) return;
        Intent intent = new Intent(context, LogService.class);
        intent.setAction(ACTION_LOG);
        intent.putExtra(LOG_TAG, tag);
        intent.putExtra(LOG_TEXT, text);
        context.startService(intent);
    }

    public static void geaLog(@Nullable Context context, String tag, String text) {
        if (context == null) return;
        Intent intent = new Intent(context, LogService.class);
        intent.setAction(ACTION_GEALOG);
        intent.putExtra(LOG_TAG, tag);
        intent.putExtra(LOG_TEXT, text);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // onHandleIntent acts on ACTION_GEALOG and ACTION_LOG.
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action, or with no action, are ignored.
            if (ACTION_GEALOG.equals(action) || ACTION_LOG.equals(action)) {
                final String tag = intent.getStringExtra(LOG_TAG);
                final String text = intent.getStringExtra(LOG_TEXT);
                // log and geaLog never set this extra, so intents from them take the two-argument
                // handler.
                if (intent.hasExtra(LOG_MESSAGE_RES)) {
                    final String messageRes = intent.getStringExtra(LOG_MESSAGE_RES);
                    handleActionGeaLog(tag, messageRes, text);
                } else handleActionGeaLog(tag, text);
            }
        }
    }

    private void handleActionGeaLog(String tag, String text) {
        try {
            Log.d(tag, "*************" + text + "*************");
            // SimpleDateFormat uses the default time zone, so entries switch to a new file at
            // local midnight; "yyyy-MM-dd" makes the names sort by date.
            String nameFile = "log_" + new SimpleDateFormat ("yyyy-MM-dd").format(new Date());
            // The stored line is tag, five asterisks, then text, e.g. tag "Sync" with text "done"
            // gives "Sync*****done". Any exception is printed and swallowed, so a failed write
            // loses only that entry, and the caller has already returned.
            AppContext.StorageEngine.appendEncryptedTextToFile(this.getApplication(), tag+"*****"+text, nameFile);
        } catch (Exception e) {e.printStackTrace();}
    }

    private void handleActionGeaLog(String tag, String messageRes, String text) {
        try {
            Context ctx = getApplicationContext();
            Log.d(tag, "*************" + messageRes + "*************");
            Log.d(tag, "*************" + text + "*************");
            String nameFile = "log_" + new SimpleDateFormat ("yyyy-MM-dd").format(new Date());
            // Two separate appends, messageRes first. If the first throws, the second is skipped.
            AppContext.StorageEngine.appendEncryptedTextToFile(ctx,tag+"*****"+messageRes, nameFile);
            AppContext.StorageEngine.appendEncryptedTextToFile(ctx,tag+"*****"+text, nameFile);
        } catch (Exception e) {e.printStackTrace();}
    }
}
