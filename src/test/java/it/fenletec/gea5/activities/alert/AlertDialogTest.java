/*
 * Robolectric test of the per-appalto alert shown before a reading opens. It uses a seeded
 * activation, a daily alert whose form has one required choice field, and a counter bumped each
 * time the caller's continuation runs. It checks four things: confirming without an answer keeps
 * the dialog open; choosing an answer saves an Attivita and continues; a same-day answer skips the
 * dialog; and an answer dated a day back brings the dialog back.
 */
package it.fenletec.gea5.activities.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.fenletec.gea5.Activated;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.Synced;
import it.fenletec.gea5.activities.main.MainMenuActivity;
import it.fenletec.gea5.common.AlertHelper;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Attivita;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {
    /**
     * Counts how often the continuation passed to checkAppaltoAlert ran, that is, how often a
     * reading would be allowed to open.
     */
    private int continued;

    /** What the reading list does before it opens a reading of the appalto. */
    private AlertDialog check(Appalto appalto, FragmentManager fm) {
        // The looper is idled so the DialogFragment transaction completes before the lookup by
        // tag. A null result means no alert was shown.
        AlertHelper.checkAppaltoAlert(appalto, fm, v -> continued++);
        Synced.idle();
        return (AlertDialog) fm.findFragmentByTag("alertDialog");
    }

    @Test
    public void appaltoAlertShowsOnceAPeriodAndIsAcknowledged() throws Exception {
        // No server is started here; seed only needs some REST URL for the device row.
        Activated.seed("http://127.0.0.1:9/");
        // A single required choice field ordered 1, with choices A and B, goes into form 9 of the
        // daily alert.
        Appalto appalto = Alerts.daily(Alerts.field(1, "C", "letto", true, "<ChoiceA>Sì</ChoiceA><ChoiceB>No</ChoiceB>"));
        FragmentManager fm = Robolectric.buildActivity(MainMenuActivity.class).setup().get().getSupportFragmentManager();

        AlertDialog alert = check(appalto, fm);
        View shown = alert.getView();
        assertEquals("Controllo cassetta", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        assertEquals(0, continued);
        // confirmed without answering: warned, still open
        shown.findViewById(R.id.confirmButton).performClick();
        Synced.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, continued);

        ((RadioButton) shown.findViewById(R.id.contentReadingActChoiceA)).setChecked(true);
        // Confirming with choice A checked saves that choice's text as the answer and runs the
        // continuation once.
        shown.findViewById(R.id.confirmButton).performClick();
        Synced.idle();
        assertEquals(1, continued);
        assertNull(fm.findFragmentByTag("alertDialog"));
        Attivita answer = new Select().from(Attivita.class).executeSingle();
        assertEquals("Sì", answer.act_value);
        // The saved answer's entita_id is the alert's id.
        assertEquals(String.valueOf(Alerts.ALERT_ID), answer.entita_id);

        // answered today: the next reading opens at once; tomorrow it asks again
        assertNull(check(appalto, fm));
        // When the dialog is skipped the continuation still runs, which brings the count to 2.
        assertEquals(2, continued);
        // Moving the answer back 24 × 3600 × 1000 = 86,400,000 ms puts it in the previous day, so
        // the daily period counts as unanswered.
        answer.data_ora = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
        answer.save();
        assertTrue(check(appalto, fm) != null);
        // The dialog is showing again and waits for an answer, so the continuation has not run a
        // third time.
        assertEquals(2, continued);
    }
}
