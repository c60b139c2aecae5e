package it.fenletec.gea5.activities.main;

import com.activeandroid.query.Select;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import it.fenletec.gea5.Office;
import it.fenletec.gea5.db.entities.Lettura;

import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test data: the values the Firebase project's Remote Config gives (remoteConfig(), set as defaults
 * before the app's first activation), and the main menu with the office's sample readings
 * downloaded by its own sync, their radio keys loaded as the menu's next resume does (reading
 * 1003: matricola_radio 12345678).
 */
abstract class MenuWithReadings {
    // compact frames with format signature ABCD: a volume (4 bytes) and the error flags (1 byte)
    static final String SCHEME = "{\"ABCD\":[{\"skipBytes\":\"4\",\"dif\":\"0C\",\"vif\":\"13\"},{\"skipBytes\":\"1\",\"dif\":\"01\",\"vif\":\"FD17\"}]}";
    protected Office office;
    protected ActivityController<MainMenuActivity> controller;
    protected MainMenuActivity menu;

    @Before
    public void downloadReadings() throws Exception {
        Task<Void> remote = FirebaseRemoteConfig.getInstance().setDefaultsAsync(remoteConfig());
        while (!remote.isComplete()) {
            Thread.sleep(10);
        }
        office = Office.start();
        controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        menu = controller.get();
        beforeSync();
        Office.syncAll(menu);
        controller.pause().resume();
    }

    protected Map<String, Object> remoteConfig() {
        return Map.of("maxNotSentSniffer", 1000L, "maxDaysFromSendingSniffer", 20L, "kamstrupScheme", SCHEME);
    }

    /** What a test changes at the office or on the device before the menu's sync. */
    protected void beforeSync() throws Exception {
    }

    @After
    public void stopOffice() {
        office.server.stop();
    }

    static Lettura reading(long id) {
        return new Select().from(Lettura.class).where("lettura_id = ?", id).executeSingle();
    }

    static void idle() {
        Office.idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        Office.waitFor(done);
    }
}
