package it.fenletec.gea5.activities.reading.camera;

/**
 * Camera screen started on API 22 and above. It has the same contract as {@link CameraActivity}
 * (same extras, same result: fileName, filePath and callerid), so it is that screen under the name
 * the callers use.
 */
public class Camera2Activity extends CameraActivity {
}
