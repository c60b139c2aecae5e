/*
 * Admin screen of the app, whose buttons are bound to the public click handlers below. The
 * data-refresh button asks for confirmation, then hands one ordered list of upload and download
 * tasks to a TasksProgressDialog; when that dialog is dismissed, tracking, GPS and the update
 * check are restarted. The terminal-number and query buttons first go through a password dialog
 * that reports back via the AlertDialogListener callbacks, with mButtonChosen carrying which
 * button started it. Changing the terminal number opens a number picker and sends the chosen value
 * with a NumeroTerminaleTask, showing the outcome in a second dialog.
 */
package it.fenletec.gea5.activities.admin;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.message.MessagesActivity;
import it.fenletec.gea5.activities.query.QueryActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.TrackerHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UpdateHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.custom_view.TasksProgressDialog;
import it.fenletec.gea5.logger.ActionType;
import it.fenletec.gea5.rest.tasks.AlertTask;
import it.fenletec.gea5.rest.tasks.AppaltiTask;
import it.fenletec.gea5.rest.tasks.BaseTask;
import it.fenletec.gea5.rest.tasks.CarichiTerminaliTask;
import it.fenletec.gea5.rest.tasks.CataloghiTask;
import it.fenletec.gea5.rest.tasks.CateogrieCataloghiTask;
import it.fenletec.gea5.rest.tasks.ClearTask;
import it.fenletec.gea5.rest.tasks.ConfigurazioniCensimentoPreseTask;
import it.fenletec.gea5.rest.tasks.ConfigurazioniTask;
import it.fenletec.gea5.rest.tasks.ContatoriTask;
import it.fenletec.gea5.rest.tasks.DiagnosticheTask;
import it.fenletec.gea5.rest.tasks.EntiTask;
import it.fenletec.gea5.rest.tasks.FascetteTask;
import it.fenletec.gea5.rest.tasks.FcmTokenTask;
import it.fenletec.gea5.rest.tasks.FormTask;
import it.fenletec.gea5.rest.tasks.LavorazioniTask;
import it.fenletec.gea5.rest.tasks.LettureExtraTask;
import it.fenletec.gea5.rest.tasks.LettureTask;
import it.fenletec.gea5.rest.tasks.LetturistaTask;
import it.fenletec.gea5.rest.tasks.LocazioniTask;
import it.fenletec.gea5.rest.tasks.LoggerVersionAppTask;
import it.fenletec.gea5.rest.tasks.MagazzinoConsumabiliTask;
import it.fenletec.gea5.rest.tasks.MagazzinoTask;
import it.fenletec.gea5.rest.tasks.MessaggiTask;
import it.fenletec.gea5.rest.tasks.NumeroTerminaleTask;
import it.fenletec.gea5.rest.tasks.OperazioniTask;
import it.fenletec.gea5.rest.tasks.PuntiPresaTask;
import it.fenletec.gea5.rest.tasks.RegisterTask;
import it.fenletec.gea5.rest.tasks.SegnalazioniTask;
import it.fenletec.gea5.rest.tasks.SnifferTask;
import it.fenletec.gea5.rest.tasks.SottoSegnalazioniTask;
import it.fenletec.gea5.rest.tasks.SystemTask;
import it.fenletec.gea5.rest.tasks.TipiRilevazioneTask;
import it.fenletec.gea5.rest.tasks.UpdateMagazzinoTask;
import it.fenletec.gea5.rest.tasks.UploadAttivitaTask;
import it.fenletec.gea5.rest.tasks.UploadPuntiPresaTask;
import it.fenletec.gea5.rest.tasks.status.CompletedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;

import java.util.ArrayList;
import java.util.List;

