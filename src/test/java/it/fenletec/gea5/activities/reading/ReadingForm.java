package it.fenletec.gea5.activities.reading;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.fenletec.gea5.Office;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.main.MainMenuActivity;
import it.fenletec.gea5.activities.reading.content.ReadingActContentFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentLetturaFragment;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.Messaggio;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Steps shared by the reading-form tests: the sample data downloaded from the office server
 * stand-in by the main menu's sync, and the form opened as the hub's list opens it.
 */
final class ReadingForm {
    private static ActivityController<ReadingActivity> shown;

    private ReadingForm() {
    }

    /** Starts the office stand-in and runs the main menu's "send all" sync. */
    static Office seed() throws Exception {
        Office office = Office.start();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Office.syncAll(menu);
        // the reader has read the office's message, which every screen would show first
        for (Messaggio m : new Select().from(Messaggio.class).<Messaggio>execute()) {
            m.flag_letto = true;
            m.save();
        }
        return office;
    }

    /** A tap on the reading in the hub's linear list (LinearReadingFragment.openLetture). */
    static ReadingActivity open(int letturaId) {
        AppContext.Filters.limitCount = 20;
        AppContext.Filters.limitOffset = 0;
        List<Lettura> letture = ReadingsDAO.getLinearListReading();
        int pos = 0;
        while (letture.get(pos).lettura_id != letturaId) pos++;
        ReadingContext.letture = letture;
        AppContext.Filters.lettura_id = letturaId;
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReadingActivity.class);
        i.putExtra("POSITION_LIST", pos);
        i.putExtra("MODE_NAVIGATION", true);
        ReadingContext.currentContentFragment = null;
        close();
        shown = Robolectric.buildActivity(ReadingActivity.class, i).setup();
        idle();
        return shown.get();
    }

    /** Leaves the form opened last. */
    static void close() {
        if (shown != null) shown.pause().stop().destroy();
        shown = null;
        idle();
    }

    /** Leaves the form opened last for a screen it started, runs that screen, and returns as Android does. */
    static void away(Runnable screen) {
        shown.pause().stop();
        screen.run();
        shown.restart().resume();
        idle();
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The n-th section of the given kind on the page shown. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T section(Class<T> kind, int n) {
        for (Fragment f : ReadingContext.currentContentFragment.getChildFragmentManager().getFragments()) {
            if (kind.isInstance(f) && n-- == 0) return (T) f;
        }
        throw new AssertionError("no " + kind.getSimpleName());
    }

    /** Fills what the sample configuration asks: the meter value and the required "Sigillo integro". */
    static void fill(String value) {
        ((EditText) section(ReadingContentLetturaFragment.class, 0).getView().findViewById(R.id.contentReadValue)).setText(value);
        section(ReadingActContentFragment.class, 1).getView().findViewById(R.id.contentReadingActChoiceA).performClick();
    }

    static Appalto appalto() {
        return CommonsDAO.getAppaltoById(12);
    }

    static void save(ReadingActivity activity) {
        activity.findViewById(R.id.readingContentBtnSave).performClick();
        idle();
    }

    /** Message of the dialog on top, or null. */
    static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Types into the text field of the dialog on top and confirms. */
    static void enter(String text) {
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** The first view of the given kind in the tree. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> kind) {
        if (kind.isInstance(v)) return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), kind);
            if (found != null) return found;
        }
        return null;
    }

    /** Returns from the camera as Camera2Activity does: a photo file and its name, path and slot. */
    static void takePhoto(Activity activity, int slot) throws Exception {
        Intent camera = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = new File(activity.getFilesDir(), camera.getStringExtra("filename"));
        Files.write(photo.toPath(), new byte[6000]);
        Shadows.shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent()
                .putExtra("fileName", photo.getName()).putExtra("filePath", photo.getPath()).putExtra("callerid", slot));
        idle();
    }

    static Lettura stored(int letturaId) {
        return ReadingsDAO.getLetturaById(letturaId);
    }
}
