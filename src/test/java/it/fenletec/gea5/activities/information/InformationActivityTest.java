/*
 * Walks from the main menu to the information screen the way a user does. It builds the
 * maintenance and information activities from the intents that the menu and the maintenance screen
 * start, then checks each label against the values the activated device was seeded with.
 */
package it.fenletec.gea5.activities.information;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.fenletec.gea5.Activated;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.main.MainMenuActivity;
import it.fenletec.gea5.activities.maintenance.MaintenanceActivity;
import it.fenletec.gea5.db.CommonsDAO;

@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {

    private static String shown(InformationActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheActivatedDeviceAndReader() throws Exception {
        Activated.seed("http://127.0.0.1:9/");
        // Starting the menu also starts other screens. The loop below drains those intents, so the
        // next one read is the maintenance screen's.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        while (shadowOf(menu).getNextStartedActivity() != null) ;
        menu.mainBtnMaintenanceClick(null);
        MaintenanceActivity maintenance = Robolectric.buildActivity(MaintenanceActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        maintenance.maintenanceBtnInfoClick(null);
        InformationActivity screen = Robolectric.buildActivity(InformationActivity.class, shadowOf(maintenance).getNextStartedActivity()).setup().get();

        // The device uid is read from the database rather than compared with a fixed value. The
        // update server shown is the server address followed by updates/.
        assertEquals(CommonsDAO.getDispositivo().uid, shown(screen, R.id.infoDeviceIdLabel));
        assertEquals("3", shown(screen, R.id.infoDispositivoId));
        assertEquals("http://127.0.0.1:9/", shown(screen, R.id.infoServerLabel));
        assertEquals("http://127.0.0.1:9/updates/", shown(screen, R.id.infoUpdateServer));
        // no FTP server given to this device: the built-in one
        assertEquals("www.customer-host.example", shown(screen, R.id.infoFtpServerLabel));
        assertEquals(String.valueOf(Activated.TERMINAL), shown(screen, R.id.infoTerminale));
        assertEquals("Mario Rossi", shown(screen, R.id.infoLetturista));
    }
}
