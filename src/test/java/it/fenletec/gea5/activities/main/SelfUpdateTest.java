/*
 * Starts the office with an update file 335.apk that holds plain text, records version 335 for the
 * reader, and opens the main menu. The update is downloaded into the app's external update folder
 * and fails the check, and a warning dialog with wrn_failed_update_application is shown.
 */
package it.fenletec.gea5.activities.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.fenletec.gea5.Office;
import it.fenletec.gea5.R;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Letturista;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The self-update the main menu starts when the office gives the reader a newer version. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {

    @Test
    public void downloadedApkThatFailsTheCheckIsRefused() throws Exception {
        Office office = Office.start();
        // what the last sync stored: version 335 for the reader; the office's 335.apk is no APK
        Letturista reader = CommonsDAO.getLetturista();
        reader.app_version_code = 335;
        reader.save();
        // Text bytes, not an APK. The downloaded file must match them byte for byte.
        byte[] apk = "non un apk".getBytes(StandardCharsets.UTF_8);
        Path updates = Files.createDirectories(office.data.resolve("updates"));
        Files.write(updates.resolve("335.apk"), apk);

        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // The download completes asynchronously, so the test polls until a dialog is showing
        // before reading its message.
        MenuWithReadings.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.wrn_failed_update_application),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // downloaded, then refused by the check
        assertArrayEquals(apk, Files.readAllBytes(new File(menu.getExternalFilesDir("update"), "update.apk").toPath()));
        office.server.stop();
    }
}
