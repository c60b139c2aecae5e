package android.device;

/**
 * Stand-in for the Unitech scanner's platform class (not served by any registry). The scanner is
 * a device: its calls do nothing here, and a read reaches the app as the device's broadcast
 * (action android.intent.ACTION_DECODE_DATA, extras "barcode" and "length").
 */
public class ScanManager {

    public void openScanner() {
    }

    public void closeScanner() {
    }

    public void startDecode() {
    }

    public void stopDecode() {
    }

    public void switchOutputMode(int mode) {
    }

    /** No parameter is configured on this device: each asked value is null. */
    public String[] getParameterString(int[] ids) {
        return new String[ids.length];
    }
}
