/*
 * Offers maintenance actions on one screen: resending readings already transmitted, starting the
 * log upload service, emptying the main database tables behind a confirmation and a password,
 * opening the information screen and closing. Both the resend and the database wipe first report
 * the action through LoggerVersionAppTask with the reader's number, and a failure of that report
 * is only printed, so the action itself still goes ahead. The resend runs a RegisterTask inside a
 * TasksProgressDialog, while the log upload is handed to LogSenderService as a foreground service.
 */
package it.fenletec.gea5.activities.maintenance;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.information.InformationActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.custom_view.TasksProgressDialog;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.logger.ActionType;
import it.fenletec.gea5.rest.tasks.BaseTask;
import it.fenletec.gea5.rest.tasks.LoggerVersionAppTask;
import it.fenletec.gea5.rest.tasks.RegisterTask;
import it.fenletec.gea5.services.LogSenderService;

import java.util.ArrayList;
import java.util.List;

public class MaintenanceActivity extends BaseActivity {

    private LinearLayout mLayoutButtonSendOldReadings;

    /**
     * Only the send-old-readings layout is dispatched here; clicks from any other view fall
     * through the switch and do nothing.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.maintenance_layout_send_old_readings:
                    UtilityHelper.LogStep(MaintenanceActivity.this, "GEA_STEP", "MANUTENZIONE_DETTAGLIO: RIMANDA LETTURE PER FOTO");

                    try {
                        /* Logga azione */
                        LoggerVersionAppTask loggerTask = new LoggerVersionAppTask(MaintenanceActivity.this.getApplicationContext(), "ripristina_dati", "Upload App Version...", ActionType.RIMANDA_LETTURE_GIA_TRASMESSE, Integer.toString(AppContext.Letturista.letturista_numero));
                        loggerTask.doWork();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    List<BaseTask> tasks = new ArrayList<>();
                    // The task list holds a single RegisterTask; the dialog is given the list and
                    // shown under the "tasksProgressDialog" tag.
                    tasks.add(new RegisterTask(MaintenanceActivity.this, "letture-upload", "Invio letture…", true, true));
                    TasksProgressDialog tasksProgressDialog = new TasksProgressDialog();
                    tasksProgressDialog.setTasks(tasks);
                    tasksProgressDialog.show(getSupportFragmentManager(), "tasksProgressDialog");

                    break;

            }
        }
    };

    // region Override
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maintenance);
        mLayoutButtonSendOldReadings = findViewById(R.id.maintenance_layout_send_old_readings);
        mLayoutButtonSendOldReadings.setOnClickListener(mClickListener);
        LogHelper.logActivityNavigation(MaintenanceActivity.class);
    }

    // endregion

    //region Event Handler

    public void maintenanceBtnSendLogsClick(View view) {
        // The running check keeps a second upload from starting while one is in progress; the user
        // gets a short toast instead.
        if (LogSenderService.isRunning()) {
            Toast.makeText(this, "L'invio dei log è già in corso.", Toast.LENGTH_SHORT).show();
        } else {
            // startForegroundService is used because the service is launched from the foreground
            // UI and runs as a foreground service.
            ContextCompat.startForegroundService(this, new Intent(this, LogSenderService.class));
        }
    }

    public void maintenanceEmptyDbClick(View v) {
        // The first dialog only asks for confirmation; answering yes opens the password prompt, so
        // the wipe needs two separate steps.
        UtilityHelper.createAlertDialogOk(this, R.string.std_alert_empty_db, R.string.std_alert_empty_db_message, true, false).setPositiveButton(R.string.std_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAlertPasswordDialog();
            }
        }).show();
    }

    private void openAlertPasswordDialog() {

        // The password field masks its input, accepts at most 12 characters and is centered, with
        // 30 dp side padding inside the dialog.
        final EditText mAlertEditText = new EditText(getApplicationContext());
        mAlertEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(12);
        mAlertEditText.setFilters(FilterArray);
        mAlertEditText.setGravity(Gravity.CENTER);

        UtilityHelper.createAlertDialogOk(this, R.string.std_alert_password_title, R.string.std_alert_password_message, true, false).setView(mAlertEditText, UtilityHelper.dpToPx(30), 0, UtilityHelper.dpToPx(30), 0).setPositiveButton(R.string.std_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {


                String password = mAlertEditText.getText().toString();

                // The tables are cleared only on an exact match with
                // UtilityHelper.getSecurityPassword(); otherwise only the error dialog is shown
                // and no data is touched.
                if (password.equals(UtilityHelper.getSecurityPassword())) {
                    UtilityHelper.LogStep(MaintenanceActivity.this, "GEA_STEP", "MANUTENZIONE_DETTAGLIO: SVUOTA DATABASE");
                    // The wipe happens before the action log, so the data is already gone even if
                    // logging then fails; the "done" dialog is shown in either case.
                    CommonsDAO.clearMainTables(); //svuoto DB

                    try {
                        /* Logga azione */
                        LoggerVersionAppTask loggerTask = new LoggerVersionAppTask(MaintenanceActivity.this.getApplicationContext(), "ripristina_dati", "Upload App Version...", ActionType.SVUOTA_DATABASE, Integer.toString(AppContext.Letturista.letturista_numero));
                        loggerTask.doWork();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    UtilityHelper.createAlertDialogOk(MaintenanceActivity.this, R.string.std_alert_empty_db, R.string.std_alert_empty_db_done_message, false, false).show();
                } else {
                    UtilityHelper.createAlertDialogOk(MaintenanceActivity.this, R.string.std_alert_empty_db, R.string.std_alert_empty_db_error_message, false, false).show();
                }

            }
        }).setNegativeButton(R.string.std_cancel, new DialogInterface.OnClickListener() {
            // The empty handler just lets the dialog dismiss without doing anything.
            public void onClick(DialogInterface dialog, int id) {
            }
        }).show();
    }



    public void maintenanceBtnInfoClick(View view) {
        // If starting InformationActivity throws, the error is shown as an alert and this screen
        // stays open.
        try {
            Intent i = new Intent(this, InformationActivity.class);
            startActivity(i);
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    public void maintenanceBtnCancelClick(View view) {
        finish();
    }

    //endregion
}
