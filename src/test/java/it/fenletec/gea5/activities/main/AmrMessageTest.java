/*
 * Sends the meter-reading broadcast to a main menu holding downloaded readings, and checks that
 * reading 1001 is marked read exactly once. Its status, remote-reading flag, note, date and
 * recorded value are set, and the app's local update broadcast carries its id. A repeat message
 * leaves the stored value and the broadcast count alone.
 */
package it.fenletec.gea5.activities.main;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;

import java.util.ArrayList;
import java.util.List;

/**
 * A meter reading that another app on the device sends (it.gestsrl.amrgest.AMR_MESSAGE), for the
 * downloaded readings.
 */
@RunWith(RobolectricTestRunner.class)
public class AmrMessageTest extends MenuWithReadings {

    /**
     * Every message reports Status OK with a fixed date and time. idle lets the app finish
     * handling it before the caller asserts.
     */
    private void amrMessage(String matricola, int lettura) {
        menu.sendBroadcast(new Intent("it.gestsrl.amrgest.AMR_MESSAGE")
                .putExtra("Status", "OK").putExtra("Matricola", matricola).putExtra("Lettura", lettura)
                .putExtra("Data", "20240312").putExtra("Ora", "101500"));
        idle();
    }

    @Test
    public void messageReadsTheMeterOnce() {
        List<Integer> updated = new ArrayList<>();
        // Collects the id from each update broadcast, so the list shows both which reading changed
        // and how many times.
        LocalBroadcastManager.getInstance(menu).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updated.add(intent.getIntExtra("id", 0));
            }
        }, new IntentFilter("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED"));

        // The serial that reading 1001 has in the downloaded data.
        amrMessage("16MA045123", 1302);
        Lettura lettura = reading(1001);
        assertEquals("LET", lettura.stato);
        assertEquals(1, lettura.telelettura);
        assertEquals("[TELELETTURA]", lettura.nota);
        // Data 20240312 is stored as 12-03-2024.
        assertEquals("12-03-2024", lettura.data_lettura);
        LetturaRilevazione rilevazione = new Select().from(LetturaRilevazione.class).where("let_lettura_id = ?", 1001).executeSingle();
        assertEquals("1302", rilevazione.lettura);
        // Ora 101500 is stored as 10:15:00.
        assertEquals("10:15:00", rilevazione.ora_lettura);
        assertEquals(List.of(1001), updated);

        // already read: a second message changes nothing
        amrMessage("16MA045123", 1400);
        assertEquals("1302", ((LetturaRilevazione) new Select().from(LetturaRilevazione.class).where("let_lettura_id = ?", 1001).executeSingle()).lettura);
        assertEquals(1, updated.size());
    }
}
