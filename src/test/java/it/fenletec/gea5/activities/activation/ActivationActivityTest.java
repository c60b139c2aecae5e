/*
 * Robolectric tests of activation on a terminal with no device row. Opening the main menu hands
 * off to ActivationActivity. An activation attempt first flags every empty field. With all fields
 * filled but no reachable server, it ends in the send-failed toast and stores no device. The
 * second test also checks what the attempt still persists: the first-activation flag set to false
 * and the company code saved in the encrypted preferences.
 */
package it.fenletec.gea5.activities.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import it.fenletec.gea5.Activated;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.main.MainMenuActivity;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {

    @Test
    public void freshStartOpensActivation() throws Exception {
        // Only permissions are granted and nothing is seeded, so no device row exists.
        Activated.allowPermissions();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        // The menu starts activation with startActivityForResult, which this shadow call records.
        // The menu's own layout is still inflated, as the walk_by lookup shows.
        Intent activation = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(ActivationActivity.class.getName(), activation.getComponent().getClassName());
        assertNotNull(menu.findViewById(R.id.walk_by));
    }

    @Test
    public void activationNeedsEveryFieldAndIsRefusedOffline() throws Exception {
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        EditText code = activity.findViewById(R.id.activation_code_edittext);
        EditText user = activity.findViewById(R.id.username_edittext);
        EditText password = activity.findViewById(R.id.password_edittext);

        activity.activate();
        assertNotNull(code.getError());
        assertNotNull(user.getError());
        assertNotNull(password.getError());

        code.setText("AZ01");
        user.setText("mario");
        password.setText("segreta");
        activity.activate();
        // the activation server can't be reached: the code's own failure path
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds, running main-looper tasks between sleeps, because the
        // request's outcome arrives asynchronously.
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(true, ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.activate_send_failed)));
        assertNull(CommonsDAO.getDispositivo());
        // The store's name is the package name plus "_preferences_crypt". get's second argument is
        // returned when the key is absent, so reading false against a default of true proves the
        // flag was written.
        SharedPreferencesStorage prefs = new SharedPreferencesStorage(activity, activity.getPackageName() + "_preferences_crypt");
        assertEquals(false, prefs.get("pref_first_activation", true));
        assertEquals("AZ01", prefs.get("PREF_KEY_COMPANY_CODE", ""));
    }
}
