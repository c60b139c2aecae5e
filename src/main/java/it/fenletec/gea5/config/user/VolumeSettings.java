package it.fenletec.gea5.config.user;

/**
 * Sound preferences, loaded and saved by UserSettings under the "volumeSetting." keys.
 * volumeMode 0 forces the maximum volume while the app beeps.
 */
public class VolumeSettings {
    public int volumeMode = 0;
    public boolean letturaSound = true;
    public boolean disconnectedBluetoothSound = true;

    public VolumeSettings() {
    }
}
