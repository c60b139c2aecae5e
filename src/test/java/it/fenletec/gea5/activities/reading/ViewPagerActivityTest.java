package it.fenletec.gea5.activities.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.ActiveAndroid;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.mode_map.MapFragment;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.activities.statistics.StatisticsActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerActivityTest {

    @After
    public void tearDown() {
        Hub.close();
    }

    private static Lettura row(ListView list, int pos) {
        return (Lettura) list.getItemAtPosition(pos);
    }

    private static int selected(ListView list, int pos) {
        return list.getAdapter().getView(pos, null, list).findViewById(R.id.rowSelected).getVisibility();
    }

    /** Single mode: lavorazione, ente, then its readings in sequence; a tap opens that reading. */
    @Test
    public void singleModeOpensTheTappedReading() throws Exception {
        Hub.open();
        Hub.drill(0);
        ListView list = Hub.list(2, 6);
        assertEquals(1001, row(list, 0).lettura_id);
        Hub.tap(list, 3);
        assertEquals(1005, Hub.opened().lettura_id);
    }

    /**
     * Single mode: a lavorazione's list, Back to the lavorazioni, the other one: each list shows its
     * readings (the list's first page load races its reload: tried ten rounds).
     */
    @Test
    public void lavorazioniListTheirReadingsEachTime() throws Exception {
        ViewPagerActivity hub = Hub.open();
        for (int i = 0; i < 10; i++) {
            Hub.drill(i % 2);
            Hub.list(2, i % 2 == 0 ? 6 : 1);
            hub.onBackPressed();
            hub.onBackPressed();
        }
    }

    /** A list longer than a page loads the next readings when scrolled to its end, with many rows on screen. */
    @Test
    @Config(qualifiers = "h1600dp")
    public void longListLoadsMoreAtItsEnd() throws Exception {
        Hub.open("CREATE TEMP TABLE copia AS SELECT l.* FROM letture l, (WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i+1 FROM n WHERE i<32) SELECT i FROM n) WHERE l.lettura_id=1001",
                "UPDATE copia SET lettura_id=2000+rowid, sequenza=100+rowid",
                "INSERT INTO letture SELECT * FROM copia");
        Hub.drill(0);
        ListView list = Hub.list(2, 20);
        list.setSelection(19);
        Hub.list(2, 38);
    }

    /** An ente without a name still opens its readings when tapped. */
    @Test
    public void enteWithoutNameOpensItsReadings() throws Exception {
        Hub.open("UPDATE ente SET ente_descrizione='' WHERE ente_id=1");
        Hub.drill(0);
        Hub.list(2, 6);
    }

    /** Multi mode: comuni, streets, then the street's readings with their counters. */
    @Test
    public void multiModeGoesFromStreetToItsReadings() throws Exception {
        Hub.open("UPDATE letture SET stato='LET' WHERE lettura_id=1002");
        Hub.mode(1);
        Hub.drill(0);
        Hub.tap(Hub.list(2, 1), 0);
        ListView streets = Hub.list(3, 2);
        assertEquals("Via Roma", streets.getAdapter().getView(1, null, streets).getTag());
        Hub.tap(streets, 1);
        ListView list = Hub.list(4, 3);
        View page = Hub.page(4).getView();
        assertEquals("3", ((TextView) page.findViewById(R.id.reading_stat_total_value)).getText());
        assertEquals("1", ((TextView) page.findViewById(R.id.reading_stat_done_value)).getText());
        Hub.tap(list, 2);
        assertEquals(1003, Hub.opened().lettura_id);
    }

    /**
     * Multi mode: back from a street's last reading to the hub and at once to the streets (its list
     * still reloading), the same street lists its readings again.
     */
    @Test
    public void streetListsItsReadingsOnTheSecondVisit() throws Exception {
        ViewPagerActivity hub = Hub.open("UPDATE letture SET indirizzo='Via Roma' WHERE lettura_id IN (1005, 1006)");
        Hub.mode(1);
        Hub.drill(0);
        Hub.tap(Hub.list(2, 1), 0);
        Hub.tap(Hub.list(3, 2), 1);
        Hub.tap(Hub.list(4, 5), 0);
        backFromLastReading(hub, 4);
        Hub.tap(Hub.list(3, 2), 1);
        Hub.list(4, 5);
    }

    /** Opens the reading the hub started at its last page (index given), Back to the hub, then the hub's own Back. */
    private static void backFromLastReading(ViewPagerActivity hub, int lastPage) throws InterruptedException {
        Intent request = Hub.started();
        ActivityController<ReadingActivity> reading = Robolectric.buildActivity(ReadingActivity.class, request).setup();
        reading.get().viewPager.setCurrentItem(lastPage);
        Hub.waitFor(() -> true);
        reading.get().onBackPressed();
        reading.pause().stop().destroy();
        Hub.result(request, Activity.RESULT_CANCELED, null);
        hub.onBackPressed();
    }

    /** With the appalto's civici section, the street's house numbers come before the readings. */
    @Test
    public void civiciSectionListsHouseNumbers() throws Exception {
        Hub.open("UPDATE appalto SET flag_sezione_civici=1");
        Hub.mode(1);
        Hub.drill(0);
        Hub.tap(Hub.list(2, 1), 0);
        Hub.tap(Hub.list(3, 2), 1);
        ListView civici = Hub.list(4, 2);
        Hub.tap(civici, 0);
        assertEquals(View.VISIBLE, selected(civici, 0));
        assertEquals(View.GONE, selected(civici, 1));
        ListView list = Hub.list(5, 2);
        Hub.tap(list, 1);
        assertEquals(1002, Hub.opened().lettura_id);
    }

    /** Route mode, offered when the appalto has it: the zones, then a zone's readings. */
    @Test
    public void routeModeGoesFromZoneToItsReadings() throws Exception {
        Hub.open("UPDATE appalto SET navigation_route=1", "UPDATE letture SET zona=CASE indirizzo WHEN 'Via Roma' THEN 1 ELSE 2 END");
        Hub.mode(3);
        Hub.drill(0);
        ListView zones = Hub.list(2, 2);
        Hub.tap(zones, 1);
        assertEquals(View.VISIBLE, selected(zones, 1));
        assertEquals(View.GONE, selected(zones, 0));
        ListView list = Hub.list(3, 3);
        Hub.tap(list, 0);
        assertEquals(1005, Hub.opened().lettura_id);
    }

    /**
     * Route mode: back from a zone's last reading to the hub and at once to the zones (its list
     * still reloading), the same zone lists its readings again.
     */
    @Test
    public void zoneListsItsReadingsOnTheSecondVisit() throws Exception {
        ViewPagerActivity hub = Hub.open("UPDATE appalto SET navigation_route=1", "UPDATE letture SET zona=CASE indirizzo WHEN 'Via Roma' THEN 1 ELSE 2 END");
        Hub.mode(3);
        Hub.drill(0);
        Hub.tap(Hub.list(2, 2), 1);
        Hub.tap(Hub.list(3, 3), 0);
        backFromLastReading(hub, 2);
        Hub.tap(Hub.list(2, 2), 1);
        Hub.list(3, 3);
    }

    /** Multi mode picked right after an ente drops the enti page while it still loads (that load races the switch: tried twice). */
    @Test
    public void quickModeSwitchAfterAnEnte() throws Exception {
        Hub.open();
        for (int i = 0; i < 2; i++) {
            Hub.mode(0);
            Hub.drill(0);
            Hub.mode(1);
        }
        Hub.drill(0);
        Hub.list(2, 1);
    }

    /** Map mode leaves one page, the map (MapFragmentTest), and hides the scan buttons. */
    @Test
    public void mapModeShowsTheMapAlone() throws Exception {
        ViewPagerActivity hub = Hub.open();
        Hub.mode(2);
        assertEquals(1, Hub.pager().getAdapter().getCount());
        assertTrue(Hub.page(0) instanceof MapFragment);
        assertTrue(((FloatingActionButton) hub.findViewById(R.id.fab)).isOrWillBeHidden());
    }

    /** Back and swipe-back drop the deeper pages and the choices made on them. */
    @Test
    public void backAndSwipeBackTrimDeeperPages() throws Exception {
        ViewPagerActivity hub = Hub.open();
        Hub.drill(0);
        Hub.list(2, 6);
        assertEquals(1, AppContext.OldFilters.enteId);
        hub.onBackPressed();
        Hub.idle();
        assertEquals(2, Hub.pager().getAdapter().getCount());
        assertEquals(0, AppContext.OldFilters.enteId);
        Hub.pager().setCurrentItem(0);
        Hub.idle();
        assertEquals(1, Hub.pager().getAdapter().getCount());
        assertEquals(0, AppContext.Filters.progressivo);
    }

    /** The drawer counts done and to-do readings and opens statistics, extra reading, search and home. */
    @Test
    public void drawerCountsAndOpensItsScreens() throws Exception {
        ViewPagerActivity hub = Hub.open("UPDATE letture SET stato='LET' WHERE lettura_id=1001");
        assertEquals(" 1", ((TextView) hub.findViewById(R.id.drawer_header_text_first_value)).getText().toString());
        assertEquals(" 6", ((TextView) hub.findViewById(R.id.drawer_header_text_second_value)).getText().toString());
        hub.findViewById(R.id.drawer_header_button).performClick();
        assertEquals(StatisticsActivity.class.getName(), Hub.started().getComponent().getClassName());
        RecyclerView drawer = hub.findViewById(R.id.drawer_recycler_view);
        assertEquals(4, drawer.getAdapter().getItemCount());
        drawer.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(ExtraReadingActivity.class.getName(), Hub.started().getComponent().getClassName());
        drawer.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(ReadingSearchActivity.class.getName(), Hub.started().getComponent().getClassName());
        drawer.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertTrue(hub.isFinishing());
    }

    /** A census whose ente is not on the device has no prese to show, so the drawer leaves its entry out. */
    @Test
    public void censusWithoutItsEnteHasNoDrawerEntry() throws Exception {
        ViewPagerActivity hub = Hub.open("INSERT INTO configurazioni_censimento_prese (configurazione_id, ente_id, fornitura, attiva) VALUES (1, 99, 'A', 1)");
        assertEquals(4, ((RecyclerView) hub.findViewById(R.id.drawer_recycler_view)).getAdapter().getItemCount());
        ActiveAndroid.getDatabase().execSQL("UPDATE configurazioni_censimento_prese SET ente_id=1");
        assertTrue(PreseDAO.hasActiveConfigurazione());
    }

    /** A lavorazione whose readings are all sent is no longer listed, nor are its readings. */
    @Test
    public void sentLavorazioneIsNotListed() throws Exception {
        Hub.open("UPDATE letture SET stato='SPE' WHERE lavorazione_id=32");
        ListView lavorazioni = Hub.list(0, 2);
        Hub.tap(lavorazioni, 1);
        Hub.tap(Hub.list(1, 2), 0);
        ListView list = Hub.list(2, 6);
        for (int i = 0; i < 6; i++) {
            assertEquals(31, row(list, i).lavorazione_id);
        }
    }

    /** Readings expiring today are announced when their lavorazione is tapped; OK goes on to the enti. */
    @Test
    public void readingsExpiringTodayAreAnnounced() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Hub.open("UPDATE letture SET stato='CAR', data_fine='" + today + "' WHERE lettura_id IN (1001, 1002)");
        Hub.tap(Hub.list(0, 3), 0);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ci sono 2 letture in scadenza oggi.", ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, Hub.pager().getCurrentItem());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hub.idle();
        assertEquals(1, Hub.pager().getCurrentItem());
    }

    /** Readings whose lavorazione was not downloaded are grouped apart; tapping that group lists them all. */
    @Test
    public void unknownLavorazioneListsEveryReading() throws Exception {
        Hub.open("UPDATE letture SET lavorazione_id=99 WHERE lettura_id=1004");
        ListView lavorazioni = Hub.list(0, 3);
        assertEquals("Lav. null", ((TextView) lavorazioni.getAdapter().getView(1, null, lavorazioni).findViewById(R.id.figlio)).getText());
        Hub.tap(lavorazioni, 1);
        Hub.tap(Hub.list(1, 2), 0);
        Hub.list(2, 7);
    }

    /** Rows show the state colour, the appointment, the notice deadline, the radio serial and the period. */
    @Test
    public void rowsShowStateAppointmentNoticeRadioAndPeriod() throws Exception {
        long at = 1718789400000L;
        long by = 1719000000000L;
        ViewPagerActivity hub = Hub.open(
                "UPDATE letture SET stato='LET', lettura_eseguita='E', flag_lettura='L' WHERE lettura_id=1001",
                "UPDATE letture SET data_ora_appuntamento=" + at + ", data_limite_avviso=" + by + " WHERE lettura_id=1002");
        Hub.drill(0);
        ListView list = Hub.list(2, 6);
        View done = list.getAdapter().getView(0, null, list);
        View appointment = list.getAdapter().getView(1, null, list);
        View radio = list.getAdapter().getView(2, null, list);
        assertEquals(ContextCompat.getColor(hub, R.color.colorReadingDone), ((ColorDrawable) done.getBackground()).getColor());
        assertEquals(ContextCompat.getColor(hub, R.color.listRowBackground), ((ColorDrawable) radio.getBackground()).getColor());
        assertEquals("!! \u2014 APP.: " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(at)) + " \u2014 !!",
                ((TextView) appointment.findViewById(R.id.appuntamento)).getText().toString());
        assertTrue(((TextView) appointment.findViewById(R.id.avvisoScadenza)).getText().toString().contains("DA AVVISARE ENTRO IL"));
        assertEquals(View.GONE, done.findViewById(R.id.appuntamento).getVisibility());
        assertEquals(View.GONE, done.findViewById(R.id.letturaTitolo2).getVisibility());
        assertEquals("Radio: 12345678", ((TextView) radio.findViewById(R.id.letturaTitolo2)).getText().toString());
        assertEquals("Semestrale", ((TextView) done.findViewById(R.id.lettura_periodicita)).getText().toString());
    }

    /** A long press asks whether the reading is out of plan: yes marks it, no clears the mark. */
    @Test
    public void longPressTogglesFuoriGiro() throws Exception {
        ViewPagerActivity hub = Hub.open();
        Hub.drill(0);
        ListView list = Hub.list(2, 6);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hub.idle();
        assertEquals(1, ReadingsDAO.getLetturaById(1002).flag_fuori_giro);
        View title = list.getAdapter().getView(1, null, list).findViewById(R.id.letturaTitolo);
        assertEquals(ContextCompat.getColor(hub, R.color.colorReadingOutPlan), ((ColorDrawable) title.getBackground()).getColor());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Hub.idle();
        assertEquals(0, ReadingsDAO.getLetturaById(1002).flag_fuori_giro);
    }
}
