/*
 * Keeps three tuning values from Firebase Remote Config: the app version code, the maximum count
 * of unsent sniffer items and the maximum days since sniffer sending. save writes them into the
 * "firebase_settings_crypt" SharedPreferencesStorage and then rereads them into the fields; load
 * only rereads them, so the values survive restarts without a new fetch. The getters return
 * whatever the last successful read set, or the built-in defaults if no read has succeeded.
 */
package it.fenletec.gea5.activities.main;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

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

    public void load(Context context) {
        try {
            // A storage or read error is logged without a message to the user, and the fields keep
            // their earlier values, which are the defaults on a fresh instance.
            SharedPreferencesStorage settings = new SharedPreferencesStorage(context, FIREBASE_SETTINGS_PREFS_NAME);
            loadValues(settings);
        } catch (Exception ex) {
            UIHelper.logException(context, ex, UIHelper.MessageTypes.None);
        }
    }

    /**
     * A key that Remote Config does not know (its value's source is static, getLong gives 0) is
     * stored with the local default, for example maxNotSentSniffer 1000.
     */
    public void save(FirebaseRemoteConfig remoteConfig, Context context) {
        try {
            SharedPreferencesStorage settings = new SharedPreferencesStorage(context, FIREBASE_SETTINGS_PREFS_NAME);
            settings.set(MAX_NOT_SENT_SNIFFER_KEY, getLong(remoteConfig, MAX_NOT_SENT_SNIFFER_KEY, MAX_NOT_SENT_SNIFFER_KEY_DEFAULT));
            settings.set(MAX_DAYS_FROM_SENDING_SNIFFER_KEY, getLong(remoteConfig, MAX_DAYS_FROM_SENDING_SNIFFER_KEY, MAX_DAYS_FROM_SENDING_SNIFFER_KEY_DEFAULT));
            settings.set(APP_VERSION_KEY, getLong(remoteConfig, APP_VERSION_KEY, APP_VERSION_KEY_DEFAULT));
            // Rereading from storage instead of assigning directly keeps the fields exactly equal
            // to what is persisted.
            loadValues(settings);
        } catch (Exception ex) {
            UIHelper.logException(context, ex, UIHelper.MessageTypes.None);
        }
    }

    private static long getLong(FirebaseRemoteConfig remoteConfig, String key, long defaultValue) {
        // The value's source tells a server value apart from a static one; only a server-provided
        // or Remote Config default value is read with getLong.
        return remoteConfig.getValue(key).getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC ? defaultValue : remoteConfig.getLong(key);
    }

    private void loadValues(SharedPreferencesStorage settings) {
        // Missing keys, as on the first run before any save, fall back to the same defaults as the
        // field initializers, for example 20 days for maxDaysFromSendingSniffer.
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
