package it.fenletec.gea5.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Gives the device its identifier (AppContext.DeviceUUID), the key of its activation on the
 * server. The first call derives it from ANDROID_ID, or draws a random one when that is missing or
 * is the value shared by many old devices, and stores it; later calls return the stored value.
 */
public class DeviceUDIDFactory {

    /** Name contains "crypt", so the start-up migration of plain preferences leaves it alone. */
    private static final String PREFS_FILE = "device_id_crypt";
    private static final String PREFS_DEVICE_ID = "device_id";
    /** ANDROID_ID returned by many devices of one old Android release. */
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

    private final UUID uuid;

    public DeviceUDIDFactory(Context context) {
        SharedPreferencesStorage prefs = null;
        String stored = null;
        try {
            prefs = new SharedPreferencesStorage(context, PREFS_FILE);
            stored = prefs.get(PREFS_DEVICE_ID, (String) null);
        } catch (Exception ex) {
            // Storage unavailable: the id below is still stable when derived from ANDROID_ID.
            prefs = null;
        }
        if (!JavaHelper.isNullOrEmpty(stored)) {
            uuid = UUID.fromString(stored);
            return;
        }
        uuid = newUuid(context);
        if (prefs != null) {
            prefs.set(PREFS_DEVICE_ID, uuid.toString());
        }
    }

    @SuppressLint("HardwareIds")
    private static UUID newUuid(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!JavaHelper.isNullOrEmpty(androidId) && !BROKEN_ANDROID_ID.equals(androidId)) {
            return UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
        }
        return UUID.randomUUID();
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
