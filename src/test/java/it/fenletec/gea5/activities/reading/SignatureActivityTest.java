/*
 * Robolectric tests of a reading whose segnalazione needs the customer's signature. setUp seeds an
 * office through ReadingForm and sets the signature flag on segnalazione '01'. sign() saves the
 * filled reading, checks that the signature screen was started for a result, and draws one stroke
 * on its pad. It then presses Conferma or Annulla and returns the screen's result to the
 * ReadingActivity. The test runs a cancel first and a confirm after it, then checks the reading's
 * stato and the LetturaFirma row it leaves behind.
 */
package it.fenletec.gea5.activities.reading;

import static it.fenletec.gea5.activities.reading.ReadingForm.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import it.fenletec.gea5.Office;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.content.ReadingContentSegnalazioneFragment;
import it.fenletec.gea5.activities.reading.signature.SignatureActivity;
import it.fenletec.gea5.db.entities.LetturaFirma;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureActivityTest {
    /**
     * Built by seed() before each test; tearDown stops its server once the form is closed.
     */
    private Office office;

    @Before
    public void setUp() throws Exception {
        office = seed();
        // the customer signs a regular reading
        ActiveAndroid.getDatabase().execSQL("UPDATE segnalazioni SET flag_firma = 1 WHERE codice = '01'");
    }

    @After
    public void tearDown() {
        close();
        office.server.stop();
    }

    /** Saves the filled reading: the signature screen opens; the operator's hand does the rest. */
    private static void sign(ReadingActivity activity, boolean confirm) {
        save(activity);
        // Saving a reading flagged for signature starts the signature screen for a result; if
        // nothing was started, request is null and the next line fails.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SignatureActivity.class.getName(), request.intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the pad is laid out before touches arrive.
        ActivityController<SignatureActivity> controller = Robolectric.buildActivity(SignatureActivity.class, request.intent).setup();
        SignatureActivity screen = controller.get();
        View pad = screen.findViewById(R.id.signaturePad);
        // One stroke: down at (40,60), then 20 moves 10 ms apart, each 12 px further right, with y
        // cycling through 85, 110, 135, 60 (i%4*25; e.g. i=4 gives 60). It ends at x=280
        // (40+12*20), and the up event at t+220 follows the last move at t+200.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
        for (int i = 1; i <= 20; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 40 + 12 * i, 60 + (i % 4) * 25, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 280, 60, 0));
        // Presses the button carrying that label.
        PhotoCamera.click(screen, confirm ? "Conferma" : "Annulla");
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        // Hands the signature screen's own result code and intent to the reading, as the system
        // would; idle() then lets the reading act on them.
        Shadows.shadowOf(activity).receiveResult(request.intent, Shadows.shadowOf(screen).getResultCode(), Shadows.shadowOf(screen).getResultIntent());
        idle();
    }

    @Test
    public void signedReadingIsSavedWithItsSignatureAndCancelLeavesItOpen() throws Exception {
        ReadingActivity activity = open(1001);
        fill("1302");
        ((Spinner) section(ReadingContentSegnalazioneFragment.class, 0).getView().findViewById(R.id.contentReadSegnalazione)).setSelection(1);

        // Annulla must leave the reading at ASS with no signature row.
        sign(activity, false);
        assertEquals("ASS", stored(1001).stato);
        assertEquals(0, new Select().from(LetturaFirma.class).count());

        // A second save after the cancel reopens the signature screen; this time Conferma must
        // close the reading as LET without raising an alert.
        sign(activity, true);
        assertNull(alert());
        assertEquals("LET", stored(1001).stato);
        LetturaFirma firma = new Select().from(LetturaFirma.class).where("lettura_id = ?", 1001).executeSingle();
        File file = new File(firma.percorso_file);
        // The stored signature image must be larger than 5120 bytes.
        assertTrue(file.length() > 5120);
        // the customer code is stamped in the bottom right corner
        Bitmap image = BitmapFactory.decodeFile(file.getPath());
        // Only the bottom 30 pixel rows, from height-30 to height, are checked.
        assertTrue(PhotoCamera.overlay(image, image.getHeight() - 30, image.getHeight()));
    }
}
