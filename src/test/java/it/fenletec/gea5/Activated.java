/*
 * Seeds a Robolectric test with the state a finished activation leaves behind: every permission
 * the app requests granted, a device row carrying this device's UUID and the given REST server, a
 * reader row with a terminal number and unlock PIN, and the first-activation preference set.
 * allowPermissions can be called on its own by tests that must still see the app unactivated. seed
 * calls allowPermissions first and writes through the same CommonsDAO calls that later reads use.
 */
package it.fenletec.gea5;

import android.app.Application;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import it.fenletec.gea5.common.DeviceUDIDFactory;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Letturista;

/**
 * Test data: what a successful activation stores (the device row for this device's UUID, the
 * reader, the first-activation flag), written through the same DAO calls the activation uses,
 * and the permissions the user allows.
 */
public final class Activated {
    /**
     * Stored by seed as the reader's unlock PIN.
     */
    public static final String PIN = "2468";
    /**
     * Stored by seed as the reader's terminal number (letturista_numero).
     */
    public static final int TERMINAL = 17;
    // the sign-in account of stubs/office-data/users.json
    public static final String USER = "mrossi";
    /**
     * Office.start signs in with USER and this password right after seeding.
     */
    public static final String PASSWORD = "Letture2024";
    /**
     * Written onto the device row as its OAuth2 client id and secret.
     */
    private static final String CLIENT_ID = "terminale-003";
    private static final String CLIENT_SECRET = "Kq5y5Ny1Zo7Zw7Ml";

    private Activated() {
    }

    /**
     * Reads the permissions requested in the manifest through GET_PERMISSIONS and grants all of
     * them, so the app's runtime permission checks see them as granted.
     */
    public static void allowPermissions() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        Shadows.shadowOf(app).grantPermissions(asked);
    }

    /**
     * restServer becomes the device row's REST server. Office passes its stub server's base URL,
     * and AlertDialogTest passes a fixed local URL.
     */
    public static void seed(String restServer) throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        allowPermissions();
        Dispositivo device = new Dispositivo();
        device.dispositivo_id = 3;
        // Taken from DeviceUDIDFactory, so the stored uid is this device's own UUID.
        device.uid = new DeviceUDIDFactory(app).getDeviceUuid().toString();
        device.attivo = 1;
        device.azienda_desc = "Azienda di prova";
        device.sede_id = 1;
        device.oauth2_client_id = CLIENT_ID;
        device.oauth2_client_secret = CLIENT_SECRET;
        device.rest_server = restServer;
        CommonsDAO.createOrUpdateDispositivo(device);
        Letturista reader = new Letturista();
        reader.letturista_id = 5;
        reader.letturista_numero = TERMINAL;
        reader.letturista_nome = "Mario Rossi";
        reader.pin_sblocco = PIN;
        CommonsDAO.createOrUpdate(reader);
        // This is the same preference key ActivationActivityTest reads back. A failed activation
        // leaves it false, while seed stores true.
        UtilityHelper.saveToPreferences(app, "pref_first_activation", true);
    }
}
