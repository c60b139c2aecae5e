/*
 * Static helpers for Android screens: focusing a view and showing or hiding the soft keyboard,
 * moving an EditText cursor, showing error, warning and info dialogs or toasts, and one shared
 * progress dialog. The loading helpers share a static dialog and an atomic token: each show bumps
 * the token and posts its work to the UI thread, and hideLoading bumps it too, so a show still
 * queued when a later show or a hide happens does nothing. Most helpers catch and log their own
 * exceptions instead of throwing.
 */
package it.fenletec.gea5.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

import it.fenletec.gea5.R;

public class UIHelper {

    // [IN] Activity - this activity
    public static void focusAndKeyboard(final Activity activity, final int viewId) {
        View view = activity.findViewById(viewId);
        focusAndKeyboard(activity, view);
    }

    /**
     * Requests focus and opens the keyboard 100 ms later on the calling thread's Looper; new
     * Handler() throws on a thread without a Looper, which the outer catch logs.
     */
    public static void focusAndKeyboard(final Activity activity, final View view) {
        try {
            new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    view.requestFocus();

                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(view,InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception ex) {
                    Log.e("GEA5", "Input method error", ex);
                }
            }
            }, 100);
        } catch (Exception ex) {
            Log.e("GEA5", "", ex);
        }
    }

    /**
     * Runs at once, unlike focusAndKeyboard, and hides the keyboard using the view's window token.
     */
    public static void clearFocusAndKeyboard(final Activity activity, final View view) {
        try {
                view.clearFocus();

                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ex) {
            Log.e("GEA5", "Error clearing focus", ex);
        }
    }

    public static void forceCloseKeyboard(final Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);

            // With nothing focused, a new unattached View is used instead; its window token is
            // null.
            View view = activity.getCurrentFocus();
            if (view == null) {
                view = new View(activity);
            }
            inputMethodManager.hideSoftInputFromWindow(
                    view.getWindowToken(), 0);
        } catch (Exception ex) {
            Log.e("GEA5", "Error closing keyboard.", ex);
        }
    }

    public static void editTextMoveCursorToEnd(EditText txt) {
        try {
            Editable etext = txt.getText();
            // A selection collapsed at the text length puts the cursor after the last character.
            Selection.setSelection(etext, txt.length());
        } catch (Exception e) {
            Log.e("GEA5", "Set selection error", e);
        }
    }

    /**
     * Always prints and logs the exception, then shows it after the generic error text as an alert
     * or a long toast, or shows nothing for None. Failures while showing are logged.
     */
    public static void logException(Context ctx, Exception ex, MessageTypes messageType) {
        ex.printStackTrace();
        Log.d("EXCEPTION", ex.toString());

        try {
            String message = ctx.getString(R.string.err_generic);
            message += ex;
            if (messageType == MessageTypes.Alert) {
                new AlertDialog.Builder(ctx)
                        .setTitle(R.string.std_alert_error_title)
                        .setMessage(message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.std_ok, null)
                        .show();
            } else if (messageType == UIHelper.MessageTypes.Toast) {
                Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
            }
        } catch (Exception exLog) {
            Log.e("GEA5", "Failed to display toast or alert.", exLog);
        }
    }

    public static void showWarningAlert(Context ctx, String message) {
        try {
            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.std_alert_warning_title)
                    .setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.std_ok, null)
                    .show();
        } catch (Exception exLog) {
            Log.e("GEA5", "Failed to display alert for message: " + message, exLog);
        }
    }

    /**
     * One progress dialog shared across all screens; only showLoading's UI-thread runnable creates
     * it and hideLoading clears it.
     */
    private static ProgressDialog dialog;
    /**
     * Generation counter: each showLoading takes a new value and hideLoading advances it, so a
     * queued show runs only if nothing newer happened.
     */
    private static final AtomicInteger loadingToken = new AtomicInteger();

    public static void showLoading(final Context ctx, final String title, final String message) {
        // ctx must be an Activity; any other context throws ClassCastException, which is logged.
        try {
            final String _title = title;
            final String _message = message;
            final int token = loadingToken.incrementAndGet();
            ((Activity)ctx).runOnUiThread(new Runnable() {
                public void run() {
                // E.g. showLoading takes token 5 and hideLoading moves it to 6 before the runnable
                // runs: 5 != 6, so no dialog appears after the hide.
                if (token != loadingToken.get()) {
                    return;
                }
                if (dialog == null) {
                    try {
                        dialog = ProgressDialog.show(ctx, _title, _message, true);
                    } catch (Exception e) {
                        //Showing the dialog can fail with a leaked window
                        Log.e("GEA5", "DIALOG WindowLeaked");
                    }
                } else {
                    // An existing dialog is reused, given the new title and message and shown
                    // again.
                    dialog.setIndeterminate(true);
                    dialog.setTitle(title);
                    dialog.setMessage(message);
                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dialog.show();
                }
                }
            });
        } catch (Exception exLog) {
            Log.e("GEA5", "Failed to display alert for message: " + message, exLog);
        }
    }

    public static void showLoading(Context ctx) {
        // Empty title with the standard loading text.
        showLoading(ctx, "", ctx.getString(R.string.std_loading));
    }

    public static void hideLoading() {
        try {
            // Advancing the token first cancels any show still waiting on the UI thread.
            loadingToken.incrementAndGet();
            if (dialog != null) {
                if (dialog.isShowing())
                    dialog.hide();
                // dismiss releases the window; clearing the field makes the next showLoading build
                // a fresh dialog.
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception ex) {
            Log.e("GEA5", "Hide dialog error", ex);
        }
    }

    public static void showMessage(Context ctx, String title, String messageToShow) {
        showMessage(ctx, title, messageToShow, android.R.drawable.ic_dialog_info);
    }

    /**
     * The OK listener does nothing, and the button still closes the dialog. Unlike most helpers
     * here, errors are not caught.
     */
    public static void showMessage(Context ctx, String title, String messageToShow, int iconResourceId) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(messageToShow)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .setIcon(iconResourceId)
                .show();
    }

    /**
     * None makes logException only print and log, without any UI.
     */
    public enum MessageTypes {
        None,
        Alert,
        Toast
    }
}
