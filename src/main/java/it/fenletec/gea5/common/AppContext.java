/*
 * Holds session-wide state in public static fields: device identity, the operator record, settings
 * objects, the FTP client, the GPS helper and two reading-filter sets. A static initializer runs
 * before any use. It wires the volume settings into the user settings and clears both filter sets.
 * loadAppContext then fills identity, settings, device, operator and GPS helper from the given
 * context and the local database.
 */
package it.fenletec.gea5.common;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import it.fenletec.gea5.activities.main.FirebaseSettings;
import it.fenletec.gea5.common.reading.ReadingFilters;
import it.fenletec.gea5.config.user.UserSettings;
import it.fenletec.gea5.config.user.VolumeSettings;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Letturista;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Classe statica usata per conservare delle informazioni durante la sessione.
 *
 */
public class AppContext {

    public static String DeviceUUID;
    public static Letturista Letturista;
    public static Dispositivo Dispositivo;
    public static StorageEngine StorageEngine = new StorageEngine();
    public static UserSettings UserSettings = new UserSettings();
    public static FirebaseSettings FirebaseSettings = new FirebaseSettings();
    public static VolumeSettings VolumeSettings = new VolumeSettings();
    public static FTPClient client;
    public static Context mainActivity;
    public static GPSHelper gpsHelper;
    public static LatLng lastManualCoordinates;

    public static ReadingFilters Filters;
    public static ReadingFilters OldFilters;

    static {
        // UserSettings and AppContext now hold the same VolumeSettings instance, so a change made
        // through either reference is seen by both.
        UserSettings.volumeSettings = VolumeSettings;
        // inizializzo i filtri letture in modo statico
        Filters = new ReadingFilters();
        Filters.clearAll();
        // OldFilters is a separate instance from Filters, not an alias, and it also starts
        // cleared.
        OldFilters = new ReadingFilters();
        OldFilters.clearAll();
    }

    public static void loadUserSettings(Context context) {
        UserSettings.load(context);
    }

    public static void loadAppContext(Context context) {
        // The UUID string must be set before the device lookup below, which uses it as the key.
        DeviceUUID = new DeviceUDIDFactory(context).getDeviceUuid().toString();
        UserSettings.load(context);
        Dispositivo = CommonsDAO.getDispositivoById(DeviceUUID);
        // Database lookups that return null are replaced with empty entities, so Dispositivo and
        // Letturista are non-null once this method returns.
        if (Dispositivo == null) {
            Dispositivo = new Dispositivo();
        }
        Letturista = CommonsDAO.getLetturista();
        if (Letturista == null) {
            Letturista = new Letturista();
        }
        // The helper gets a null watcher; with a non-null context its constructor registers for
        // location updates at once.
        gpsHelper = new GPSHelper(context, null);
        FirebaseSettings.load(context);
    }

}
