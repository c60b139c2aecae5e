/*
 * Covers the two ways a message arrives: downloaded from the office during Synced.start(), and
 * pushed through FCMService.handleIntent. A push of type "message" is stored, notified and shown
 * in a dialog, and its OK marks it read and removes its own notification. A push of any other
 * type, or with no type, only posts a notification and stores nothing. For a downloaded message,
 * the read flag travels back to the office's messaggi store. push() builds every pushed intent
 * with the same title and body, so only the id extra tells the pushes apart.
 */
package it.fenletec.gea5.activities.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.fenletec.gea5.Activated;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.Synced;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.services.FCMService;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {
    private Synced synced;

    @After
    public void tearDown() {
        // This is null in tests that seed an activation instead of starting Synced, and then there
        // is no server to stop.
        if (synced != null) synced.office.server.stop();
    }

    @Test
    public void downloadedMessageIsListedReadAndReportedToTheOffice() throws Exception {
        synced = Synced.start();
        MessagesActivity screen = Robolectric.buildActivity(MessagesActivity.class).setup().get();

        ListView list = screen.findViewById(R.id.messageList);
        // The adapter's items are maps, and the list shows the message's title under the "title"
        // key.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Giro letture di maggio", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("title"));
        // unread: it comes up in its own dialog, OK marks it read and the office is told
        AlertDialog unread = (AlertDialog) ShadowDialog.getLatestDialog();
        // OK on the newest dialog, which is the unread message, sets flag_letto in the database.
        unread.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Synced.idle();
        assertTrue(CommonsDAO.getMessaggioById(1).flag_letto);
        // The flag reaches the office later, so waitFor polls the office's stored JSON for it.
        Synced.waitFor(() -> synced.stored("messaggi").contains("\"flag_letto\":true"));
    }

    @Test
    public void pushedMessageIsStoredNotifiedShownAndItsNotificationGoesWhenRead() throws Exception {
        Activated.seed("http://127.0.0.1:9/");
        ActivityController<MessagesActivity> controller = Robolectric.buildActivity(MessagesActivity.class).setup();
        MessagesActivity screen = controller.get();
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // handleIntent is called directly with the receive intent, in the form the messaging
        // library delivers a data message.
        FCMService service = Robolectric.setupService(FCMService.class);

        // another kind of push is only notified
        service.handleIntent(push("7").putExtra("type", "avviso"));
        // The "avviso" push with id 7 posts one notification and stores no message with that id.
        assertNull(CommonsDAO.getMessaggioById(7));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        service.handleIntent(push("8").putExtra("type", "message"));
        Synced.idle();
        assertEquals("Chiavi in portineria", CommonsDAO.getMessaggioById(8).titolo);
        // The "message" push adds a second notification and also opens a dialog with the pushed
        // body.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Le chiavi di via Roma 12 sono in portineria.", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Synced.idle();
        // read: its notification goes, the other stays
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertTrue(CommonsDAO.getMessaggioById(8).flag_letto);
        assertFalse(shown.isShowing());

        // one pushed while the screen is in the background is shown on return, and OK clears its notification too
        controller.pause();
        service.handleIntent(push("9").putExtra("type", "message"));
        // While the screen is paused, message 9 is only stored and notified; after resume, the
        // newest dialog is the one for message 9.
        controller.resume();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Synced.idle();
        assertTrue(CommonsDAO.getMessaggioById(9).flag_letto);
        // Message 9's notification is cleared as well, so the only notification left is the one
        // from the id 7 push.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void pushWithoutTypeIsOnlyNotified() throws Exception {
        Activated.seed("http://127.0.0.1:9/");
        FCMService service = Robolectric.setupService(FCMService.class);
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // An intent with no type extra is treated like an unknown type: one notification and no
        // stored message.
        service.handleIntent(push("6"));
        assertNull(CommonsDAO.getMessaggioById(6));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    /** A data message as Firebase hands it to the service. */
    private static Intent push(String id) {
        // Each pushed intent shares the title and body below, so the id extra alone decides which
        // database id the assertions look up.
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("id", id)
                .putExtra("title", "Chiavi in portineria")
                .putExtra("body", "Le chiavi di via Roma 12 sono in portineria.");
    }
}
