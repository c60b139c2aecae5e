package it.fenletec.gea5.common;

import android.hardware.Camera;
import android.util.Log;

/**
 * Access to the legacy camera API used by CameraActivity.
 */
public class CameraHelper {

    /**
     * Opens the first back-facing camera. Returns null when the camera is missing, in use by
     * another app or not permitted.
     */
    public static Camera getCameraInstance() {
        Camera camera = null;
        try {
            camera = Camera.open();
        } catch (Exception ex) {
            Log.e("CameraHelper", "Camera non disponibile: " + ex.getMessage());
        }
        return camera;
    }
}
