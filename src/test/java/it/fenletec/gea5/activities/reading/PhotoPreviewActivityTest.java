/*
 * Tests the photo preview reached from a reading's photo slot. PhotoCamera is the camera, and
 * native graphics are on so real JPEG bytes are encoded and decoded. One test shoots a photo and
 * expects the preview to show an image of the expected size. The other marks two readings as
 * having a first photo and places one JPEG in the office's foto folder. It expects that photo to
 * be shown and the other reading to get the error text.
 */
package it.fenletec.gea5.activities.reading;

import static it.fenletec.gea5.activities.reading.ReadingForm.*;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import it.fenletec.gea5.Office;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.camera.PhotoPreviewActivity;
import it.fenletec.gea5.activities.reading.content.ReadingContentPhotoFragment;
import it.fenletec.gea5.db.entities.Lettura;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoCamera.class)
public class PhotoPreviewActivityTest {
    /**
     * Kept so tearDown can stop its server and the download test can write into its data folder.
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

    /** The preview the photo slot of the reading opens. */
    private static PhotoPreviewActivity preview(ReadingActivity activity) throws Exception {
        section(ReadingContentPhotoFragment.class, 0).getView().findViewById(R.id.contentReadPhotoBtnView).performClick();
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        // The image loads in the background; the hidden progress bar marks the end of the load,
        // and waitFor also waits for the background pool to drain.
        Hub.waitFor(() -> preview.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return preview;
    }

    private static Bitmap shown(PhotoPreviewActivity preview) {
        BitmapDrawable image = (BitmapDrawable) ((ImageView) preview.findViewById(R.id.photoPreviewImage)).getDrawable();
        // Returns null when no image was set, because getBitmap on a missing drawable would throw;
        // the missing-photo case asserts that null.
        return image == null ? null : image.getBitmap();
    }

    @Test
    public void photoJustTakenIsShownFromItsFile() throws Exception {
        ReadingActivity activity = open(1001);
        section(ReadingContentPhotoFragment.class, 0).getView().findViewById(R.id.contentReadPhotoBtnCamera).performClick();
        // Takes the 640x480 noise shot, confirms it, and hands the camera's result back to the
        // reading.
        PhotoCamera.shoot(activity);
        // Expects a width of 240 from the camera's 640-pixel-wide shot.
        assertEquals(240, shown(preview(activity)).getWidth());
    }

    @Test
    public void sentPhotoIsDownloadedFromTheOfficeOrReportedMissing() throws Exception {
        // Both readings get the first-photo flag, but a file is written only for 1001.
        for (int id : new int[]{1001, 1002}) {
            Lettura lettura = stored(id);
            lettura.flag_foto_1 = 1;
            lettura.save();
        }
        // The size 60x80 is unlike the camera's shot, so a width of 60 shows that this file was
        // the one displayed.
        Bitmap sent = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        sent.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Path folder = Files.createDirectories(office.data.resolve("foto"));
        // The file is named for reading 1001 and its photo slot 1, matching flag_foto_1.
        Files.write(folder.resolve("1001_1.jpg"), jpeg.toByteArray());

        PhotoPreviewActivity preview = preview(open(1001));
        assertEquals(60, shown(preview).getWidth());
        assertEquals(View.GONE, preview.findViewById(R.id.errorText).getVisibility());

        // Reading 1002 has the flag but no file, so nothing is shown and the error text appears.
        preview = preview(open(1002));
        assertEquals(null, shown(preview));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.errorText).getVisibility());
    }
}
