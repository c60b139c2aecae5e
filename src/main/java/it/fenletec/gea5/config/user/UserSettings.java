/*
 * Keeps the per-user preferences in memory and copies them to and from a named preference store.
 * load reads each key with a fallback default, and save writes the same keys back. A key string
 * changed in one method must also change in the other, or stored values are no longer found. Both
 * methods log any exception instead of throwing it.
 */
package it.fenletec.gea5.config.user;

import android.content.Context;

import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

public class UserSettings {
    //User settings
    public boolean cameraAutoClosePreview;
    public String deviceName;

    public int matricolaSearchMode;
    public int messaggioId;
    /**
     * Created with the object so that load fills its fields in place rather than replacing it.
     */
    public VolumeSettings volumeSettings = new VolumeSettings();
    public int maddalenaRadio;

    /**
     * load and save both open the store under this name, so renaming it leaves earlier saved
     * values behind.
     */
    private static final String USER_PREFS_NAME = "userprefs_usersetting_crypt";

    public void load(Context ctx){
        try {
            SharedPreferencesStorage settings = new SharedPreferencesStorage(ctx, USER_PREFS_NAME);
            cameraAutoClosePreview = settings.get("cameraAutoClosePreview", false);
            deviceName = settings.get("deviceName", "");
            matricolaSearchMode = settings.get("matricolaSearchMode", 0);
            // The stored key keeps its own spelling, which differs from the field name.
            messaggioId = settings.get("pref_messagio_id", 0);

            //Inizializzo volumeSettings
            volumeSettings.volumeMode = settings.get("volumeSetting.volumeMode", 0);
            volumeSettings.letturaSound = settings.get("volumeSetting.letturaSound", true);
            volumeSettings.disconnectedBluetoothSound = settings.get("volumeSetting.disconnectedBluetoothSound", true);

            maddalenaRadio = settings.get("maddalenaRadio", 0);



        } catch (Exception ex) {
            // Fields read before the failing key already hold their new values; the rest keep what
            // they had.
            UIHelper.logException(ctx, ex, UIHelper.MessageTypes.None);
        }
    }

    public void save(Context ctx){
        try {
            SharedPreferencesStorage settings = new SharedPreferencesStorage(ctx, USER_PREFS_NAME);
            settings.set("cameraAutoClosePreview", cameraAutoClosePreview);
            settings.set("deviceName", deviceName);
            settings.set("matricolaSearchMode", matricolaSearchMode);
            settings.set("pref_messagio_id", messaggioId);

            settings.set("volumeSetting.volumeMode", volumeSettings.volumeMode);
            settings.set("volumeSetting.letturaSound", volumeSettings.letturaSound);
            settings.set("volumeSetting.disconnectedBluetoothSound", volumeSettings.disconnectedBluetoothSound);

            settings.set("maddalenaRadio", maddalenaRadio);

        } catch (Exception ex) {
            UIHelper.logException(ctx, ex, UIHelper.MessageTypes.None);
        }
    }

}
