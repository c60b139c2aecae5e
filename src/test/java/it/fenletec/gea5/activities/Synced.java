package it.fenletec.gea5.activities;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import it.fenletec.gea5.Office;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.main.MainMenuActivity;

import java.util.function.BooleanSupplier;

/**
 * Test data: the office server stand-in on the sample data, the main menu open and its sync
 * ("send all") run once, so the terminal holds what the office sent.
 */
public final class Synced {
    public final Office office;
    public final MainMenuActivity menu;

    private Synced(Office office, MainMenuActivity menu) {
        this.office = office;
        this.menu = menu;
    }

    public static Synced start() throws Exception {
        Office office = Office.start();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.mainBtnSyncClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DialogFragment progress = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("tasksProgressDialog");
        Button ok = progress.getView().findViewById(R.id.confitmButton);
        waitFor(ok::isEnabled);
        ok.performClick();
        idle();
        return new Synced(office, menu);
    }

    /** What the office holds of a collection, spaces left out. */
    public String stored(String collection) {
        try {
            return office.stored(collection).replaceAll("\\s", "");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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
}
