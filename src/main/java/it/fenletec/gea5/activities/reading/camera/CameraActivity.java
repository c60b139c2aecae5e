/*
 * Runs a portrait photo-capture screen on the legacy Camera API. onCreate opens the camera, reads
 * its zoom, flash and focus options, restores the saved mode indexes, applies the intent extras
 * that choose resolution, file name, folder and overlays, and then attaches a live preview. A
 * capture starts from the shutter button or from the spoken word "scatta", heard by a speech
 * recognizer that restarts itself after each result or error; autofocus runs first, and a 1.5
 * second handler timer captures anyway if focus does not succeed. The JPEG bytes are either saved
 * at once or shown for confirmation, then scaled, rotated to portrait, padded with text strips,
 * stamped with overlays, written to storage and returned to the caller as the activity result.
 */
package it.fenletec.gea5.activities.reading.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.CameraHelper;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.controls.CameraPreview;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own JPEG callback: capturePicture passes this activity to mCamera.takePicture, so
 * the compressed bytes arrive in onPictureTaken.
 */
public class CameraActivity extends BaseActivity implements Camera.PictureCallback {

    // region CONSTANTS
    private static final String TAG = "GEACAMERA_OLD";
    /**
     * Preferences store that holds only the two mode indexes, so the chosen focus and flash modes
     * survive between launches.
     */
    private static final String USER_PREFS_NAME = "userprefs_camera_crypt";
    /**
     * Zoom step per button press, in the camera's zoom index units; for example, 0 becomes 3 and
     * then 6.
     */
    private static final int ZOOM_INCREMENT = 3;
    public static final String FORMAT_JPG = ".jpg";
    public static final String FORMAT_EXTRA_READING = "extra_letture";
    public final String FORMAT_JPG_CAPS = ".JPG";
    /**
     * Padding in pixels between each overlay text and the edge of its black box.
     */
    public static final int TEXT_MARGIN = 5;

    /**
     * Result keys: the caller gets back its own id under the same "callerid" key it sent, plus the
     * saved file name and its external path.
     */
    public static final String RESULT_CALLER_ID = "callerid";
    public static final String RESULT_FILE_NAME = "fileName";
    public static final String RESULT_FILE_PATH = "filePath";

    /**
     * Intent extra keys read by loadActivityParams; PARAM_PHOTO_RES 1 selects 320x240, 2 selects
     * 1024x768 and any other value 640x480.
     */
    public static final String PARAM_CALLER_ID = "callerid";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_IS_PREVIEW_ONLY = "previewonly";
    public static final String PARAM_PHOTO_RES = "photores";
    public static final String PARAM_FILE_NAME = "filename";
    /**
     * The timestamp and GPS keys carry booleans; the custom and reading keys carry strings that
     * are drawn only when non-empty.
     */
    public static final String APPLY_TIMESTAMP_OVERLAY ="addtimestampoverlay";
    public static final String APPLY_GPS_OVERLAY ="addgpsoverlay";
    public static final String APPLY_CUSTOM_OVERLAY ="addcustomoverlay";
    public static final String APPLY_READING_OVERLAY ="addReadingOverlay";
    public static final String PARAM_FOLDER = "folder";
    // endregion

    // region PRIVATE PROPERTIES
    private CameraPreview mPreview;
    private ImageView mImageViewPreview;

    /**
     * True while a capture is pending, so that the next successful autofocus callback takes the
     * picture.
     */
    private boolean mIsTakingPhoto = false;
    private long mTakePhotoTimestamp = 0;
    private Handler mHandler;
    /**
     * Fallback capture posted by takePicture; it fires after 1.5 seconds unless a successful
     * autofocus removes it first, so a photo is taken even when focus never succeeds.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            capturePicture();
            mIsTakingPhoto = false;
        }
    };

    private Camera mCamera;
    private SpeechRecognizer mSpeechRecognizer;

    /**
     * JPEG bytes held while the confirm panel is shown; cancel clears them and confirm saves them.
     */
    private byte[] photoData;
    private boolean isCaptureScreenImage;

    private int callerId;
    private String title;
    private boolean paramPreviewOnly;
    private int paramPhotoResolution;
    private String fileName;
    private boolean applyTimeStampOverlay;
    private boolean applyGpsOverlay;
    private String applyCustomOverlay;
    private String applyReadingOverlay;
    /**
     * Kept as the default unless the intent carries PARAM_FOLDER.
     */
    private String folder = AppConsts.STORAGE_PHOTOS_DIR;
    /**
     * Target size used twice: to pick the camera picture size and to scale the decoded bitmap in
     * savePhoto.
     */
    private int desiredHeight;
    private int desiredWidth;

    /**
     * Each index points into its list, cycles with the buttons and is persisted by saveUserPrefs.
     */
    private ArrayList<String> availableFocusModes;
    private int currentFocusModeIdx;
    private ArrayList<String> availableFlashModes;
    private int currentFlashModeIdx;
    /**
     * Tracked here rather than read back from the camera, starting at 0 and kept within
     * 0..getMaxZoom().
     */
    private int currentZoom;
    // endregion

