/*
 * Handles device activation in two server steps, driven from one form with a company code, a
 * username and a password. activate() checks that all three fields are filled, then sends the
 * device UUID and company code to the central activation server. If that succeeds, the returned
 * device record is saved and placed in AppContext, and AuthenticatorTask checks the credentials in
 * the background. On success, activationOnClientSide() calls the device's own rest_server and
 * stores the first reader returned. Every failure hides the loading indicator and stores
 * "pref_first_activation" as false; only full success stores true and closes the screen with
 * RESULT_OK.
 */
package it.fenletec.gea5.activities.activation;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.rest.ActivationService;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.entities.HttpResponseResult;
import it.fenletec.gea5.services.LogService;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class ActivationActivity extends BaseActivity {

    /**
     * The three input fields are set in onCreate and read later by activate() and
     * AuthenticatorTask, so onCreate must run before any of them.
     */
    private EditText activationCodeEditText;
    private EditText usernameEditText;
    private EditText passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_complete);

        activationCodeEditText = (EditText)findViewById(R.id.activation_code_edittext);
        usernameEditText = (EditText)findViewById(R.id.username_edittext);
        passwordEditText = (EditText)findViewById(R.id.password_edittext);

        // Each watcher clears its field's validation error as soon as the text changes, so errors
        // set by activate() disappear once the user edits the field.
        addTextWathcer(activationCodeEditText);
        addTextWathcer(usernameEditText);
        addTextWathcer(passwordEditText);

        // Enter or D-pad center on the password field submits the form, but only on key down, so
        // one press does not fire activate() twice.
        passwordEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            // The key is consumed even when the activation code is empty, so
                            // nothing is submitted and the key does not reach other handlers.
                            if (activationCodeEditText.getText().length() > 0) {
                                activate();
                            }
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // Shows the device UUID and the current device id, with "???" when no device record has
        // been loaded yet.
        textViewSetString(R.id.activationTxtUID, AppContext.DeviceUUID);

        if(AppContext.Dispositivo != null){
            textViewSetString(R.id.activationTxtDispositivoId, String.valueOf(AppContext.Dispositivo.dispositivo_id));
        }else{
            textViewSetString(R.id.activationTxtDispositivoId,"???");
        }


        LogHelper.logActivityNavigation(ActivationActivity.class);
    }

    /**
     * Back is ignored here, so the shown code leaves this screen only through finish() after a
     * successful client-side activation.
     */
    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    private void addTextWathcer(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                editText.setError(null);
            }
        });
    }

    /**
     * Click handler for the activate button; it runs the same path as the Enter key on the
     * password field.
     */
    public void onActivateButtonClicked(View view) {
        this.activate();
    }

    private void showActivationMessage(String pinCode) {
        // With no unlock PIN to show, the screen closes at once with RESULT_OK; otherwise it
        // closes only after the user dismisses the dialog that shows the PIN.
        if (JavaHelper.isNullOrEmpty(pinCode)){
            setResult(RESULT_OK, new Intent());
            finish();
            return;
        }


        showMessage("",getString(R.string.activate_msg_success, pinCode), android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
    }

    public void activate() {
        boolean hasError = false;
        // All three fields are checked before returning, so every empty field gets its own error
        // at the same time instead of only the first one.
        if (activationCodeEditText.getText().length() == 0) {
            activationCodeEditText.setError("Questo campo è obbligatorio");
            hasError = true;
        }
        if (usernameEditText.getText().length() == 0) {
            usernameEditText.setError("Questo campo è obbligatorio");
            hasError = true;
        }
        if (passwordEditText.getText().length() == 0) {
            passwordEditText.setError("Questo campo è obbligatorio");
            hasError = true;
        }
        if (hasError) {
            return;
        }

        // The loading indicator stays up across both server calls and the authentication task, and
        // each later exit path must call hideLoading().
        showLoading(getString(R.string.activate_checking_message));

        // The company code is saved to preferences before the server replies, so it is stored even
        // if activation then fails.
        String company_code = activationCodeEditText.getText().toString();
        // store the company code in the preferences
        UtilityHelper.saveToPreferences(this, "PREF_KEY_COMPANY_CODE", company_code);

        // activate the device on the central server with the company code
        ActivationService svc = RestClient.getService(this, "https://activation-server.example/GEA_5_CENTRALE/", ActivationService.class, false);
        // The first step uses the fixed central server URL; the second step in
        // activationOnClientSide() uses the rest_server from the device record this call returns.
        svc.activateDeviceComplete(AppContext.DeviceUUID, company_code)
                .enqueue(new Callback<HttpResponseResult<Dispositivo>>() {
                             @EverythingIsNonNull
                             @Override
                             public void onResponse(Call<HttpResponseResult<Dispositivo>> call, Response<HttpResponseResult<Dispositivo>> response) {
                                 // All three checks must pass: HTTP success, a body that is not
                                 // null, and the body's own isSuccess flag. If any fails, the flow
                                 // takes the error branch.
                                 if (response.isSuccessful() && response.body() != null && response.body().isSuccess) {
                                     CommonsDAO.createOrUpdateDispositivo(response.body().items);
                                     // The device is saved first and then read back by its id, so
                                     // AppContext holds the stored copy. Authentication starts
                                     // only after that, because activationOnClientSide() reads
                                     // rest_server from AppContext.Dispositivo.
                                     AppContext.Dispositivo = Dispositivo.load(Dispositivo.class, response.body().items.dispositivo_id);
                                     (new AuthenticatorTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                 } else {
                                     // The loading indicator is hidden through runOnUiThread
                                     // because the view change must happen on the main thread.
                                     ActivationActivity.this.runOnUiThread(new Runnable() {
                                         @Override
                                         public void run() {
                                             hideLoading();
                                         }
                                     });
                                     Log.d("ActivationActivity", "Error in activation: " + response.toString());
                                     UIHelper.showWarningAlert(ActivationActivity.this, getString(R.string.activate_send_code_failed));
                                     // Any failed response marks first activation as not done; the
                                     // network-failure path below does the same.
                                     UtilityHelper.saveToPreferences(ActivationActivity.this, "pref_first_activation", false);
                                 }
                             }

                             @EverythingIsNonNull
                             @Override
                             public void onFailure(Call<HttpResponseResult<Dispositivo>> call, Throwable t) {
                                 // The work is wrapped in try/catch so that an exception while
                                 // reporting the failure is only printed and does not end the
                                 // callback abruptly.
                                 try {
                                     runOnUiThread(new Runnable() {
                                         @Override
                                         public void run() {
                                             hideLoading();
                                         }
                                     });
                                     UtilityHelper.saveToPreferences(ActivationActivity.this, "pref_first_activation", false);
                                     Log.d("GEA_LOG_DEBUG", "Error activateDevice in activateBtnResendActivationClick: " + t.getMessage());
                                     runOnUiThread(new Runnable() {
                                         @Override
                                         public void run() {
                                             Toast.makeText(ActivationActivity.this, getString(R.string.activate_send_failed) + "\n" + t.getMessage(), Toast.LENGTH_LONG).show();
                                         }
                                     });
                                 } catch (Exception e) {
                                     e.printStackTrace();
                                 }
                             }

                         }
                );
    }

    /**
     * The second step runs after credentials are accepted. It asks the device's own server for
     * readers and keeps the first one in the list.
     */
    private void activationOnClientSide() {
        try {
            // If AppContext.Dispositivo is null or service creation throws, the catch block below
            // reports the error and hides loading, so no request is sent.
            ActivationService svc = RestClient.getService(this, AppContext.Dispositivo.rest_server, ActivationService.class, true);
            svc.activateDeviceClient().enqueue(new Callback<ApiResponse<List<Letturista>>>() {
                @EverythingIsNonNull
                @Override
                public void onResponse(Call<ApiResponse<List<Letturista>>> call, final Response<ApiResponse<List<Letturista>>> response) {

                    // The response is handled entirely on the UI thread because it shows toasts
                    // and dialogs and may finish the activity.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            ApiResponse<List<Letturista>> apiResponse = response.body();
                            // Success needs an HTTP success and at least one reader in data; with
                            // a list of three readers, only index 0 is kept and the others are
                            // ignored.
                            if (response.isSuccessful() && !apiResponse.data.isEmpty()) {
                                Letturista letturista = apiResponse.data.get(0);
                                Toast.makeText(ActivationActivity.this, getString(R.string.activate_send_success), Toast.LENGTH_LONG).show();
                                UtilityHelper.saveToPreferences(ActivationActivity.this, "pref_first_activation", true);
                                // The Letturista table is cleared before the insert, so afterwards
                                // the table holds exactly this one reader.
                                CommonsDAO.clearTable(Letturista.class);
                                CommonsDAO.createOrUpdate(letturista);
                                AppContext.Letturista = letturista;
                                // AppContext.Letturista is set before the message is shown, so it
                                // is ready by the time the activity finishes.
                                showActivationMessage(letturista.pin_sblocco);

                            } else {

                                LogService.geaLog(ActivationActivity.this, "ActivationActivity", "Error in activation: " + response.toString());

                                UIHelper.showWarningAlert(ActivationActivity.this, getString(R.string.activate_send_code_failed));
                                UtilityHelper.saveToPreferences(ActivationActivity.this, "pref_first_activation", false);
                            }
                        }
                    });
                }

                @EverythingIsNonNull
                @Override
                public void onFailure(Call<ApiResponse<List<Letturista>>> call, Throwable t) {
                    // Runs on the UI thread like onResponse: it hides loading, marks first
                    // activation as failed, logs, and shows a toast. Unlike the central-server
                    // failure, the toast omits the error message.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            UtilityHelper.saveToPreferences(ActivationActivity.this, "pref_first_activation", false);
                            LogService.geaLog(ActivationActivity.this, "GEA_LOG_DEBUG", "Error activateDevice in activateBtnResendActivationClick: " + t.getMessage());
                            Toast.makeText(ActivationActivity.this, getString(R.string.activate_send_failed), Toast.LENGTH_LONG).show();
                        }
                    });
                }

            });
        } catch (Exception ex) {
            // Exceptions from setting up the call are reported as an alert and the loading
            // indicator is hidden, because no callback will run to hide it.
            logException(ex, UIHelper.MessageTypes.Alert);
            hideLoading();
        }
    }


    /**
     * Checks the username and password off the main thread, between the central activation and the
     * client-side step.
     */
    private class AuthenticatorTask extends AsyncTask<Void, Void, Boolean> {

        private String username, password;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The field values are copied in onPreExecute, which runs on the UI thread, so
            // doInBackground does not touch the views.
            username = usernameEditText.getText().toString();
            password = passwordEditText.getText().toString();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return RestClient.authenticate(ActivationActivity.this, username, password);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A null result counts as failure just as false does; only an explicit true continues
            // to the client-side step, with loading still shown.
            if (result != null && result) {
                activationOnClientSide();

            } else {
                // When credentials are rejected, the device record saved earlier is kept, and the
                // user can fix the fields and activate again.
                Toast.makeText(ActivationActivity.this, "Username o password errati.", Toast.LENGTH_LONG).show();
                hideLoading();
            }
        }
    }

}
