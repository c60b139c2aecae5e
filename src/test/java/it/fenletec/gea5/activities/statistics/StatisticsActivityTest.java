/*
 * Robolectric tests of the statistics screen's counters. Readings are marked as treated through
 * treat(), which sets stato LET, the eseguita flag and the radio serial, then saves. The first
 * test opens the screen from the menu of a synced app and checks each counter. It then feeds a
 * sniffer frame from another thread and checks that the radio counters refresh. The other tests
 * cover an accessible walk-by non-reading and an empty database, where the percentages must not
 * divide by zero.
 */
package it.fenletec.gea5.activities.statistics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.fenletec.gea5.Activated;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.Synced;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.walk_by.WalkBySdk;

import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest {
    /**
     * Set only by the tests that call Synced.start(), so tearDown stops the office server only
     * when one was started.
     */
    private Synced synced;

    @After
    public void tearDown() {
        if (synced != null) synced.office.server.stop();
    }

    private static String shown(StatisticsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void treat(int letturaId, String eseguita, String radio) {
        Lettura lettura = new Select().from(Lettura.class).where("lettura_id = ?", letturaId).executeSingle();
        lettura.stato = "LET";
        lettura.lettura_eseguita = eseguita;
        lettura.matricola_radio = radio;
        lettura.save();
    }

    @Test
    public void countsByStateAndSnifferEventsRefreshTheRadioCounters() throws Exception {
        // the cap on unsent frames, as the Remote Config console serves it (the app sets no default)
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("maxNotSentSniffer", 1000L));
        // After start, 7 readings are counted, so 4 are left untreated once three are treated.
        synced = Synced.start();
        treat(1001, "E", null);
        // The two E readings count apart: the one with a radio serial counts under walk-by (1),
        // the other under letture (1).
        treat(1002, "E", "WB-0042");
        treat(1003, "N", null);
        // The screen is built from the intent the menu button actually started.
        synced.menu.mainBtnStatisticsClick(null);
        StatisticsActivity screen = Robolectric.buildActivity(StatisticsActivity.class,
                shadowOf(synced.menu).getNextStartedActivity()).setup().get();

        assertEquals("7", shown(screen, R.id.statisticTotalValueTxt));
        assertEquals("1", shown(screen, R.id.statisticTotalWalkByValueTxt));
        assertEquals("3", shown(screen, R.id.statisticTrattatiValueTxt));
        assertEquals("4", shown(screen, R.id.statisticNonTrattatiValueTxt));
        assertEquals("1", shown(screen, R.id.statisticLettureValueTxt));
        assertEquals("1", shown(screen, R.id.statisticNonLettureValueTxt));
        // 2 read of 7
        assertEquals("28%", shown(screen, R.id.statisticRendimentoValueTxt));
        assertEquals("0", shown(screen, R.id.statisticSnifferTodayValueTxt));

        // a frame the radio could not decode, on the radio's own thread
        Thread radio = new Thread(() -> WalkBySdk.Bluetooth().sniffer(new Date(), "2E44B4251234", "12345678"));
        radio.start();
        radio.join();
        Synced.idle();
        assertEquals("1", shown(screen, R.id.statisticSnifferTodayValueTxt));
        assertEquals("1", shown(screen, R.id.statisticSnifferToSendValueTxt));
    }

    @Test
    public void accessibleWalkByNonReadingLeavesNoNegativeInaccessibleCount() throws Exception {
        synced = Synced.start();
        treat(1001, "N", "WB-0042");
        Lettura lettura = new Select().from(Lettura.class).where("lettura_id = ?", 1001).executeSingle();
        lettura.acc_nuova = "A";
        lettura.save();
        // Built with no intent, straight after the data changes.
        StatisticsActivity screen = Robolectric.buildActivity(StatisticsActivity.class).setup().get();

        // An accessible (acc_nuova "A") walk-by reading marked not done must not drive the
        // inaccessible count below zero.
        assertEquals("0", shown(screen, R.id.statisticInAccessibilityNonLettiValueTxt));
    }

    @Test
    public void noReadingsShowZeroWithoutDividing() throws Exception {
        // Activation without a sync leaves no readings, so the total is 0 and both percentages
        // must read 0% rather than divide by zero.
        Activated.seed("http://127.0.0.1:9/");
        StatisticsActivity screen = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
        assertEquals("0", shown(screen, R.id.statisticTotalValueTxt));
        assertEquals("0%", shown(screen, R.id.statisticRendimentoValueTxt));
        assertEquals("0%", shown(screen, R.id.statisticRendimentoNoCartValueTxt));
    }
}
