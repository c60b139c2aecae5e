package it.fenletec.gea5.activities.common;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Messaggio;
import it.fenletec.gea5.rest.tasks.UpdateMessaggiTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for activities. It locks portrait, shows a blocking dialog for each unread message and
 * offers loading and message helpers.
 */
public abstract class BaseActivity extends FragmentActivity {
    /**
     * The request code for QR scans.
     */
    public static final int REQUEST_CODE = 5100;

    protected ProgressDialog dialog;

    protected boolean isFirstActivity;

    /**
     * Holds the ids of messages whose dialog is open, so the scan in onResume does not open a
     * second one. The broadcast path adds without checking.
     */
    private List<Integer> showingMessagesIds = new ArrayList<>();

    private BroadcastReceiver messagesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing notificationId extra defaults to 0.
            showReadMessaggioDialog(CommonsDAO.getMessaggioById(intent.getIntExtra("messageId", 0)), intent.getIntExtra("notificationId", 0));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void showReadMessaggioDialog(final Messaggio messaggio, final int notificationToDismissId) {
        // The id is recorded before the dialog shows and removed only when OK is pressed, since
        // the dialog cannot be cancelled.
        showingMessagesIds.add(messaggio.id);

        new androidx.appcompat.app.AlertDialog.Builder(BaseActivity.this)
                .setTitle(messaggio.titolo)
                .setMessage(messaggio.contenuto)
                .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.d("Messaggio", "Messaggio segnato come letto. Id: " + messaggio.id);
                // indexOf is needed because remove(int) removes by position, not by value. The id
                // is present because it was added before show.
                showingMessagesIds.remove(showingMessagesIds.indexOf(messaggio.id));
                NotificationManagerCompat.from(BaseActivity.this).cancel(notificationToDismissId);
                messaggio.flag_letto = true;
                messaggio.save();
                // The read flag is saved locally first, then the update task runs.
                new UpdateMessaggiTask(BaseActivity.this, "update-messaggi", null).doWork();
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is active only between onResume and onPause. Messages that arrive in the
        // background are caught by the unread scan below on the next resume.
        LocalBroadcastManager.getInstance(this).registerReceiver(messagesBroadcastReceiver, new IntentFilter("it.fenletec.gea5.BROADCAST_NEW_MESSAGE_RECEIVED"));
        List<Messaggio> unreadMessaggi = CommonsDAO.getUndreadMessaggi();
        for (Messaggio messaggio : unreadMessaggi) {
            if (showingMessagesIds.contains(messaggio.id)) continue;
            // FCMService posts a message's notification under the message id.
            showReadMessaggioDialog(messaggio, messaggio.id);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messagesBroadcastReceiver);
    }

    protected void showLoading(String message) {
        UIHelper.showLoading(this, "", message);
    }

    protected void showLoading() {
        UIHelper.showLoading(this);
    }

    protected void hideLoading() {
        UIHelper.hideLoading();
    }

    public void showMessage(String title, String message) {
        showMessage(title, message, android.R.drawable.ic_dialog_info, null);
    }

    public void showMessage(String title, String message, int iconId) {
        showMessage(title, message, iconId, null);
    }

    public void showMessage(String title, String message, int iconId, DialogInterface.OnClickListener event) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, event)
                .setIcon(iconId)
                .setCancelable(false)
                .show();
    }

    protected String editTextGetAsString(int viewId) {
        // The view must exist and be an EditText, because there is no null check here, unlike
        // textViewSetString.
        EditText txt = (EditText)findViewById(viewId);
        return txt.getText() != null ? txt.getText().toString() : "";
    }

    protected void editTextSetString(int viewId, String value) {
        EditText txt = (EditText)findViewById(viewId);
        txt.setText(value);
    }

    protected void textViewSetString(int viewId, String value) {
        TextView txt = (TextView)findViewById(viewId);
        if (txt != null) txt.setText(value);
    }

    protected void logException(Exception ex) {
        logException(ex, UIHelper.MessageTypes.None);
    }

    protected void logException(Exception ex, UIHelper.MessageTypes messageType) {
        UIHelper.logException(this, ex, messageType);
    }
}
