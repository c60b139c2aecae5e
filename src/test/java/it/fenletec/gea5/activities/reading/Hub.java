package it.fenletec.gea5.activities.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.ActiveAndroid;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import it.fenletec.gea5.Office;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.main.MainMenuActivity;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingFilters;
import it.fenletec.gea5.db.entities.Lettura;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Test data and steps of the readings hub: the sample data downloaded by the main menu's sync from
 * the office server stand-in, then the hub opened by the menu's readings button.
 */
final class Hub {
    static Office office;
    static ActivityController<ViewPagerActivity> controller;
    static ViewPagerActivity hub;

    private Hub() {
    }

    /** Syncs the sample data, runs the test's changes to it, and opens the hub from the main menu. */
    static ViewPagerActivity open(String... sql) throws Exception {
        // the session state is static in the app: a fresh start has it empty
        AppContext.Filters = new ReadingFilters();
        AppContext.Filters.clearAll();
        AppContext.OldFilters = new ReadingFilters();
        AppContext.OldFilters.clearAll();
        ReadingContext.clear();
        ReadingContext.readingModeType = 0;
        office = Office.start();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Office.syncAll(menu);
        for (String s : sql) {
            ActiveAndroid.getDatabase().execSQL(s);
        }
        while (Shadows.shadowOf(menu).getNextStartedActivity() != null) ;
        menu.mainBtnReadingsClick(null);
        controller = Robolectric.buildActivity(ViewPagerActivity.class, Shadows.shadowOf(menu).getNextStartedActivity()).setup();
        hub = controller.get();
        idle();
        return hub;
    }

    static void close() {
        if (office != null) office.server.stop();
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until done holds and the background loads are over (they share the
     * app's static query state, so a tap waits for them as a user would).
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        BooleanSupplier settled = () -> loads.getActiveCount() == 0 && loads.getQueue().isEmpty()
                && Shadows.shadowOf(Looper.getMainLooper()).isIdle() && done.getAsBoolean();
        long end = System.currentTimeMillis() + 20000;
        boolean seen;
        // the state seen settled is the answer: a background load may start again right after it
        while (!(seen = settled.getAsBoolean()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", seen);
    }

    static ViewPager pager() {
        return hub.findViewById(R.id.viewPagerContent);
    }

    static Fragment page(int i) {
        return ((FragmentStatePagerAdapter) pager().getAdapter()).getItem(i);
    }

    /** The list of page i once it shows rows rows. */
    static ListView list(int i, int rows) throws InterruptedException {
        waitFor(() -> page(i).getView() != null && list(page(i)).getCount() == rows);
        return list(page(i));
    }

    static ListView list(Fragment page) {
        return page.getView().findViewById(R.id.genericListView);
    }

    /** Taps row pos of a list as the user does (the handlers read the row's tag). */
    static void tap(ListView list, int pos) {
        View row = list.getAdapter().getView(pos, null, list);
        list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
        idle();
    }

    /** Taps the lavorazione, then the ente: the list (or the first page of the mode) comes next. */
    static void drill(int lavorazione) throws InterruptedException {
        tap(list(0, 3), lavorazione);
        tap(list(1, 2), 0);
    }

    /**
     * Chooses a navigation mode in the drawer's spinner. The spinner reports the choice once, on
     * its next layout, as on a device (Robolectric's setSelection(position) reports it at once too).
     */
    static void mode(int position) {
        Spinner spinner = hub.findViewById(R.id.drawer_spinner_navigation);
        spinner.setSelection(position, false);
        idle();
    }

    static Intent started() {
        return Shadows.shadowOf(hub).getNextStartedActivity();
    }

    /** The reading the hub opened: ReadingActivity, started by the hub, showing it. */
    static Lettura opened() throws InterruptedException {
        return opened(hub);
    }

    /** The reading a screen opened: ReadingActivity, started by that screen, showing it. */
    static Lettura opened(Activity from) throws InterruptedException {
        // the screen may start it from a loader's result: wait until it has
        waitFor(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        Intent started = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(ReadingActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<ReadingActivity> reading = Robolectric.buildActivity(ReadingActivity.class, started).setup();
        Lettura shown = ReadingContext.getCurrentLettura();
        reading.pause().stop().destroy();
        return shown;
    }

    /** Returns to the hub from the screen it started for a result, as Android does. */
    static void result(Intent request, int resultCode, Intent data) {
        controller.pause().stop();
        Shadows.shadowOf(hub).receiveResult(request, resultCode, data);
        controller.restart().resume();
        idle();
    }
}
