/*
 * Robolectric tests for the census point (presa) screen. They cover creating a presa from a
 * scanned code plus one photo, soft-deleting a presa with its erogazioni once none is linked, and
 * reusing the code of a deleted presa. Each test first calls Activated.seed and Census.water, then
 * opens the screen either from the pager's floating button or with an explicit intent. A camera
 * shot is simulated by creating a file in the folder named by the camera intent and handing back
 * RESULT_OK with its filePath.
 */
package it.fenletec.gea5.activities.puntiprese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import it.fenletec.gea5.Activated;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.Synced;
import it.fenletec.gea5.activities.main.MainMenuActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PuntoPresaActivityTest {

    @Test
    public void newPresaTakesTheScannedCodeAndAPhoto() throws Exception {
        // a Honeywell EDA70 terminal
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Honeywell");
        // The static Build fields are changed before any activity is built, so every screen
        // created afterwards in this test sees this terminal.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "EDA70");
        Activated.seed("http://127.0.0.1:9/");
        Census.water();
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        PuntiPagerActivity pager = Robolectric.buildActivity(PuntiPagerActivity.class).setup().get();
        // The floating button only starts the presa screen; the intent it started is taken from
        // the pager's shadow so the screen gets exactly the extras the app would pass.
        pager.findViewById(R.id.fab).performClick();
        PuntoPresaActivity screen = Robolectric.buildActivity(PuntoPresaActivity.class, shadowOf(pager).getNextStartedActivity()).setup().get();
        EditText code = screen.findViewById(R.id.codicePresaText);

        // nothing typed, nothing scanned, no photo
        screen.onSaveButtonClicked(null);
        // With nothing entered, a single save reports both problems at once: the required-field
        // error on the code and the photo-count message below the photos.
        assertEquals("Questo campo è obbligatorio.", code.getError().toString());
        assertEquals("Sono necessarie almeno 1 foto.", ((TextView) screen.findViewById(R.id.photosError)).getText().toString());

        // The reader is reached through the private imagerScanner, mDevice and mBarcodeReader
        // fields so that a read event can be delivered as the hardware would deliver it.
        BarcodeReader scanner = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "imagerScanner"), "mDevice"), "mBarcodeReader");
        // A scanned code is written straight into the code field, as the next assertion shows.
        scanner.read(new BarcodeReadEvent("]C0", "j", "4711"));
        assertEquals("4711", code.getText().toString());
        screen.onSaveButtonClicked(null);
        // The four-digit "4711" is refused with the format error, while the six-digit "471100"
        // scanned next is accepted by the save below.
        assertEquals("Formato campo non corretto.", code.getError().toString());
        scanner.read(new BarcodeReadEvent("]C0", "j", "471100"));

        screen.onPhotoButtonClicked(null);
        // The photo button starts the camera for a result, and its "folder" extra names the folder
        // where the shot is expected.
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        File photo = new File(AppContext.StorageEngine.createDirectoryIfNotExist(screen, camera.getStringExtra("folder")), "presa_1.jpg");
        assertTrue(photo.createNewFile());
        // The result carries the file path the screen would get from the camera.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("filePath", photo.getPath()));
        screen.onSaveButtonClicked(null);

        // The new presa is stored under the scanned code, flagged as modified, with fornitura "A"
        // and no note.
        PuntoPresa saved = PreseDAO.getPuntoPresaById("471100");
        assertTrue(saved.modificato);
        assertEquals("A", saved.fornitura);
        assertNull(saved.note);
        assertTrue(new File(AppContext.StorageEngine.getExternalDirectory(screen, saved.getPhotosFolderName()), "presa_1.jpg").exists());
        // On save the photo is moved, not copied: it exists in the presa's own photo folder and is
        // gone from the camera folder.
        assertFalse(photo.exists());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PuntoErogazioneActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("471100", next.getStringExtra("punto_presa_id"));
        // Saving a new presa goes on to the erogazione screen for the same code and closes this
        // screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void presaIsDeletedWithItsErogazioniOnceNoneIsLinkedToAMeter() throws Exception {
        Activated.seed("http://127.0.0.1:9/");
        ConfigurazioneCensimentoPrese census = Census.water();
        // A presa "100001" with one erogazione "200001" under it; setting campo_collegato is what
        // links the erogazione to a meter.
        PuntoErogazione erogazione = Census.erogazione(census, Census.presa(census, "100001", 1000), "200001");
        erogazione.campo_collegato = "PDR 0045";
        erogazione.save();
        // as the list's edit button opens it
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), PuntoPresaActivity.class)
                .putExtra("punto_presa_id", "100001").putExtra("configurazione", census.getId());
        // The intent carries the id and configuration extras, so the screen opens in edit mode
        // with the code field locked.
        PuntoPresaActivity screen = Robolectric.buildActivity(PuntoPresaActivity.class, edit).setup().get();
        assertFalse(screen.findViewById(R.id.codicePresaText).isEnabled());

        screen.onDeleteButtonClicked(null);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("Impossibile eliminare"));
        // While an erogazione is linked, deletion is refused with a message and the presa keeps a
        // null deletion timestamp; deletion only sets data_ora_cancellazione and never removes the
        // row.
        assertNull(PreseDAO.getPuntoPresaById("100001").data_ora_cancellazione);

        erogazione.campo_collegato = null;
        erogazione.save();
        screen.onDeleteButtonClicked(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work started by the delete finish before the store is read.
        Synced.idle();
        assertNotNull(PreseDAO.getPuntoPresaById("100001").data_ora_cancellazione);
        // The erogazione gets its own deletion timestamp together with the presa.
        assertNotNull(PreseDAO.getPuntoErogazioneById("200001").data_ora_cancellazione);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void codeOfADeletedPresaTakesTheNewPhotos() throws Exception {
        Activated.seed("http://127.0.0.1:9/");
        ConfigurazioneCensimentoPrese census = Census.water();
        PuntoPresa deleted = Census.presa(census, "471100", 1000);
        deleted.data_ora_cancellazione = new Date();
        // A presa is marked deleted only through its timestamp, so its row and code still exist.
        deleted.save();
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        File folder = AppContext.StorageEngine.getExternalDirectory(RuntimeEnvironment.getApplication(), deleted.getPhotosFolderName());
        assertTrue(folder.mkdirs() || folder.isDirectory());
        // An older photo, presa_0.jpg, already sits in the deleted presa's photo folder.
        assertTrue(new File(folder, "presa_0.jpg").createNewFile());
        // Without punto_presa_id the screen opens for a new presa.
        Intent create = new Intent(RuntimeEnvironment.getApplication(), PuntoPresaActivity.class).putExtra("configurazione", census.getId());
        PuntoPresaActivity screen = Robolectric.buildActivity(PuntoPresaActivity.class, create).setup().get();

        ((EditText) screen.findViewById(R.id.codicePresaText)).setText("471100");
        screen.onPhotoButtonClicked(null);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        File photo = new File(AppContext.StorageEngine.createDirectoryIfNotExist(screen, camera.getStringExtra("folder")), "presa_1.jpg");
        assertTrue(photo.createNewFile());
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("filePath", photo.getPath()));
        screen.onSaveButtonClicked(null);

        // Saving a new presa with the deleted one's code clears its deletion timestamp instead of
        // adding a second row.
        assertNull(PreseDAO.getPuntoPresaById("471100").data_ora_cancellazione);
        // The new shot presa_1.jpg lands in the same folder as the old presa_0.jpg.
        assertTrue(new File(AppContext.StorageEngine.getExternalDirectory(screen, deleted.getPhotosFolderName()), "presa_1.jpg").exists());
    }
}