public class AdminActivity extends BaseActivity implements UtilityHelper.AlertDialogListener {
    /**
     * View id of the last button that opened the password dialog; written by
     * adminBtnChangeTerminalNumber and adminBtnQuery and read in onButtonPositive. It stays 0
     * until one of them runs, and then no branch in onButtonPositive matches.
     */
    private int mButtonChosen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);
        LogHelper.logActivityNavigation(AdminActivity.class);
    }

    /**
     * Confirmation handler for the refresh button: nothing is sent or downloaded until the user
     * presses Yes, and No only dismisses the dialog.
     */
    public void adminBtnSyncRefreshClick(View v){
        AlertDialog alertDialog = UtilityHelper.createAlertDialogOk(AdminActivity.this, R.string.main_menu_refresh, R.string.alert_refresh_message,true, false).show();
        // The Yes handler is attached to the dialog returned by createAlertDialogOk, so all
        // refresh work runs inside this lambda.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.std_yes), (dialog, which) -> {
            // app version
            new LoggerVersionAppTask(getApplicationContext(), "ripristina_dati", "Upload App Version...",
                    ActionType.RIPRISTINA_DATI, Integer.toString(AppContext.Letturista.letturista_numero)).doWork();

            // Records the refresh step through UtilityHelper.LogStep, separate from the version
            // upload task started just above.
            UtilityHelper.LogStep(this, "GEA_STEP", "AMMINISTRAZIONE_DETTAGLIORIPRISTINO DATI");

            // The order of this list is the order handed to TasksProgressDialog: every upload task
            // is listed ahead of ClearTask, and every download task comes after it.
            List<BaseTask> tasks = new ArrayList<>();

            // Uploads
            tasks.add(new FcmTokenTask(AdminActivity.this, "fcm_token", "Invio token FCM…"));
            tasks.add(new RegisterTask(AdminActivity.this, "letture-upload", "Invio letture…", false, true));
            tasks.add(new LettureExtraTask(AdminActivity.this, "letture-extra-upload", "Invio letture extra…"));
            tasks.add(new SnifferTask(AdminActivity.this, "sniffer-upload", "Invio Sniffer..."));
            tasks.add(new UploadPuntiPresaTask(AdminActivity.this, "prese", "Invio prese…"));
            tasks.add(new UploadAttivitaTask(AdminActivity.this, "attivita", "Invio attività…"));
            tasks.add(new UpdateMagazzinoTask(AdminActivity.this, "update-magazzino", "Invio informazioni magazzino…"));

            // Downloads
            tasks.add(new ClearTask(AdminActivity.this, "clear", "Pulizia database…"));
            tasks.add(new LetturistaTask(AdminActivity.this, "letturista", "Download letturista…"));
            tasks.add(new AppaltiTask(AdminActivity.this, "appalti", "Download appalti…"));
            tasks.add(new CataloghiTask(AdminActivity.this, "cataloghi", "Download cataloghi…"));
            tasks.add(new CateogrieCataloghiTask(AdminActivity.this, "categorie_cataloghi", "Download categorie cataloghi…"));
            tasks.add(new ConfigurazioniTask(AdminActivity.this, "configurazioni", "Download configurazioni…"));
            tasks.add(new ConfigurazioniCensimentoPreseTask(AdminActivity.this, "configurazioni_censimento_prese", "Download configurazioni censimento prese…"));
            tasks.add(new ContatoriTask(AdminActivity.this, "contatori", "Download contatori…"));
            tasks.add(new DiagnosticheTask(AdminActivity.this, "diagnostiche", "Download diagnostiche…"));
            tasks.add(new EntiTask(AdminActivity.this, "enti", "Download enti…"));
            tasks.add(new FascetteTask(AdminActivity.this, "fascette", "Download fascette…"));
            tasks.add(new LocazioniTask(AdminActivity.this, "locazioni", "Download locazioni…"));
            tasks.add(new MagazzinoTask(AdminActivity.this, "magazzino", "Download magazzino…"));
            tasks.add(new MagazzinoConsumabiliTask(AdminActivity.this, "magazzino-consumabili", "Download magazzino consumabili…"));
            tasks.add(new MessaggiTask(AdminActivity.this, "messaggi", "Download messaggi…"));
            tasks.add(new OperazioniTask(AdminActivity.this, "operazioni", "Download operazioni…"));
            tasks.add(new PuntiPresaTask(AdminActivity.this, "punti_presa", "Download punti_presa…"));
            tasks.add(new SegnalazioniTask(AdminActivity.this, "segnalazioni", "Download segnalazioni…"));
            tasks.add(new SottoSegnalazioniTask(AdminActivity.this, "sotto_segnalazioni", "Download sotto segnalazioni…"));
            tasks.add(new SystemTask(AdminActivity.this, "system", "Download dati di sistema…"));
            tasks.add(new TipiRilevazioneTask(AdminActivity.this, "tipi_rilevazione", "Download tipi rilevazione…"));
            tasks.add(new CarichiTerminaliTask(AdminActivity.this, "carichi_terminali", "Download carichi…"));
            tasks.add(new FormTask(AdminActivity.this, "form", "Download form…"));
            tasks.add(new AlertTask(AdminActivity.this, "alert", "Download alert…"));
            tasks.add(new LettureTask(AdminActivity.this, "letture", "Download letture…", true));
            tasks.add(new LavorazioniTask(AdminActivity.this, "lavorazioni", "Download lavorazioni…"));

            // The progress dialog owns running the task list; this activity only supplies the
            // tasks and reacts when the dialog is dismissed.
            TasksProgressDialog tasksProgressDialog = new TasksProgressDialog();
            tasksProgressDialog.setTasks(tasks);
            tasksProgressDialog.show(getSupportFragmentManager(), "tasksProgressDialog");
            // Runs once the progress dialog goes away. The tracker job is checked and launched,
            // the GPS helper is unregistered and then registered again in that order, and finally
            // an update check starts.
            tasksProgressDialog.setOnDismissListener(dialog1 -> {
                // launch the background position tracking job
                TrackerHelper.checkAndLaunchTrackerJob(this);
                // unregister for gps updates
                AppContext.gpsHelper.unregisterForUpdates();
                // register for gps updates
                AppContext.gpsHelper.registerForUpdates();
                //launch update
                new UpdateHelper(this).update();
            });
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.std_no), (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * Opens the messages screen; any exception from starting the activity is passed to
     * BaseActivity.logException as an Alert instead of propagating.
     */
    public void adminBtnMessagesClick(View view){
        try{
            Intent i = new Intent(this, MessagesActivity.class);
            startActivity(i);
        }catch (Exception ex){
            super.logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Closes the admin screen and returns to the previous activity on the back stack.
     */
    public void adminBtnCancelClick(View view){
        finish();
    }

    /**
     * Stores this button's id before showing the password dialog so that onButtonPositive later
     * opens the terminal-number picker.
     */
    public void adminBtnChangeTerminalNumber(View view){
        try{
            mButtonChosen = view.getId();
            UtilityHelper.createPasswordAlertDialog(this, this).show();
        }catch (Exception ex){
            super.logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Same flow as the terminal button, but the stored id makes onButtonPositive start
     * QueryActivity.
     */
    public void adminBtnQuery(View view){
        try{
            mButtonChosen = view.getId();
            UtilityHelper.createPasswordAlertDialog(this, this).show();
        }catch (Exception ex){
            super.logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Called through the AlertDialogListener passed to createPasswordAlertDialog; it branches on
     * mButtonChosen, so only the button that opened the dialog decides the action.
     */
    @Override
    public void onButtonPositive() {
        if(mButtonChosen == R.id.admin_changeterminal){
            createAlertChangeTerminal();
        }else if (mButtonChosen == R.id.admin_query){
            startActivity(new Intent(this, QueryActivity.class));
        }
    }

    @Override
    public void onButtonNegative() {
        //DO Nothing
    }

    @Override
    public void onButtonNeutral() {
        //DO Nothing
    }

    // Searches the view hierarchy for the first EditText (the number picker's input field)
    private EditText findInput(ViewGroup np) {
        // Depth-first search: each child ViewGroup is searched fully before later siblings are
        // checked, so the first EditText in that order is returned, and null comes back when none
        // exists.
        int childCount = np.getChildCount();
        for (int i = 0; i < childCount; i++) {
            Object child = np.getChildAt(i);
            if (child instanceof ViewGroup) {
                EditText found = findInput((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            } else if (child instanceof EditText) {
                return (EditText) child;
            }
        }
        return null;
    }

    /**
     * Builds and shows the terminal-number dialog; the task is sent only from its OK button.
     */
    private void createAlertChangeTerminal() {
        final NumberPicker numberPicker = new NumberPicker(this);
        // The picker range is 0 to 1000, and it starts at the current letturista_numero.
        numberPicker.setMaxValue(1000);
        numberPicker.setMinValue(0);
        numberPicker.setValue(AppContext.Letturista.letturista_numero);
        // The picker's inner EditText is fetched so typed input can be read and its keyboard set
        // to numbers; this relies on findInput finding one inside the NumberPicker.
        final EditText et = findInput(numberPicker);
        et.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        // The picker is centred horizontally inside a RelativeLayout that is used as the dialog's
        // custom view.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (50), (int) (50));
        RelativeLayout.LayoutParams numPicerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        numPicerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout linearLayout = new RelativeLayout(this);
        linearLayout.setLayoutParams(params);
        linearLayout.addView(numberPicker, numPicerParams);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.alert_change_terminal_number));
        alertDialogBuilder.setView(linearLayout);
        // Not cancelable, so the dialog closes only through OK or Cancel.
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.std_ok),
                        (dialog, id) -> {
                            // The value sent is read from the EditText text, not from
                            // numberPicker.getValue(); for example, typing "42" sends
                            // Integer.parseInt("42") = 42. Empty text sends nothing and the dialog
                            // simply closes.
                            if (et.getText() != null && !et.getText().toString().equals("")) {

                                // The progress dialog stays open until the task reports a
                                // CompletedStatus, where the listener dismisses it.
                                ProgressDialog progressDialog = new ProgressDialog(AdminActivity.this);
                                progressDialog.setMessage("Invio cambio numero terminale…");
                                progressDialog.show();
                                NumeroTerminaleTask task = new it.fenletec.gea5.rest.tasks.NumeroTerminaleTask(this, "numero_terminale", "Cambio numero terminale" , Integer.parseInt( et.getText().toString()));
                                // Only completed statuses are handled, so any other status update
                                // is ignored. Among completed statuses, a SuccessfulStatus shows
                                // sync_success and any other shows sync_upload_fail.
                                task.setStatusChangedListener((task1, status) -> {
                                    if(status instanceof CompletedStatus){
                                        progressDialog.dismiss();
                                        new AlertDialog.Builder(AdminActivity.this)
                                                .setTitle("Trasmissione")
                                                .setMessage(status instanceof SuccessfulStatus ? R.string.sync_success : R.string.sync_upload_fail)
                                                .show();
                                    }
                                });
                                // The listener is set before doWork so that status changes raised
                                // during the work are not missed.
                                task.doWork();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.std_cancel),(dialog, id) -> dialog.cancel());
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // Focus is requested after show() so that the picker's text field is the active input once
        // the dialog is on screen.
        et.requestFocus();
    }
}
