/*
 * Tests the create-erogazione screen, opened with a punto_presa_id extra as the list's button
 * opens it. scan() sends the decode broadcast that a barcode terminal emits, with the code's bytes
 * and length, then idles so the screen has handled it. On a terminal identified by
 * Build.MANUFACTURER and Build.MODEL, a scan fills the code field. A duplicate code is refused
 * with a field error, and a new code is saved as modified with no linked field. The confirmation
 * then starts another create for the same presa. A census with fornitura "T" closes the screen
 * with a toast, and with "G" this scan leaves the field empty.
 */
package it.fenletec.gea5.activities.puntiprese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import it.fenletec.gea5.Activated;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.Synced;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.PuntoErogazione;

@RunWith(RobolectricTestRunner.class)
public class PuntoErogazioneActivityTest {

    /** What the Unitech terminal broadcasts when it reads a code. */
    private static void scan(String code) {
        // The length extra uses code.length(), which equals the byte count only for single-byte
        // characters such as the digits used here.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA")
                .putExtra("barcode", code.getBytes()).putExtra("length", code.length()));
        Synced.idle();
    }

    @Test
    public void newErogazioneTakesTheScannedCodeAndOffersAnother() throws Exception {
        // a Unitech EA500 terminal
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "QUALCOMM");
        // Build's static fields are overwritten before the screen is built, so the screen sees the
        // terminal model when it starts.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "EA500");
        Activated.seed("http://127.0.0.1:9/");
        ConfigurazioneCensimentoPrese census = Census.water();
        Census.erogazione(census, Census.presa(census, "100001", 1000), "200001");
        // as the list's button opens it for the selected presa
        Intent create = new Intent(RuntimeEnvironment.getApplication(), PuntoErogazioneActivity.class).putExtra("punto_presa_id", "100001");
        // The intent carries only the presa code; the census is the active one that Census.water()
        // saved.
        PuntoErogazioneActivity screen = Robolectric.buildActivity(PuntoErogazioneActivity.class, create).setup().get();
        EditText code = screen.findViewById(R.id.codiceErogazioneText);

        scan("200001");
        // 200001 already exists from the setup above, so saving sets an error on the code field
        // instead of storing a duplicate.
        screen.onSaveButtonClicked(null);
        assertEquals("Esiste già un punto di erogazione con questo codice.", code.getError().toString());

        scan("200002");
        assertEquals("200002", code.getText().toString());
        screen.onSaveButtonClicked(null);
        // The saved erogazione is linked to the presa from the intent, flagged modificato, and has
        // no campo_collegato.
        PuntoErogazione saved = PreseDAO.getPuntoErogazioneById("200002");
        assertEquals("100001", saved.punto_presa_id);
        assertTrue(saved.modificato);
        assertNull(saved.campo_collegato);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Synced.idle();
        // The confirmation dialog's OK starts a new create screen for the same presa and finishes
        // this one.
        Intent another = shadowOf(screen).getNextStartedActivity();
        assertEquals(PuntoErogazioneActivity.class.getName(), another.getComponent().getClassName());
        assertEquals("100001", another.getStringExtra("punto_presa_id"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void heatingSupplyClosesTheScreen() throws Exception {
        Activated.seed("http://127.0.0.1:9/");
        ConfigurazioneCensimentoPrese census = Census.water();
        census.fornitura = "T";
        // fornitura is changed and saved before the screen is built, so onCreate already sees "T".
        census.save();
        Census.presa(census, "100001", 1000);
        Intent create = new Intent(RuntimeEnvironment.getApplication(), PuntoErogazioneActivity.class).putExtra("punto_presa_id", "100001");
        // a screen that finishes in onCreate is not resumed
        PuntoErogazioneActivity screen = Robolectric.buildActivity(PuntoErogazioneActivity.class, create).create().get();

        // The toast and isFinishing() are checked without setup(), because a screen that finishes
        // during create is not taken on to resume.
        assertEquals("Impossibile trovare la fornitura richiesta.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void gasScanWithoutTheLinkedFieldIsIgnored() throws Exception {
        // a Unitech EA500 terminal
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "QUALCOMM");
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "EA500");
        Activated.seed("http://127.0.0.1:9/");
        ConfigurazioneCensimentoPrese census = Census.water();
        // With fornitura "G" and a census from Census.water(), which sets no linked field, the
        // scanned text below is not copied into the code field.
        census.fornitura = "G";
        census.save();
        Census.presa(census, "100001", 1000);
        Intent create = new Intent(RuntimeEnvironment.getApplication(), PuntoErogazioneActivity.class).putExtra("punto_presa_id", "100001");
        PuntoErogazioneActivity screen = Robolectric.buildActivity(PuntoErogazioneActivity.class, create).setup().get();

        scan("PDR 0045");
        assertEquals("", ((EditText) screen.findViewById(R.id.codiceErogazioneText)).getText().toString());
    }
}
