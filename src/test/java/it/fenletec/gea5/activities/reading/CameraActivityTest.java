/*
 * Robolectric tests for photos taken from the reading screen and the census point screen.
 * PhotoCamera is installed as a shadow to stand in for the camera, and native graphics let the
 * saved images be decoded and measured. ReadingForm's static helpers seed the data and return an
 * Office whose server is stopped after each test. They also open, fill and save the reading form
 * and read back alerts and stored readings. The tests check the stored image's size and overlays,
 * the checks made before a photo, the remembered flash mode and where census photos are stored.
 */
package it.fenletec.gea5.activities.reading;

import static it.fenletec.gea5.activities.reading.ReadingForm.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageButton;

import com.activeandroid.ActiveAndroid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import it.fenletec.gea5.Office;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.puntiprese.PuntoPresaActivity;
import it.fenletec.gea5.activities.reading.camera.CameraActivity;
import it.fenletec.gea5.activities.reading.content.ReadingContentPhotoFragment;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.PuntoPresa;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoCamera.class)
public class CameraActivityTest {
    /**
     * Returned by seed; its server must be stopped after each test.
     */
    private Office office;

    @Before
    public void setUp() throws Exception {
        office = seed();
    }

    @After
    public void tearDown() {
        close();
        office.server.stop();
    }

    @Test
    public void readingPhotoIsScaledStampedSavedAndFlagsItsSlot() throws Exception {
        ReadingActivity activity = open(1001);
        fill("1302");
        section(ReadingContentPhotoFragment.class, 0).getView().findViewById(R.id.contentReadPhotoBtnCamera).performClick();
        // Tapping the camera button in the first photo section, then shooting through the shadow,
        // gives the reading its first photo before saving.
        PhotoCamera.shoot(activity);
        save(activity);

        // A save with a value and a photo raises no alert.
        assertNull(alert());
        Lettura saved = stored(1001);
        assertEquals(1, saved.flag_foto_1);
        File photo = new File(saved.Fotos.get(0).percorso_file);
        // More than 5120 bytes shows a real encoded image was written, not an empty file.
        assertTrue(photo.length() > 5120);
        Bitmap image = BitmapFactory.decodeFile(photo.getPath());
        // resolution 1: 320 px wide, turned upright, a strip of two rows above (time, GPS) and one below (text)
        assertEquals(240, image.getWidth());
        // The strip height is derived from the image. For example, a height of 380 gives row =
        // (380 - 320) / 3 = 20, and 320 + 3 * 20 = 380, so the check also proves the extra height
        // divides into three equal rows.
        int row = (image.getHeight() - 320) / 3;
        assertEquals(320 + 3 * row, image.getHeight());
        // The two top rows, from 0 to 2 * row, carry overlay pixels, and so does the last row at
        // the bottom.
        assertTrue(PhotoCamera.overlay(image, 0, 2 * row));
        assertTrue(PhotoCamera.overlay(image, image.getHeight() - row, image.getHeight()));
    }

    @Test
    public void typedValueIsCheckedBeforeThePhotoAndWrittenOnIt() throws Exception {
        // Switches the reading overlay on by inserting an AddReadingOverlay element ahead of
        // AddTimestampOverlay in the stored configuration XML.
        ActiveAndroid.getDatabase().execSQL("UPDATE configurazioni SET config_xml=replace(config_xml, '<AddTimestampOverlay>', '<AddReadingOverlay>true</AddReadingOverlay><AddTimestampOverlay>')");
        ReadingActivity activity = open(1001);
        fill("1500");
        section(ReadingContentPhotoFragment.class, 0).getView().findViewById(R.id.contentReadPhotoBtnCamera).performClick();
        // With the typed value 1500, an alert asks for confirmation before the camera opens; the
        // positive button goes on to start it.
        assertEquals(activity.getString(R.string.alert_make_photo_text), alert());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent camera = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        // The typed value reaches the camera as the overlay text "Lettura: 1500".
        assertEquals("Lettura: 1500", camera.getStringExtra("addReadingOverlay"));
    }

    @Test
    public void cameraStartsWithTheFlashModeLastChosen() throws Exception {
        ReadingActivity activity = open(1001);
        assertEquals(R.drawable.btn_flash_on, flash(activity, true));
        // After one tap turns the flash on, the next opening without a tap still shows it on, so
        // the chosen mode is kept between openings.
        assertEquals(R.drawable.btn_flash_on, flash(activity, false));
    }

    /** Opens the reading screen's camera, taps its flash button if asked, and leaves it; returns the flash icon shown. */
    private static int flash(ReadingActivity activity, boolean tap) {
        PhotoCamera.click(activity, "Fotocamera");
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup();
        ImageButton button = camera.get().findViewById(R.id.cameraBtnFlash);
        if (tap) button.performClick();
        int icon = Shadows.shadowOf(button.getDrawable()).getCreatedFromResId();
        // The camera goes through pause, stop and destroy so that each call opens a new camera
        // screen.
        camera.pause().stop().destroy();
        return icon;
    }

    @Test
    public void censusPointPhotoLandsInItsPresaFolder() throws Exception {
        ConfigurazioneCensimentoPrese config = new ConfigurazioneCensimentoPrese();
        config.fornitura = "A";
        // The census configuration only needs a fornitura for a new presa to be created from it.
        config.save();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PuntoPresaActivity.class).putExtra("configurazione", config.getId());
        PuntoPresaActivity presa = Robolectric.buildActivity(PuntoPresaActivity.class, i).setup().get();
        presa.onPhotoButtonClicked(null);
        PhotoCamera.shoot(presa);

        // A new PuntoPresa built from the same configuration yields the folder name where the
        // screen stores its photo.
        File[] photos = AppContext.StorageEngine.getDirectory(presa, new PuntoPresa(config).getPhotosFolderName()).listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].length() > 5120);
    }
}
