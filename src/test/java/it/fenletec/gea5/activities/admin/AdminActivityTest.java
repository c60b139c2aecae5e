/*
 * Robolectric tests of the admin screen as the main menu opens it. Changing the terminal number
 * and opening the query screen both need the day's password, while messages open without one.
 * Restore clears and re-downloads the readings, and these tests check it with the office both up
 * and down. A test that starts an office stub stores it in the office field so tearDown stops its
 * server. The restore tests begin from Synced, where one full sync has already run, and read the
 * status of the clearing task from the progress dialog's list.
 */
package it.fenletec.gea5.activities.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.activeandroid.query.Select;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.fenletec.gea5.Office;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.Synced;
import it.fenletec.gea5.activities.main.MainMenuActivity;
import it.fenletec.gea5.activities.message.MessagesActivity;
import it.fenletec.gea5.activities.query.QueryActivity;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.rest.tasks.ClearTask;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.Status;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;

@RunWith(RobolectricTestRunner.class)
public class AdminActivityTest {
    private Office office;

    @After
    public void tearDown() {
        // office stays null when a test never got as far as Office.start.
        if (office != null) office.server.stop();
    }

    /** The admin screen as the main menu opens it. */
    private static AdminActivity open(MainMenuActivity menu) {
        while (shadowOf(menu).getNextStartedActivity() != null) ;
        // The loop above drains earlier started intents, so the next one read is the admin
        // screen's, and AdminActivity is built from that same intent.
        menu.mainBtnAdminClick(null);
        return Robolectric.buildActivity(AdminActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns the class name of the next activity admin started, or null when it started none.
     */
    private static String started(AdminActivity admin) {
        Intent next = shadowOf(admin).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void terminalNumberChangesAfterTheDailyPassword() throws Exception {
        office = Office.start();
        AdminActivity admin = open(Robolectric.buildActivity(MainMenuActivity.class).setup().get());

        admin.findViewById(R.id.admin_changeterminal).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        Synced.answer(password, "1234");
        // After a wrong password the same dialog is still the latest, so no follow-up dialog was
        // opened.
        assertSame(password, ShadowDialog.getLatestDialog());

        admin.findViewById(R.id.admin_changeterminal).performClick();
        // The right password opens the next dialog, which takes the new terminal number.
        Synced.answer(ShadowDialog.getLatestDialog(), Synced.dailyPassword());
        Synced.answer(ShadowDialog.getLatestDialog(), "42");
        // The number is sent to the office in the background, so the test waits until an
        // AlertDialog with the expected title is the latest dialog.
        Synced.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "Trasmissione".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString()));
        assertEquals(admin.getString(R.string.sync_success), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Both the local reader row and the office's stored letturisti collection must carry 42.
        // Whitespace is stripped so the JSON match does not depend on formatting.
        assertEquals(42, CommonsDAO.getLetturista().letturista_numero);
        assertEquals(true, office.stored("letturisti").replaceAll("\\s", "").contains("\"letturista_numero\":42"));
    }

    @Test
    public void messagesOpenAtOnceAndQueryOnlyWithThePassword() throws Exception {
        office = Office.start();
        AdminActivity admin = open(Robolectric.buildActivity(MainMenuActivity.class).setup().get());

        admin.adminBtnMessagesClick(null);
        assertEquals(MessagesActivity.class.getName(), started(admin));
        admin.findViewById(R.id.admin_query).performClick();
        Synced.answer(ShadowDialog.getLatestDialog(), "0000");
        // After a wrong password no activity is started.
        assertNull(started(admin));
        admin.findViewById(R.id.admin_query).performClick();
        Synced.answer(ShadowDialog.getLatestDialog(), Synced.dailyPassword());
        assertEquals(QueryActivity.class.getName(), started(admin));
    }

    @Test
    public void restoreBringsBackTheOfficeData() throws Exception {
        Synced synced = Synced.start();
        office = synced.office;
        ((Lettura) new Select().from(Lettura.class).where("lettura_id = ?", 1001).executeSingle()).delete();
        // Local changes before the restore: reading 1001 is deleted, and 1002 gets a first-passage
        // date. Afterwards the table must again hold 7 readings, including 1001.
        Lettura firstPassage = new Select().from(Lettura.class).where("lettura_id = ?", 1002).executeSingle();
        firstPassage.data_primo_passaggio = "2024-05-10";
        firstPassage.save();
        assertTrue(restore(open(synced.menu)) instanceof SuccessfulStatus);
        assertEquals(7, new Select().from(Lettura.class).count());
        assertEquals(1, new Select().from(Lettura.class).where("lettura_id = ?", 1001).count());
    }

    @Test
    public void restoreWithTheOfficeDownKeepsAnUnsentReading() throws Exception {
        Synced synced = Synced.start();
        office = synced.office;
        Lettura lettura = new Select().from(Lettura.class).where("lettura_id = ?", 1001).executeSingle();
        lettura.stato = "LET";
        lettura.save();
        // Stopping the server only after the first sync keeps the local data but makes every
        // request of the restore fail.
        office.server.stop();

        assertTrue(restore(open(synced.menu)) instanceof FailedStatus);
        assertEquals(1, new Select().from(Lettura.class).where("lettura_id = ? AND stato = ?", 1001, "LET").count());
    }

    /** The admin's "restore data" (uploads, clearing, downloads), confirmed and run to its end; the clearing's status. */
    private static Status restore(AdminActivity admin) throws InterruptedException {
        // This button asks for confirmation first, and its positive button starts the tasks.
        admin.adminBtnSyncRefreshClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Synced.idle();
        // Waits until the progress dialog's OK button is enabled, that is until every task has
        // ended, before any status is read.
        Office.syncDone(admin);
        ListView tasks = admin.getSupportFragmentManager().findFragmentByTag("tasksProgressDialog").getView().findViewById(R.id.tasksListView);
        // Scans the task list with no upper bound. If no ClearTask is listed, getItem runs past
        // the adapter's end and throws.
        for (int i = 0; ; i++) {
            if (tasks.getAdapter().getItem(i) instanceof ClearTask) return ((ClearTask) tasks.getAdapter().getItem(i)).getStatus();
        }
    }
}