    // region CONSTRUCTOR
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_camera);

        mImageViewPreview = findViewById(R.id.camera_preview_imageview);
        // Main-thread handler that runs the delayed fallback capture; onDestroy clears it.
        mHandler = new Handler();

        // Create an instance of Camera
        mCamera = CameraHelper.getCameraInstance();

        // Order matters: checkCameraFeatures builds the mode lists that loadUserPrefs validates
        // against, and loadActivityParams sets the picture size after the rotation applied here.
        initCameraSettings();
        checkCameraFeatures();
        loadUserPrefs();
        loadActivityParams();

        // Create our Preview view and set it as the content of our activity.
        mPreview = new CameraPreview(this, mCamera);
        // The preview is attached only after all camera parameters above are set.
        FrameLayout preview = findViewById(R.id.cameraPreviewContainer);
        preview.addView(mPreview);

        // Shows the option and capture panels and hides the confirm panel, then applies the
        // restored modes so the buttons show their icons.
        isCaptureScreenImage = false;
        cameraConfirmPanelVisible(false);
        updateCurrentFocusMode();
        updateCurrentFlashMode();

        // Muted here and unmuted at the end of onDestroy.
        UtilityHelper.muteVolume(this, true);

        // Listening starts immediately and runs for the life of the screen, because the listener
        // restarts it after every result and error.
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        mSpeechRecognizer.setRecognitionListener(new SpeechListener());
        this.startListening();

        LogHelper.logActivityNavigation(CameraActivity.class);
    }

    /**
     * Builds a free-form recognition intent; once stopListening has nulled the recognizer, calls
     * from late listener callbacks do nothing.
     */
    private void startListening() {
        Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());

        if (mSpeechRecognizer == null)
            return;
        mSpeechRecognizer.startListening(recognizerIntent);
    }

    /**
     * Destroys and nulls the recognizer, which ends the restart loop because startListening checks
     * for null.
     */
    private void stopListening() {
        if(mSpeechRecognizer != null) {
            mSpeechRecognizer.stopListening();
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
        }
    }

    /**
     * Only errors and final results act; every other callback is empty.
     */
    private class SpeechListener implements RecognitionListener {
        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(int error) {
            // Restarting on every error keeps listening alive, for instance after a silence
            // timeout.
            startListening();
        }

        @Override
        public void onResults(Bundle results) {
            // Any candidate equal to "scatta", ignoring case, triggers a capture, but only while
            // the capture button itself is visible; capturePicture hides it and cancel shows it
            // again.
            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            for(String s: matches) {
                if(s.equalsIgnoreCase("scatta")) {
                    // avvia scatto!
                    if(findViewById(R.id.cameraBtnCapture).getVisibility() == View.VISIBLE) {
                        Log.d("LOG_PHOTO_READING", "SCATTO TRAMITE COMANDO VOCALE");
                         takePicture();
                    }
                }
            }

            // Restarts after each result, since a recognition session ends once it delivers
            // results.
            startListening();
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
    // endregion

    // region GENERAL ACTIVITY METHODS
    private void initCameraSettings() {
        try {
            // Display orientation rotates only the on-screen preview; setRotation asks the camera
            // to rotate the JPEG or tag its EXIF orientation, which is why the confirm preview
            // reads EXIF and savePhoto rotates landscape bitmaps itself.
            mCamera.setDisplayOrientation(90);
            Camera.Parameters p = mCamera.getParameters();
            p.setRotation(90);
            mCamera.setParameters(p);
        }
        catch(Exception ex) {
            // Failures here are logged without showing anything to the user.
            logException(ex, UIHelper.MessageTypes.None);
        }
    }

    private void loadActivityParams() {
        try {
            // Defaults are reset first; with no extras at all, the other fields keep their field
            // initializers and folder keeps its default.
            title = null;
            paramPreviewOnly = false;
            paramPhotoResolution = 0;

            // check if passed parameters
            if (getIntent().getExtras() != null) {
                // Missing int extras read as 0 and missing strings as null, so an absent
                // PARAM_FILE_NAME leads savePhoto to generate a name.
                callerId = getIntent().getExtras().getInt(PARAM_CALLER_ID);
                title = getIntent().getExtras().getString(PARAM_TITLE);
                paramPreviewOnly = getIntent().getExtras().getBoolean(PARAM_IS_PREVIEW_ONLY, false);
                paramPhotoResolution = getIntent().getExtras().getInt(PARAM_PHOTO_RES, 0);
                fileName = getIntent().getExtras().getString(PARAM_FILE_NAME);
                applyTimeStampOverlay = getIntent().getExtras().getBoolean(APPLY_TIMESTAMP_OVERLAY);
                applyGpsOverlay = getIntent().getExtras().getBoolean(APPLY_GPS_OVERLAY);
                applyCustomOverlay = getIntent().getExtras().getString(APPLY_CUSTOM_OVERLAY);
                applyReadingOverlay = getIntent().getExtras().getString(APPLY_READING_OVERLAY);
                folder = getIntent().getExtras().getString(PARAM_FOLDER, folder);
            }

            if (title != null && title.length() > 0)
                ((TextView) findViewById(R.id.cameraLabelTile)).setText(title);

            // Quality
            Camera.Parameters p = mCamera.getParameters();
            List<Camera.Size> sizes = p.getSupportedPictureSizes();

            // Resolution codes map to sizes: 1 to 320x240, 2 to 1024x768, anything else to
            // 640x480.
            desiredWidth = 640;
            desiredHeight = 480;

            if (paramPhotoResolution == 1) {
                desiredWidth = 320;
                desiredHeight = 240;
            } else if (paramPhotoResolution == 2) {
                desiredWidth = 1024;
                desiredHeight = 768;
            }

            // search selected size in supported sizes
            boolean isDesiredSizeFound = false;

            // An exact width and height match is preferred.
            for (Camera.Size size : sizes) {

                if (size.width == desiredWidth && size.height == desiredHeight) {
                    p.setPictureSize(size.width, size.height);
                    isDesiredSizeFound = true;
                    break;
                }
            }

            if (!isDesiredSizeFound) {
                // Fallback: the first size at least as wide with the same aspect ratio, compared
                // as floats; for a 640x480 target, 1600x1200 matches because both divide to the
                // same float for 4:3. If nothing matches, the camera keeps its current size.
                float desiredRatio = (float) desiredWidth / (float) desiredHeight;

                for (Camera.Size size : sizes) {
                    if (size.height != 0 && size.width >= desiredWidth) {
                        float ratio = (float) size.width / (float) size.height;
                        if (ratio == desiredRatio) {
                            p.setPictureSize(size.width, size.height);
                            break;
                        }
                    }
                }
            }

            // Applied even when no size was chosen; savePhoto still scales to desiredWidth
            // afterwards.
            mCamera.setParameters(p);
        }
        catch(Exception ex) {
            // A failure here is shown to the user as an alert.
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    private void loadUserPrefs() {
        try {
            SharedPreferencesStorage settings = new SharedPreferencesStorage(this, USER_PREFS_NAME);

            // Only validated when the list has modes; a stored index that no longer fits, such as
            // 3 when only 2 modes exist, falls back to 0.
            if (availableFocusModes.size() > 0) {
                currentFocusModeIdx = settings.get("currentFocusModeIdx", 0);
                if (currentFocusModeIdx < 0 || currentFocusModeIdx >= availableFocusModes.size()) {
                    currentFocusModeIdx = 0;
                }
            }

            if (availableFlashModes.size() > 0) {
                currentFlashModeIdx = settings.get("currentFlashModeIdx", 0);
                if (currentFlashModeIdx < 0 || currentFlashModeIdx >= availableFlashModes.size()) {
                    currentFlashModeIdx = 0;
                }
            }
        }
        catch(Exception ex) {
            logException(ex);
        }
    }

    /**
     * Called from onStop so the last chosen indexes are stored whenever the screen leaves view.
     */
    private void saveUserPrefs() {
        try {
            SharedPreferencesStorage settings = new SharedPreferencesStorage(this, USER_PREFS_NAME);
            settings.set("currentFocusModeIdx", currentFocusModeIdx);
            settings.set("currentFlashModeIdx", currentFlashModeIdx);
        }
        catch(Exception ex) {
            logException(ex);
        }
    }

    private void startPreviewCamera() {
        try {
            // Errors are swallowed, so a failed restart leaves the preview frozen without a
            // message.
            if (mCamera != null)
                mCamera.startPreview();
        }
        catch(Exception ignored) {
        }
    }

    @Override
    protected void onPause() {
        // The preview stops before the base pause and restarts after the base resume, so the
        // camera only streams while the screen is active.
        stopPreviewCamera();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startPreviewCamera();
    }

    @Override
    protected void onStop() {
        saveUserPrefs();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Pending fallback captures are removed before the camera is released, so the timer
            // cannot call takePicture on a released camera.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
            stopListening();
            // Stops the preview before release; any exception is only logged.
            stopPreviewCamera();
            mCamera.release();
        }
        catch(Exception ex) {
            Log.e("GEA5", "Error releasing camera." , ex);
        }

        // Outside the try so the volume is restored even when releasing the camera fails.
        UtilityHelper.muteVolume(this, false);
    }

    private void stopPreviewCamera() {
        try {
            if (mCamera != null)
                mCamera.stopPreview();
        }
        catch(Exception ignored) {
        }
    }

    private void checkCameraFeatures() {
        try {
            Camera.Parameters p = mCamera.getParameters();

            // zoom
            if (!p.isZoomSupported()) {
                // Both zoom buttons are hidden together when zoom is unsupported.
                findViewById(R.id.cameraBtnZoomIn).setVisibility(View.GONE);
                findViewById(R.id.cameraBtnZoomOut).setVisibility(View.GONE);
            }

            // flash modes
            availableFlashModes = new ArrayList<>();
            if (p.getSupportedFlashModes() != null) {
                if (p.getSupportedFlashModes().contains("auto")) {
                    availableFlashModes.add("auto");
                }

                if (p.getSupportedFlashModes().contains("on")) {
                    availableFlashModes.add("on");
                }

                if (p.getSupportedFlashModes().contains("torch")) {
                    availableFlashModes.add("torch");
                }

                if (p.getSupportedFlashModes().contains("off")) {
                    availableFlashModes.add("off");
                }
            }
            // No usable flash mode hides the flash button, and the update methods then skip it
            // because the index check fails.
            if (availableFlashModes.size() == 0) {
                findViewById(R.id.cameraBtnFlash).setVisibility(View.GONE);
            }

            // autofocus
            availableFocusModes = new ArrayList<>();
            if (p.getSupportedFocusModes() != null) {
                // Continuous-picture focus is preferred, and auto is added only when it is absent,
                // so the list never holds both.
                if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    availableFocusModes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    availableFocusModes.add(Camera.Parameters.FOCUS_MODE_AUTO);
                }

                if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    availableFocusModes.add(Camera.Parameters.FOCUS_MODE_MACRO);
                }

                if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                    availableFocusModes.add(Camera.Parameters.FOCUS_MODE_FIXED);
                }
            }
            if (availableFocusModes.size() == 0) {
                findViewById(R.id.cameraBtnAutoFocus).setVisibility(View.GONE);
            }
        }
        catch(Exception ex) {
            logException(ex);
        }
    }
    // endregion

    // region BUTTONS EVENT HANDLERS
    public void cameraBtnZoomInOnClick(View v) {
        try {
            Camera.Parameters p = mCamera.getParameters();

            // Example with max zoom 10: 9 becomes 12 and is clamped to 10; at 10 the press does
            // nothing.
            if (currentZoom < p.getMaxZoom()) {
                currentZoom += ZOOM_INCREMENT;
                if (currentZoom > p.getMaxZoom()) {
                    currentZoom = p.getMaxZoom();
                }

                p.setZoom(currentZoom);
                mCamera.setParameters(p);
            }
        }
        catch(Exception ex) {
            logException(ex, UIHelper.MessageTypes.Toast);
        }
    }

    public void cameraBtnZoomOutOnClick(View v) {
        try {
            Camera.Parameters p = mCamera.getParameters();

            // Example: 2 becomes -1 and is clamped to 0; at 0 the press does nothing.
            if (currentZoom > 0) {
                currentZoom -= ZOOM_INCREMENT;
                if (currentZoom < 0) {
                    currentZoom = 0;
                }

                p.setZoom(currentZoom);
                mCamera.setParameters(p);
            }
        }
        catch(Exception ex) {
            logException(ex, UIHelper.MessageTypes.Toast);
        }
    }

    public void cameraBtnFocusClick(View v) {
        try {

            if (availableFocusModes.size() > 0) {
                // Advances and wraps: with 3 modes the index goes 0, 1, 2, 0.
                currentFocusModeIdx++;
                if (currentFocusModeIdx >= availableFocusModes.size()) {
                    currentFocusModeIdx = 0;
                }

                updateCurrentFocusMode();
            }
        }
        catch(Exception ex) {
            logException(ex, UIHelper.MessageTypes.Toast);
        }
    }

    public void cameraBtnFlashClick(View v) {
        try {

            if (availableFlashModes.size() > 0) {
                // Same wrapping cycle as focus, over the flash list order built in
                // checkCameraFeatures.
                currentFlashModeIdx++;
                if (currentFlashModeIdx >= availableFlashModes.size()) {
                    currentFlashModeIdx = 0;
                }

                updateCurrentFlashMode();
            }
        }
        catch(Exception ex) {
            logException(ex, UIHelper.MessageTypes.Toast);
        }
    }

    private void updateCurrentFocusMode() {
        try {
            // The bounds check makes this a no-op when the list is empty; modes not matched below
            // keep the autofocus-off icon.
            if (currentFocusModeIdx < availableFocusModes.size()) {
                Camera.Parameters p = mCamera.getParameters();
                String focusMode = availableFocusModes.get(currentFocusModeIdx);
                p.setFocusMode(focusMode);
                mCamera.setParameters(p);
                Log.d("LOG_PHOTO_READING", "updateCurrentFocusMode " + focusMode);

                ImageButton btn = findViewById(R.id.cameraBtnAutoFocus);
                int imageId = R.drawable.btn_autofocus_off;
                if (Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode)) {
                    imageId = R.drawable.btn_autofocus_macro;
                } else if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusMode)) {
                    imageId = R.drawable.btn_autofocus_continuous_mode;
                } else if (Camera.Parameters.FOCUS_MODE_FIXED.equals(focusMode)) {
                    imageId = R.drawable.btn_autofocus_fixed_mode;
                } else if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)) {
                    imageId = R.drawable.btn_autofocus_on;
                }

                btn.setImageResource(imageId);
            }
        }
        catch(Exception ex) {
            logException(ex, UIHelper.MessageTypes.Toast);
        }
    }

    private void updateCurrentFlashMode() {
        try {
            if (currentFlashModeIdx < availableFlashModes.size()) {
                Camera.Parameters p = mCamera.getParameters();
                String flashMode = availableFlashModes.get(currentFlashModeIdx);
                p.setFlashMode(flashMode);
                mCamera.setParameters(p);
                Log.d("LOG_PHOTO_READING", "updateCurrentFlashMode " + flashMode);

                ImageButton btn = findViewById(R.id.cameraBtnFlash);
                // The auto icon is the default for any mode not matched below.
                int imageId = R.drawable.btn_flash_auto;
                if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
                    imageId = R.drawable.btn_flash_off;
                } else if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
                    imageId = R.drawable.btn_flash_on;
                } else if (Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
                    imageId = R.drawable.btn_flash_torch;
                }

                btn.setImageResource(imageId);
            }
        }
        catch(Exception ex) {
            logException(ex, UIHelper.MessageTypes.Toast);
        }
    }

    public void cameraBtnCaptureClick(View v) {
        try {
            Log.d("LOG_PHOTO_READING", "CLICK SUL BOTTONE SCATTO");
            // Exceptions from starting the capture are shown as an alert.
            takePicture();
        }
        catch(Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    private void takePicture() {
        // Starts a capture race: the fallback timer and autofocus both run, and whichever succeeds
        // first captures, since the focus callback removes the timer. Both panels are hidden until
        // cancel or the confirm panel changes them.
        mIsTakingPhoto = true;
        mHandler.postDelayed(mRunnable, 1500);
        mCamera.autoFocus(myAutoFocusCallback);
        findViewById(R.id.cameraCapturePanel).setVisibility(View.GONE);
        findViewById(R.id.cameraOptionPanel).setVisibility(View.GONE);
    }

    public void cameraBtnCancelClick(View v) {
        try {
            // start preview
            photoData = null;
            cameraConfirmPanelVisible(false);
            findViewById(R.id.cameraBtnCapture).setVisibility(View.VISIBLE);
            updateCurrentFocusMode();
            updateCurrentFlashMode();
            mCamera.startPreview();

            // ripristino flash
            int chosenFlashModeIdx = currentFlashModeIdx;
            currentFlashModeIdx = 0;
            cameraBtnFlashClick(null);
            cameraBtnFlashClick(null);
            currentFlashModeIdx = chosenFlashModeIdx;
            updateCurrentFlashMode();
        }
        catch(Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    public void cameraBtnConfirmClick(View v) {
        // Saves the held bytes, then closes the screen whatever the save result; savePhoto shows a
        // message when the bytes are empty.
        savePhoto(photoData);

        findViewById(R.id.cameraBtnCapture).setVisibility(View.VISIBLE);
        finish();
    }

    public void capturePicture() {
        try {
            // The capture button is hidden so a voice command cannot start another capture until
            // cancel shows it again.
            mTakePhotoTimestamp = 0;

            // get an image from the camera
            Log.d("LOG_PHOTO_READING", "capturePicture " );
            findViewById(R.id.cameraBtnCapture).setVisibility(View.GONE);
            // Only the JPEG callback is passed, so onPictureTaken receives compressed bytes.
            mCamera.takePicture(null, null, this);
            isCaptureScreenImage = true;
        }
        catch(Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }
    // endregion

    // region IMAGE HANDLING
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // With auto-close on, the photo is saved and the screen closes without confirmation;
        // otherwise the bytes wait for confirm or cancel.
        if(AppContext.UserSettings.cameraAutoClosePreview) {
            savePhoto(data);
            finish();
        }
        else {
            photoData = data;
            cameraConfirmPanelVisible(true);
        }
    }

    /***
     * Save photo to storage
     * @param data
     */
    private void savePhoto(byte[] data) {
        try {
            Log.d("LOG_PHOTO_READING", "TOTAL MEMORY = " + Runtime.getRuntime().totalMemory() + " FREE MEMORY= " + Runtime.getRuntime().freeMemory());
            Log.d("LOG_PHOTO_READING", "DATA IS " + data);

            // Empty or null bytes show a retake message and nothing is saved or set as a result.
            if(data == null || data.length == 0) {
                UIHelper.showMessage(this, "ATTENZIONE", "La foto va rifatta, non verrà salvata");
                return;
            }

            // Save photo...
            if (!paramPreviewOnly) {

                // data e ora per il nome del file
                String timeStamp = new SimpleDateFormat("_yyyyMMdd_HHmmss").format(new Date());

                // se è stato indicato un nome, utilizzo quello, altrimenti ne genera uno con data e ora
                if (fileName == null || fileName.length() == 0) {
                    // Generated names follow IMG_yyyyMMdd_HHmmss.jpg.
                    fileName = "IMG" + timeStamp + FORMAT_JPG;
                } else {
                    // aggiungo data e ora al nome del file
                    if (title != null && title.contains(FORMAT_EXTRA_READING)) {
                        // The part before the lowercase ".jpg" gets the timestamp: "meter.jpg"
                        // becomes "meter_yyyyMMdd_HHmmss_1.JPG" for extra readings and
                        // "meter_yyyyMMdd_HHmmss.jpg" otherwise. A name without lowercase ".jpg"
                        // makes indexOf return -1, so substring throws and the catch below shows
                        // an alert.
                        fileName = fileName.substring(0, fileName.indexOf(FORMAT_JPG)) + timeStamp + "_1" + FORMAT_JPG_CAPS;
                    } else {
                        fileName = fileName.substring(0, fileName.indexOf(FORMAT_JPG)) + timeStamp + FORMAT_JPG;
                    }
                }

                Log.d("LOG_PHOTO_READING", "fileName photo = " + fileName);

                // Create photo
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A mutable decode allows drawing on the bitmap directly.
                options.inMutable = true;
                options.inPurgeable = true;
                Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                Log.d("LOG_PHOTO_READING", "width = " + image.getWidth() + " height= " + image.getHeight());
                // SCALE PHOTO
                if (image.getWidth() != desiredWidth) {

                    // Scales to the target width and keeps the aspect ratio: a 1024x768 frame with
                    // desiredWidth 640 gives ratio 1.333 and height 480.
                    float ratio = (float) image.getWidth() / (float) image.getHeight();
                    float scaleHeight = desiredWidth / ratio;
                    image = Bitmap.createScaledBitmap(image, desiredWidth, (int) scaleHeight, false);
                }

                // Landscape bitmaps are turned to portrait, so 640x480 becomes 480x640.
                if (image.getWidth() > image.getHeight()) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    Log.d("LOG_PHOTO_READING", "ROTATION PHOTOD");
                    image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                }

                // Adds the bottom strip first and then the top strip. Each call returns a new
                // mutable ARGB bitmap even for zero rows, which the overlay canvases below need.
                image = drawBackgroundTextDown(image, rowsToDrawDown());
                image = drawBackgroundTextUp(image, rowsToDrawUp());

                if(applyTimeStampOverlay) {
                    String dataString = JavaHelper.getCurrentDateTimeString();
                    // With a reading text the line is the text, a space and the date; without one
                    // it starts with a single space.
                    dataString =  ((applyReadingOverlay != null && !applyReadingOverlay.isEmpty()) ? applyReadingOverlay : "") + " " + dataString;
                    writeTimeStampToImage(image, dataString);
                }
                else if(applyReadingOverlay != null && !applyReadingOverlay.isEmpty())
                    writeTimeStampToImage(image, applyReadingOverlay);

                if(applyGpsOverlay) {
                    String positionLine = JavaHelper.getCurrentPositionString();
                    writeGpsToImage(image, positionLine);
                }

                if(!JavaHelper.isNullOrEmpty(applyCustomOverlay)) {
                    writeCustomTextToImage(image, applyCustomOverlay);
                }

                // Re-encodes the stamped bitmap as JPEG at quality 75.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                Log.d("LOG_PHOTO_READING", "STREAM COMPRESSED");
                Log.d("LOG_PHOTO_READING", "PHOTO Image= " + Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));

                // The same bytes are written to both storages, and the external path is the one
                // returned to the caller.
                String filePathExternal = AppContext.StorageEngine.writeExternalFile(this, folder, fileName, stream.toByteArray());
                String filePath = AppContext.StorageEngine.writeInternalFile(this, folder, fileName, stream.toByteArray());

                Log.d("LOG_PHOTO_READING", "PHOTO FILEPATH= " + filePath);
                Log.d("LOG_PHOTO_READING", "PHOTO EXTERNAL FILEPATH= " + filePathExternal);
                // fornisco come risultato callerid, nome e percorso della foto
                Intent returnIntent = new Intent();
                // The caller gets back the final stamped file name, not the one it passed.
                returnIntent.putExtra(RESULT_FILE_NAME, fileName);
                returnIntent.putExtra(RESULT_FILE_PATH, filePathExternal);
                returnIntent.putExtra(RESULT_CALLER_ID, callerId);
                setResult(RESULT_OK, returnIntent);

                // close stream
                stream.close();
            }
            else {
                // Preview-only mode saves nothing and returns RESULT_OK with no extras.
                photoData = null;
                setResult(RESULT_OK);
            }

        } catch (Exception ex) {
            // Any failure while decoding, drawing or writing is shown as an alert, and no result
            // intent is set.
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    // region PREVIEW MODE
    private void cameraConfirmPanelVisible(boolean visible) {
        // Only the four plain EXIF rotations are mapped to degrees; normal, undefined and mirrored
        // values leave 0. Only the displayed copy is rotated, and photoData stays unchanged.
        if (visible && photoData != null) {
            int deg = 0;

            try {
                ExifInterface exif = new ExifInterface(new ByteArrayInputStream(photoData));
                int rot = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (rot) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        deg = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        deg = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        deg = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        deg = 270;
                        break;
                    default:
                        break;
                }
            }
            catch(IOException iex) {
                logException(iex);
            }

            Matrix m = new Matrix();
            m.postRotate(deg);
            Bitmap bmp = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
            mImageViewPreview.setImageBitmap(Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true));
        }
        else {
            // Hiding clears the image so the preview view holds no decoded bitmap.
            mImageViewPreview.setImageDrawable(null);
        }

        // The confirm panel and the option and capture panels are always opposite each other.
        mImageViewPreview.setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.cameraConfirmPanel).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.cameraOptionPanel).setVisibility(visible ? View.GONE : View.VISIBLE);
        findViewById(R.id.cameraCapturePanel).setVisibility(visible ? View.GONE : View.VISIBLE);
    }
    // endregion

    // region OVERLAY AND IMAGE CONSTRUCT
    private Paint initPaint() {
        // Black doubles as the box colour behind the green text; text size follows the resolution
        // code: 12 for 320 wide, 28 for 1024 and 20 for 640.
        Paint mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        if (paramPhotoResolution == 1) {
            mPaint.setTextSize(12);
        } else if (paramPhotoResolution == 2) {
            mPaint.setTextSize(28);
        } else {
            mPaint.setTextSize(20);
        }

        return mPaint;
    }

    private Bitmap drawBackgroundTextDown(Bitmap bitmap, int rows) {
        Bitmap newBitmap;
        Paint mPaint;

        mPaint = initPaint();
        mPaint.setColor(0xFFFF00FF);
        // One row is the text size plus the font's bottom descent plus 10; at size 20 a row is 30
        // pixels plus the descent, times the number of rows.
        int rectHeightOffset = (int) (mPaint.getFontMetrics().bottom + mPaint.getTextSize() + 10);
        int rectSize = rectHeightOffset * rows;

        newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + rectSize, Bitmap.Config.ARGB_8888);
        Canvas newCanvas = new Canvas(newBitmap);
        // The photo is copied at the top, which leaves the added rows as a blank strip at the
        // bottom.
        newCanvas.drawBitmap(bitmap, 0, 0, null);

        return newBitmap;
    }

    private Bitmap drawBackgroundTextUp(Bitmap bitmap, int rows) {
        Bitmap newBitmap;
        Paint mPaint;

        mPaint = initPaint();
        mPaint.setColor(0xFFFF00FF);
        int rectHeightOffset = (int) (mPaint.getFontMetrics().bottom + mPaint.getTextSize() + 10);
        int rectSize = rectHeightOffset * rows;

        newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + rectSize, Bitmap.Config.ARGB_8888);
        Canvas newCanvas = new Canvas(newBitmap);
        // The photo is copied at offset rectSize, which leaves the added rows as a blank strip at
        // the top.
        newCanvas.drawBitmap(bitmap, 0, rectSize, null);

        return newBitmap;
    }

    /**
     * Two top rows for GPS, one for the timestamp or reading text alone, and none otherwise.
     */
    private int rowsToDrawUp() {
        int rows = 0;

        if(applyGpsOverlay)
            rows = 2;
        else if(applyTimeStampOverlay || (applyReadingOverlay != null && !applyReadingOverlay.isEmpty()))
            rows = 1;

        return rows;
    }

    /**
     * One bottom row is added only when a custom text exists, matching writeCustomTextToImage.
     */
    private int rowsToDrawDown() {
        int rows = 0;

        if(!JavaHelper.isNullOrEmpty(applyCustomOverlay))
            rows++;

        return rows;
    }

    private void writeCustomTextToImage(Bitmap picture, String customText) {
        android.graphics.Canvas c = new Canvas(picture);
        Paint paint = initPaint();
        // Right-aligned with its baseline at the bottom edge minus the margin, so it falls in the
        // strip added by drawBackgroundTextDown; the black box spans from the font top to the
        // bottom descent.
        float x = c.getWidth() - paint.measureText(customText);
        float y = c.getHeight();

        float left = x - TEXT_MARGIN;
        float top = y + paint.getFontMetrics().top - TEXT_MARGIN;
        float right = x + paint.measureText(customText) + TEXT_MARGIN;
        float bottom = y + paint.getFontMetrics().bottom + TEXT_MARGIN;
        c.drawRect(left, top, right, bottom, paint);
        paint.setColor(Color.GREEN);
        c.drawText(customText, x, y - TEXT_MARGIN, paint);
    }

    private void writeTimeStampToImage(Bitmap picture, String dataString) {
        Canvas c = new Canvas(picture);
        Paint paint = initPaint();
        // Right-aligned in the top strip; at text size 20 the baseline sits at 25 and the box
        // starts at the font top plus 15.
        float x = c.getWidth() - paint.measureText(dataString);
        float y = 0;
        float left = x - TEXT_MARGIN;
        float top = y + paint.getFontMetrics().top + paint.getTextSize() - TEXT_MARGIN;
        float right = x + paint.measureText(dataString) + TEXT_MARGIN;
        float bottom = y + paint.getFontMetrics().bottom + paint.getTextSize() + TEXT_MARGIN;
        c.drawRect(left, top, right, bottom, paint);
        paint.setColor(Color.GREEN);
        c.drawText(dataString, x, y + paint.getTextSize() + TEXT_MARGIN, paint);
    }

    private void writeGpsToImage(Bitmap picture, String positionLine) {
        Canvas c = new Canvas(picture);
        Paint paint = initPaint();
        // Left-aligned in the second top row, below the timestamp row.
        float x = 0;
        // Offset by one row height, the same formula the strip methods use.
        float y = (int) (paint.getFontMetrics().bottom + paint.getTextSize() + 10);

        /* effettuo il fill del rettangolo che contiene la stringa */
        float left = x - TEXT_MARGIN;
        float top = y + paint.getFontMetrics().top + paint.getTextSize() - TEXT_MARGIN;
        float right = x + paint.measureText(positionLine) + TEXT_MARGIN;
        float bottom = y + paint.getFontMetrics().bottom + paint.getTextSize() + TEXT_MARGIN;
        c.drawRect(left, top, right, bottom, paint);

        paint.setColor(Color.GREEN);

        c.drawText(positionLine, x, y + paint.getTextSize() + TEXT_MARGIN, paint);
        // Resets the local paint after drawing; it is not reused.
        paint.reset();
    }
    // endregion

    // region FOCUS
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        try {
            // Only a finger-down acts and returns true; every other action returns false.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                float x = event.getX();
                float y = event.getY();
                float focusRectSize = 100;
                // A 200-pixel square centered on the touch point, in preview view coordinates.
                Rect touchRect = new Rect(
                        (int) (x - focusRectSize),
                        (int) (y - focusRectSize),
                        (int) (x + focusRectSize),
                        (int) (y + focusRectSize));

                // map the touch area to the camera's -1000..1000 coordinate space
                final Rect targetFocusRect = new Rect(
                        clampFocusCoord(touchRect.left * 2000 / mPreview.getWidth() - 1000),
                        clampFocusCoord(touchRect.top * 2000 / mPreview.getHeight() - 1000),
                        clampFocusCoord(touchRect.right * 2000 / mPreview.getWidth() - 1000),
                        clampFocusCoord(touchRect.bottom * 2000 / mPreview.getHeight() - 1000));

                // Integer mapping to -1000..1000: with a preview 1000 wide and a touch at x=150,
                // left 50 maps to -900 and right 250 maps to -500; a touch at x=20 gives left -80,
                // which maps to -1160 and is clamped to -1000.
                doTouchFocus(targetFocusRect);
                return true;
            }
        } catch (Exception ex) {
            Log.e("GEA5", "Error on touch event." , ex);
        }

        return handled;
    }

    private int clampFocusCoord(int value) {
        // The camera accepts area coordinates only within -1000..1000.
        return Math.max(-1000, Math.min(1000, value));
    }

    public void doTouchFocus(final Rect tfocusRect) {
        try {
            final List<Camera.Area> focusList = new ArrayList<>();
            // A single area with the maximum weight 1000 drives both focus and metering.
            Camera.Area focusArea = new Camera.Area(tfocusRect, 1000);
            focusList.add(focusArea);

            Camera.Parameters param = mCamera.getParameters();
            param.setFocusAreas(focusList);
            param.setMeteringAreas(focusList);
            mCamera.setParameters(param);

            // The flag makes a successful touch focus also capture a photo. No fallback timer is
            // posted here, so a failed touch focus captures nothing.
            mIsTakingPhoto = true;
            mCamera.autoFocus(myAutoFocusCallback);
        }
        catch(Exception ex) {
            logException(ex);
        }
    }

    private Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Only a successful focus acts; on failure the fallback timer from takePicture still
            // fires.
            if (success) {
                try {
                    Log.d("LOG_PHOTO_READING", "myAutoFocusCallback " + success);
                    // Removing the timer before capturing keeps a single capture per press.
                    mHandler.removeCallbacks(mRunnable);

                    if(mIsTakingPhoto)
                        capturePicture();

                    // Cleared after each successful focus so later focus events do not capture.
                    mIsTakingPhoto = false;
                } catch (Exception ex) {
                    Log.d("LOG_PHOTO_READING", "myAutoFocusCallback " + ex);
                    ex.printStackTrace();
                    Log.e("GEA5", "Error on focus callback." , ex);
                }
            }
        }
    };
    // endregion
}
