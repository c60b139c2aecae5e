package it.fenletec.gea5;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import it.fenletec.gea5.activities.main.MainMenuActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.hoststub.server.OfficeServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Test data: the office server stand-in on a copy of the sample data (stubs/office-data), the
 * device activated against it and signed in as the activation does.
 */
public final class Office {
    public final OfficeServer server;
    public final Path data;

    private Office(OfficeServer server, Path data) {
        this.server = server;
        this.data = data;
    }

    public static Office start() throws Exception {
        Path data = Files.createTempDirectory("office-data");
        try (Stream<Path> files = Files.list(Paths.get("stubs/office-data"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, data.resolve(f.getFileName()));
            }
        }
        OfficeServer server = new OfficeServer(data, 0);
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        Activated.seed(server.getBaseUrl());
        AppContext.Dispositivo = CommonsDAO.getDispositivo();
        if (!RestClient.authenticate(app, Activated.USER, Activated.PASSWORD)) {
            throw new IllegalStateException("sign-in refused");
        }
        return new Office(server, data);
    }

    /** The main menu's sync, "send all" (uploads, then downloads), run to its end and closed. */
    public static void syncAll(MainMenuActivity menu) throws InterruptedException {
        menu.mainBtnSyncClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        syncDone(menu).performClick();
        idle();
    }

    /** The OK button of the sync progress dialog that host shows, once every task has ended. */
    public static Button syncDone(FragmentActivity host) throws InterruptedException {
        DialogFragment progress = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("tasksProgressDialog");
        Button ok = progress.getView().findViewById(R.id.confitmButton);
        waitFor(ok::isEnabled);
        return ok;
    }

    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for background callbacks (the server's answers), running the main looper meanwhile. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    public String stored(String collection) throws Exception {
        return Files.readString(data.resolve(collection + ".json"));
    }
}
