/*
 * Checks the activated main menu. No dialog is showing over it, the terminal number is displayed,
 * and the lock screen is started first. Each button handler then starts its screen, sync shows a
 * dialog, and walk-by with Bluetooth enabled adds the discovering dialog fragment.
 */
package it.fenletec.gea5.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.fenletec.gea5.Activated;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.admin.AdminActivity;
import it.fenletec.gea5.activities.lockpin.LockPinActivity;
import it.fenletec.gea5.activities.maintenance.MaintenanceActivity;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.activities.statistics.StatisticsActivity;
import it.fenletec.gea5.activities.usersettings.UserSettingsActivity;
import it.fenletec.gea5.custom_view.DiscoveringDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    /**
     * Returns the class name of the next started activity, or null when none is left or the intent
     * names no component. The drain loop in the test relies on that null to stop.
     */
    private static String started(MainMenuActivity menu) {
        Intent intent = shadowOf(menu).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void activatedMenuShowsReaderAndOpensEachScreen() throws Exception {
        Activated.seed("http://127.0.0.1:9/");
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        // the device has Play services: no dialog over the menu
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals(String.valueOf(Activated.TERMINAL), ((TextView) menu.findViewById(R.id.main_terminal_number_value)).getText().toString());
        // activated: the lock screen comes up, the activation screen doesn't
        assertEquals(LockPinActivity.class.getName(), started(menu));
        while (started(menu) != null) ;

        // Every handler gets the same view, and each check reads the intent that the preceding
        // call just started.
        View v = menu.findViewById(R.id.walk_by);
        menu.mainBtnReadingsClick(v);
        assertEquals(ViewPagerActivity.class.getName(), started(menu));
        menu.mainBtnStatisticsClick(v);
        assertEquals(StatisticsActivity.class.getName(), started(menu));
        menu.mainBtnUserSettingsClick(v);
        assertEquals(UserSettingsActivity.class.getName(), started(menu));
        menu.mainBtnAdminClick(v);
        assertEquals(AdminActivity.class.getName(), started(menu));
        menu.mainBtnMaintenanceClick(v);
        assertEquals(MaintenanceActivity.class.getName(), started(menu));

        menu.mainBtnSyncClick(v);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Bluetooth is enabled on the shadow adapter before walk-by. Idling the main looper lets
        // the pending fragment transaction add the dialog under its tag.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        menu.mainBtnWalkBy(v);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.getSupportFragmentManager().findFragmentByTag("discoveringDialog") instanceof DiscoveringDialog);
    }
}
