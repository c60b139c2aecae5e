package it.fenletec.wmbus;

import android.content.Context;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import it.fenletec.wmbus.utils.sharedPreferences.SharedPreferencesStorageWMBus;

/**
 * Keeps the Remote Config decode scheme for compact frames in the "firebase_settings_wmbus_crypt"
 * storage. The scheme is a JSON object mapping each scheme code to its list of
 * {"skipBytes","dif","vif"} entries; until one is saved the getter returns the empty object.
 */
public class FirebaseSettingsWMBus {

    private static final String KAMSTRUP_SCHEME_KEY = "kamstrupScheme";
    private static final String KAMSTRUP_SCHEME_KEY_DEFAULT = "{}";

    private static final String FIREBASE_SETTINGS_PREFS_NAME = "firebase_settings_wmbus_crypt";

    private final SharedPreferencesStorageWMBus settings;

    public FirebaseSettingsWMBus(Context context) {
        settings = new SharedPreferencesStorageWMBus(context, FIREBASE_SETTINGS_PREFS_NAME);
    }

    /**
     * A failure (e.g. storage not available) is logged and the default is returned.
     */
    public String getKamstrupSchemeKey() {
        try {
            return settings.get(KAMSTRUP_SCHEME_KEY, KAMSTRUP_SCHEME_KEY_DEFAULT);
        } catch (Exception ex) {
            Log.e("FirebaseSettingsWMBus", "Error reading kamstrup scheme", ex);
            return KAMSTRUP_SCHEME_KEY_DEFAULT;
        }
    }

    /**
     * FirebaseRemoteConfig.getString returns "" for a key it does not know; the default is stored
     * in that case.
     */
    public void save(FirebaseRemoteConfig remoteConfig) {
        try {
            String scheme = remoteConfig.getString(KAMSTRUP_SCHEME_KEY);
            settings.set(KAMSTRUP_SCHEME_KEY, scheme.isEmpty() ? KAMSTRUP_SCHEME_KEY_DEFAULT : scheme);
        } catch (Exception ex) {
            Log.e("FirebaseSettingsWMBus", "Error saving kamstrup scheme", ex);
        }
    }
}
