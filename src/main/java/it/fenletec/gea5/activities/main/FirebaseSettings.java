package it.fenletec.gea5.activities.main;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

/**
 * Keeps three Remote Config values in the "firebase_settings_crypt" storage. Getters return the
 * defaults until load or save succeeds.
 */
public class FirebaseSettings {

    private static final String APP_VERSION_KEY = "versionCode";
    private static final long APP_VERSION_KEY_DEFAULT = 0L;

    private static final String MAX_NOT_SENT_SNIFFER_KEY = "maxNotSentSniffer";
    public static final long MAX_NOT_SENT_SNIFFER_KEY_DEFAULT = 1000L;

    private static final String MAX_DAYS_FROM_SENDING_SNIFFER_KEY = "maxDaysFromSendingSniffer";
    public static final long MAX_DAYS_FROM_SENDING_SNIFFER_KEY_DEFAULT = 20L;

    private static final String FIREBASE_SETTINGS_PREFS_NAME = "firebase_settings_crypt";

    private long maxNotSentSniffer = MAX_NOT_SENT_SNIFFER_KEY_DEFAULT;
    private long maxDaysFromSendingSniffer = MAX_DAYS_FROM_SENDING_SNIFFER_KEY_DEFAULT;
    private long appVersionCode = APP_VERSION_KEY_DEFAULT;

    /**
     * A failure is logged without any message to the user, and the fields keep their current
     * values.
     */
    public void load(Context context) {
        try {
            SharedPreferencesStorage settings = new SharedPreferencesStorage(context, FIREBASE_SETTINGS_PREFS_NAME);
            loadValues(settings);
        } catch (Exception ex) {
            UIHelper.logException(context, ex, UIHelper.MessageTypes.None);
        }
    }

    /**
     * FirebaseRemoteConfig.getLong returns 0 for a key it does not know. That 0 is stored in place
     * of the local default, for example maxNotSentSniffer becomes 0 instead of 1000.
     */
    public void save(FirebaseRemoteConfig remoteConfig, Context context) {
        try {
            SharedPreferencesStorage settings = new SharedPreferencesStorage(context, FIREBASE_SETTINGS_PREFS_NAME);
            settings.set(MAX_NOT_SENT_SNIFFER_KEY, remoteConfig.getLong(MAX_NOT_SENT_SNIFFER_KEY));
            settings.set(MAX_DAYS_FROM_SENDING_SNIFFER_KEY, remoteConfig.getLong(MAX_DAYS_FROM_SENDING_SNIFFER_KEY));
            settings.set(APP_VERSION_KEY, remoteConfig.getLong(APP_VERSION_KEY));
            // Re-reading after writing keeps the fields equal to what is now stored.
            loadValues(settings);
        } catch (Exception ex) {
            UIHelper.logException(context, ex, UIHelper.MessageTypes.None);
        }
    }

    /**
     * The defaults apply only to keys that have never been written.
     */
    private void loadValues(SharedPreferencesStorage settings) {
        appVersionCode = settings.get(APP_VERSION_KEY, APP_VERSION_KEY_DEFAULT);
        maxNotSentSniffer = settings.get(MAX_NOT_SENT_SNIFFER_KEY, MAX_NOT_SENT_SNIFFER_KEY_DEFAULT);
        maxDaysFromSendingSniffer = settings.get(MAX_DAYS_FROM_SENDING_SNIFFER_KEY, MAX_DAYS_FROM_SENDING_SNIFFER_KEY_DEFAULT);
    }

    public long getMaxNotSentSniffer() {
        return maxNotSentSniffer;
    }

    public long getMaxDaysFromSendingSniffer() {
        return maxDaysFromSendingSniffer;
    }

    public long getAppVersionCode() {
        return appVersionCode;
    }
}
