/*
 * Boots the app under Robolectric the way a launcher would and reports what ends up on screen. The
 * single test grants all requested permissions and starts the package's launch intent. It then
 * works through the activities each started one launches, oldest first, for at most ten passes,
 * and keeps the last one built as the screen on top. It prints that screen's visible views that
 * have an id or text, any showing dialog and the latest toast. Finally it lays the decor view out
 * at 720×1280 and writes a PNG. main runs the test through JUnitCore and exits with 0 on success
 * and 1 otherwise.
 */
package it.fenletec.gea5;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Starts the program as a device would: the application (TestGeaApplication does the device's
 * part first: keystore and Firebase init), the permissions the user allows, then the manifest's
 * MAIN/LAUNCHER activity and every activity it starts in turn. Prints the screen on top and saves
 * a screenshot. Robolectric is driven through JUnit, so main() hands this class to JUnitCore.
 * Run it with: mvn -q test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {

    /**
     * Each failure's stack trace goes to stderr before the exit code is set.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppRun.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        Shadows.shadowOf(app).grantPermissions(asked);

        Deque<Intent> toStart = new ArrayDeque<>();
        // getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER activity, which seeds
        // the queue.
        toStart.add(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity top = null;
        // the launcher activity, then whatever each one starts, in the order they were started
        for (int i = 0; !toStart.isEmpty() && i < 10; i++) {
            // Each pass takes the oldest pending intent. The ten-pass cap stops activities that
            // keep starting one another from looping without end.
            Intent intent = toStart.poll();
            // Implicit intents (those with no component) are only logged, because nothing here
            // resolves them to an activity class.
            if (intent.getComponent() == null) {
                System.out.println("Asked the system for: " + intent.getAction());
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, postCreate, resume and visible. Idling the main looper
            // afterwards lets posted work run, including any startActivity that work triggers.
            top = Robolectric.buildActivity(cls, intent).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("Started:     " + cls.getName());
            List<Intent> started = new ArrayList<>();
            // The shadow hands started intents back newest first, so inserting each one at index 0
            // restores start order before they are queued.
            for (Intent next; (next = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(0, next);
            }
            toStart.addAll(started);
        }

        // Prints the superclass of the application class Robolectric instantiated, one level above
        // the running class.
        System.out.println("Application: " + app.getClass().getSuperclass().getName());
        System.out.println("On top:      " + top.getClass().getName() + " \"" + top.getTitle() + "\"");
        View root = top.getWindow().getDecorView();
        dump(root, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            dump(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast:       \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }

        // Passing -Dscreenshot=path overrides the output file. The default path is relative to the
        // working directory.
        String out = System.getProperty("screenshot", "target/screenshot.png");
        // 720×1280 pixels is the configured 360×640 dp at xhdpi's density of 2. NATIVE graphics
        // mode makes draw() produce real pixels in the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot:  " + new File(out).getAbsolutePath());
    }

    /**
     * Recursive pre-order print. An invisible view is skipped together with its whole subtree. A
     * view is printed only if it has a resource id or is a TextView. Children are indented one
     * step further only below a view that has an id.
     */
    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String name = v.getClass().getSimpleName();
        // Only positive ids are looked up, so View.NO_ID (-1) counts as having no id.
        String id = v.getId() > 0 && v.getResources() != null ? " #" + entryName(v) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) System.out.println(indent + name + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
        }
    }

    /**
     * getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for ids not
     * defined in resources, such as generated ones. In that case the numeric id is shown instead.
     */
    private static String entryName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return String.valueOf(v.getId());
        }
    }
}
