package it.fenletec.gea5.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;

import it.fenletec.gea5.Office;
import it.fenletec.gea5.activities.main.MainMenuActivity;

import java.time.LocalDate;
import java.util.function.BooleanSupplier;

/**
 * Test data: the office server stand-in on the sample data, the main menu open and its sync
 * ("send all") run once, so the terminal holds what the office sent. Also what a reader does in
 * the app's dialogs (typing the day's password) and waiting for the server's answers.
 */
public final class Synced {
    public final Office office;
    public final MainMenuActivity menu;

    private Synced(Office office, MainMenuActivity menu) {
        this.office = office;
        this.menu = menu;
    }

    public static Synced start() throws Exception {
        Office office = Office.start();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Office.syncAll(menu);
        return new Synced(office, menu);
    }

    /** What the office holds of a collection, spaces left out. */
    public String stored(String collection) {
        try {
            return office.stored(collection).replaceAll("\\s", "");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The day's security password, as the office gives it to the reader. */
    public static String dailyPassword() {
        LocalDate today = LocalDate.now();
        String year = String.valueOf(today.getYear());
        String month = String.format("%02d", today.getMonthValue());
        String day = String.format("%02d", today.getDayOfMonth());
        return (today.getYear() + today.getMonthValue() + today.getDayOfMonth())
                + new StringBuilder(year).reverse().toString() + new StringBuilder(month).reverse() + new StringBuilder(day).reverse();
    }

    /** Types into the (only) text field of a dialog and presses its OK button. */
    public static void answer(Dialog dialog, String text) {
        EditText field = find(dialog.getWindow().getDecorView());
        field.setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static EditText find(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void idle() {
        Office.idle();
    }

    /** Waits for background callbacks (the server's answers), running the main looper meanwhile. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        Office.waitFor(done);
    }
}
