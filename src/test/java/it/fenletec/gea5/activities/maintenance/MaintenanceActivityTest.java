/*
 * Drives the maintenance screen the way the main menu opens it. It checks that emptying the
 * database is gated by the daily password, that the resend button also sends readings already
 * marked sent, and that two buttons start the log sender service and the information screen. The
 * first two tests run against Synced.start(), whose office server tearDown stops after each test.
 * The last test only seeds an activation and builds its own menu, so it needs no server. open()
 * must run before any test step, because every step acts on the screen it builds from the menu's
 * started intent.
 */
package it.fenletec.gea5.activities.maintenance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.activeandroid.query.Select;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.fenletec.gea5.Office;
import it.fenletec.gea5.Activated;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.Synced;
import it.fenletec.gea5.activities.information.InformationActivity;
import it.fenletec.gea5.activities.main.MainMenuActivity;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.services.LogSenderService;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceActivityTest {
    private Synced synced;
    private MaintenanceActivity screen;

    @After
    public void tearDown() {
        // synced stays null in the test that never calls openSynced, and then there is no server
        // to stop.
        if (synced != null) synced.office.server.stop();
    }

    /** The maintenance screen as the main menu opens it. */
    private void open(MainMenuActivity menu) {
        while (shadowOf(menu).getNextStartedActivity() != null) ;
        // The loop above drains intents the menu started earlier, so the intent read on the next
        // line is the one this click produced.
        menu.mainBtnMaintenanceClick(null);
        // The screen is built from the menu's own intent, so it gets the same extras as when the
        // app opens it.
        screen = Robolectric.buildActivity(MaintenanceActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    private void openSynced() throws Exception {
        synced = Synced.start();
        open(synced.menu);
    }

    /**
     * Reads the text of the most recent dialog, so it is only valid right after the dialog under
     * test has been shown.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The steps must run in this order: the confirm dialog comes first and its positive button is
     * clicked, idle() lets the password dialog appear, and then the password is typed into that
     * newest dialog.
     */
    private void confirmEmptyDb(String password) {
        screen.maintenanceEmptyDbClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Synced.idle();
        Synced.answer(ShadowDialog.getLatestDialog(), password);
    }

    @Test
    public void emptyingTheDatabaseNeedsTheDailyPassword() throws Exception {
        openSynced();
        // A password the screen rejects shows the error message and leaves all 7 readings of the
        // synced data in place.
        confirmEmptyDb("20241234");
        assertEquals(screen.getString(R.string.std_alert_empty_db_error_message), message());
        assertEquals(7, new Select().from(Lettura.class).count());

        // With Synced.dailyPassword() the same two dialogs empty the Lettura table, and the office
        // later receives a logger entry containing SVUOTA_DATABASE.
        confirmEmptyDb(Synced.dailyPassword());
        assertEquals(screen.getString(R.string.std_alert_empty_db_done_message), message());
        assertEquals(0, new Select().from(Lettura.class).count());
        // waitFor polls the office's stored logger data until the entry turns up, instead of
        // reading it once.
        Synced.waitFor(() -> synced.stored("logger").contains("SVUOTA_DATABASE"));
    }

    @Test
    public void readingsAlreadySentAreSentAgain() throws Exception {
        openSynced();
        Lettura sent = new Select().from(Lettura.class).where("lettura_id = ?", 1001).executeSingle();
        // Reading 1001 is marked SPE locally, so the office copy can only show SPE if the send
        // button includes readings already in that state.
        sent.stato = "SPE";
        sent.save();

        screen.findViewById(R.id.maintenance_layout_send_old_readings).performClick();
        Synced.idle();
        Office.syncDone(screen);
        String office = null;
        // The loop scans the office's stored letture for id 1001; if it is absent, office stays
        // null and the assertion fails on null.
        for (JsonElement lettura : JsonParser.parseString(synced.stored("letture")).getAsJsonArray()) {
            if (lettura.getAsJsonObject().get("id").getAsInt() == 1001) office = lettura.getAsJsonObject().get("stato").getAsString();
        }
        assertEquals("SPE", office);
    }

    @Test
    public void logsAndInformationOpenFromTheirButtons() throws Exception {
        Activated.seed("http://127.0.0.1:9/");
        open(Robolectric.buildActivity(MainMenuActivity.class).setup().get());
        while (shadowOf(screen).getNextStartedService() != null) ;
        screen.maintenanceBtnSendLogsClick(null);
        assertEquals(LogSenderService.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
        screen.maintenanceBtnInfoClick(null);
        assertEquals(InformationActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
