/*
 * Robolectric tests of the three ways to reach a reading from the hub: the pager's quick search
 * box, the search screen opened from the drawer, and the scan button. Each test opens the hub with
 * Hub.open, sometimes with SQL run on the seeded data first. It then drives the views and waits
 * for a results fragment found by tag ("search" on the pager, "extra" on the search screen) to
 * list the expected rows. Finally it checks which reading Hub.opened reports, or which alert or
 * toast was shown. Hub.close runs after every test.
 */
package it.fenletec.gea5.activities.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.entities.Lettura;

@RunWith(RobolectricTestRunner.class)
public class ReadingSearchActivityTest {

    @After
    public void tearDown() {
        Hub.close();
    }

    /**
     * Hands Hub.waitFor a condition that holds only once the tagged fragment exists, has a view
     * and lists exactly rows items. The null checks cover the time before the fragment is added or
     * its view is built. A rows of 0 is valid and is how the no-hit test waits for the empty list.
     */
    private static ListView hits(FragmentActivity screen, String tag, int rows) throws InterruptedException {
        Hub.waitFor(() -> results(screen, tag) != null && results(screen, tag).getView() != null
                && Hub.list(results(screen, tag)).getCount() == rows);
        return Hub.list(results(screen, tag));
    }

    /**
     * Returns null while the results are not yet added and after Back has removed them, which is
     * what the Back tests assert.
     */
    private static Fragment results(FragmentActivity screen, String tag) {
        return screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Reads the message view of the most recent dialog, so it needs a dialog with a standard
     * message to have been shown.
     */
    private static String alert() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Clicking the drawer item at adapter position 2 makes the hub start the search screen.
     * Robolectric does not launch started activities, so the intent is taken from Hub.started()
     * and the activity is built and set up from it.
     */
    private static ReadingSearchActivity searchScreen() {
        ViewPagerActivity hub = Hub.hub;
        ((androidx.recyclerview.widget.RecyclerView) hub.findViewById(R.id.drawer_recycler_view))
                .findViewHolderForAdapterPosition(2).itemView.performClick();
        return Robolectric.buildActivity(ReadingSearchActivity.class, Hub.started()).setup().get();
    }

    /**
     * The pager's search box finds a matricola by part of it; in a lavorazione a tap opens the hit
     * among its neighbours. Back closes the results.
     */
    @Test
    public void quickSearchByMatricolaOpensTheHit() throws Exception {
        ViewPagerActivity hub = Hub.open();
        // Opening a lavorazione first is what makes a tap open the hit among its neighbours:
        // ReadingContext.letture then holds all 6 of its readings.
        Hub.drill(0);
        Hub.list(2, 6);
        EditText text = hub.findViewById(R.id.pagerTxtSearchText);
        // Only part of a matricola, so the search has to match on a substring and yields exactly
        // one row.
        text.setText("MA0665");
        hub.pagerBtnSearchClick(null);
        Hub.tap(hits(hub, "search", 1), 0);
        assertEquals(1006, Hub.opened().lettura_id);
        assertEquals(6, ReadingContext.letture.size());
        // The first Back closes the results fragment and empties the search box.
        hub.onBackPressed();
        Hub.idle();
        assertNull(hub.getSupportFragmentManager().findFragmentByTag("search"));
        assertEquals("", text.getText().toString());
    }

    /** Without a matricola the search box only warns. */
    @Test
    public void quickSearchWithoutMatricolaWarns() throws Exception {
        ViewPagerActivity hub = Hub.open();
        // With the box empty, the button only shows the alert and never adds a "search" fragment.
        hub.pagerBtnSearchClick(null);
        assertEquals(hub.getString(R.string.alert_insert_matricola), alert());
        assertNull(hub.getSupportFragmentManager().findFragmentByTag("search"));
    }

    /** The search screen matches every filled field: customer code and PDR together give one hit. */
    @Test
    public void searchScreenMatchesAllFieldsAndOpensTheHit() throws Exception {
        Hub.open();
        ReadingSearchActivity search = searchScreen();
        ((EditText) search.findViewById(R.id.readingSearchTxtCodiceUtente)).setText("3001");
        ((EditText) search.findViewById(R.id.readingSearchTxtPDR)).setText("0088");
        // Both filled fields must match, so the customer code and PDR together narrow the hits to
        // the single reading 1004.
        search.readingSearchBtnSearchClick(null);
        Hub.tap(hits(search, "extra", 1), 0);
        // The hit is opened from the search activity, so Hub.opened is given that screen rather
        // than the hub.
        assertEquals(1004, Hub.opened(search).lettura_id);
    }

    /** A search with no hit shows the app's message. */
    @Test
    public void searchWithNoHitShowsTheMessage() throws Exception {
        Hub.open();
        ReadingSearchActivity search = searchScreen();
        ((EditText) search.findViewById(R.id.readingSearchTxtNominativo)).setText("Verdi");
        search.readingSearchBtnSearchClick(null);
        // Waiting for the empty list first ensures the search has finished before the alert is
        // read.
        hits(search, "extra", 0);
        assertEquals(search.getString(R.string.reading_warning_search_no_data), alert());
    }

    /** Back on a progressive search's results returns to the search form; the next Back closes the screen. */
    @Test
    public void backOnProgressiveResultsReturnsToTheForm() throws Exception {
        // Giving reading 1003 ordine_utenti 12 makes the progressive code 12 below match it.
        Hub.open("UPDATE letture SET ordine_utenti=12 WHERE lettura_id=1003");
        ReadingSearchActivity search = searchScreen();
        ((EditText) search.findViewById(R.id.readingSearchTxtProgressiveCode)).setText("12");
        search.readingSearchBtnSearchClick(null);
        hits(search, "extra", 1);
        search.onBackPressed();
        // idle lets the removal of the results fragment go through before its absence is checked.
        Hub.idle();
        assertNull(results(search, "extra"));
        assertFalse(search.isFinishing());
        search.onBackPressed();
        assertTrue(search.isFinishing());
    }

    /** A scanned code opens the reading with that matricola; an unknown code only says so. */
    @Test
    public void scannedCodeOpensTheMatchingReading() throws Exception {
        ViewPagerActivity hub = Hub.open();
        // The NFC button starts hidden, so the scan button is the only shortcut under test.
        assertTrue(((FloatingActionButton) hub.findViewById(R.id.nfcFab)).isOrWillBeHidden());
        hub.findViewById(R.id.fab).performClick();
        Intent scan = Hub.started();
        assertEquals(QrCodeActivity.class.getName(), scan.getComponent().getClassName());
        // The scan screen's result travels in the "result" extra. A code matching a matricola
        // opens that reading, here 1003.
        Hub.result(scan, Activity.RESULT_OK, new Intent().putExtra("result", "19MA078210"));
        Lettura opened = Hub.opened();
        assertEquals(1003, opened.lettura_id);

        hub.findViewById(R.id.fab).performClick();
        // A second scan with a code that matches nothing opens no reading and only shows the
        // toast.
        Hub.result(Hub.started(), Activity.RESULT_OK, new Intent().putExtra("result", "00000000"));
        assertEquals("Nessun risultato corrispondente trovato.", ShadowToast.getTextOfLatestToast());
    }
}
