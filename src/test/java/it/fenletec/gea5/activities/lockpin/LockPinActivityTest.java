/*
 * Tests the PIN lock screen. A wrong PIN leaves it open with a dialog showing, and the seeded PIN
 * closes it. With the main menu running, the lock screen is started again after an hour of
 * main-looper time.
 */
package it.fenletec.gea5.activities.lockpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import it.fenletec.gea5.Activated;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.main.MainMenuActivity;

@RunWith(RobolectricTestRunner.class)
public class LockPinActivityTest {

    @Test
    public void storedPinUnlocksAndWrongPinIsRefused() throws Exception {
        Activated.seed("http://127.0.0.1:9/");
        LockPinActivity activity = Robolectric.buildActivity(LockPinActivity.class).setup().get();
        EditText pin = activity.findViewById(R.id.lockPinTxtPin);

        pin.setText("1111");
        activity.lockPinBtnConfirmClick(null);
        // The wrong PIN does not finish the activity, and a dialog is showing.
        assertFalse(activity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        pin.setText(Activated.PIN);
        activity.lockPinBtnConfirmClick(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lockComesBackAfterAnHourAway() throws Exception {
        Activated.seed("http://127.0.0.1:9/");
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        // Intents from the menu's own start are drained first, so the later checks see only what
        // the timer starts.
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) ;

        // Advancing the main looper's clock by 59 minutes starts nothing. One more minute, 60 in
        // all, starts LockPinActivity, so the limit is a full hour.
        ShadowLooper.idleMainLooper(59, TimeUnit.MINUTES);
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertEquals(LockPinActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
