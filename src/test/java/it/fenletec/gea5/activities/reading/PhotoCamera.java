package it.fenletec.gea5.activities.reading;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import it.fenletec.gea5.activities.reading.camera.Camera2Activity;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;

/**
 * The device camera: Robolectric's camera shadow, whose shots are a 640x480 JPEG of noise (tests
 * that use it run with native graphics and @Config(shadows = PhotoCamera.class)).
 */
@Implements(Camera.class)
public class PhotoCamera extends ShadowCamera {

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) picture.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg.onPictureTaken(out.toByteArray(), null);
    }

    /**
     * The camera the caller started for a result, used as the operator does: shoot, focus times
     * out so the fallback captures, confirm; its result goes back to the caller.
     */
    static void shoot(Activity caller) {
        ShadowActivity.IntentForResult request = Shadows.shadowOf(caller).getNextStartedActivityForResult();
        ActivityController<Camera2Activity> controller = Robolectric.buildActivity(Camera2Activity.class, request.intent).setup();
        Camera2Activity camera = controller.get();
        click(camera, "Scatta");
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(camera, "Conferma");
        controller.pause().stop().destroy();
        Shadows.shadowOf(caller).receiveResult(request.intent, Shadows.shadowOf(camera).getResultCode(), Shadows.shadowOf(camera).getResultIntent());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Green text (the overlays) in rows y0..y1 of the image. */
    static boolean overlay(Bitmap image, int y0, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int c = image.getPixel(x, y);
                if (Color.green(c) > 180 && Color.red(c) < 90 && Color.blue(c) < 90) return true;
            }
        }
        return false;
    }

    /** Clicks the button showing the text. */
    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
