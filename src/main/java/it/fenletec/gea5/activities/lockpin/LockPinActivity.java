/*
 * Locks the app behind the reader's unlock PIN: the screen cannot be left with the back key and
 * finishes only when the typed text matches the pin_sblocco of the Letturista returned by
 * CommonsDAO. The PIN is checked either from the confirm button or from Enter or D-pad center in
 * the text field, both going through checkPin.
 */
package it.fenletec.gea5.activities.lockpin;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Letturista;

public class LockPinActivity extends BaseActivity {

    private EditText lockPinEditText;

    //region Override

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock_pin);

        lockPinEditText = findViewById(R.id.lockPinTxtPin);
        lockPinEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event triggers a check, so one Enter press does not run
                // checkPin twice; other keys return false and keep their normal typing behaviour.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            checkPin();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        UIHelper.focusAndKeyboard(this, lockPinEditText);
        LogHelper.logActivityNavigation(LockPinActivity.class);
    }

    //endregion

    //region Event Handler

    public void lockPinBtnConfirmClick(View view) {
        checkPin();
    }

    //endregion

    //region Implementation

    private void checkPin() {

        // The stored PIN is read on every attempt, so a PIN changed in the database takes effect
        // on the next try.
        Letturista letturista = CommonsDAO.getLetturista();

        String secret_pin = "";
        if (letturista != null) {
            secret_pin = letturista.pin_sblocco;
        }

        String pin = lockPinEditText.getText().toString();

        String pin_old = lockPinEditText.getText().toString();

        // On a mismatch the activity stays open and only a warning dialog is shown; there is no
        // attempt limit.
        if (pin_old.equals(secret_pin)) {
            finish();
        } else {
            showMessage(getString(R.string.std_alert_warning_title), getString(R.string.lock_pin_invalid_warning_title));
        }
    }

    //endregion Implementation

    //region Android

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result whose Intent action is "CLOSE_APP" closes this screen too; any error here is
        // reported as an alert rather than crashing.
        try {
            if (data != null && data.getAction() != null) {
                if (data.getAction().equals("CLOSE_APP"))
                    this.finish();
            }
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    //endregion
}
