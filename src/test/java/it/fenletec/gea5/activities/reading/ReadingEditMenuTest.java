/*
 * Robolectric tests for the reading form's edit menu and the screens it opens. pick() runs a menu
 * action through the form's own handlers and returns the intent it started. The test then builds
 * that screen with Robolectric, changes a field, saves and reads the stored reading back. Edits
 * must survive the form's later save or back press, so the form stays open meanwhile, and away()
 * pauses and restarts it as Android would. Further tests cover how the place-code preview is built
 * from its parts, the summary screen, edits refused on a saved reading, and the supply-point link
 * asked for on save.
 */
package it.fenletec.gea5.activities.reading;

import static it.fenletec.gea5.activities.reading.ReadingForm.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;

import com.activeandroid.query.Select;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import it.fenletec.gea5.Office;
import it.fenletec.gea5.R;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.PuntoErogazione;

@RunWith(RobolectricTestRunner.class)
public class ReadingEditMenuTest {
    /**
     * Kept only so tearDown can stop the server that seed() started.
     */
    private Office office;

    @Before
    public void setUp() throws Exception {
        office = seed();
    }

    @After
    public void tearDown() {
        close();
        office.server.stop();
    }

    /** Opens the edit menu and picks an item; returns the screen it starts. */
    private static Intent pick(ReadingActivity activity, int item) {
        while (Shadows.shadowOf(activity).getNextStartedActivity() != null) ;
        // The loop above empties the list of started screens, so the intent returned can only be
        // one started by this pick.
        View button = activity.findViewById(R.id.readingContentBtnSave);
        activity.readingBtnEditClick(button);
        // A separate PopupMenu is inflated from the same resource only to get a real MenuItem for
        // the id, which is passed straight to onMenuItemClick.
        PopupMenu popup = new PopupMenu(activity, button);
        popup.inflate(R.menu.menu_reading_edit);
        activity.onMenuItemClick(popup.getMenu().findItem(item));
        idle();
        // Returns null when the action started no screen, as when edits are refused.
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void customerEditPersistsWithTheReading() throws Exception {
        ReadingActivity activity = open(1001);
        Intent edit = pick(activity, R.id.readingMenuEditUtente);
        // The editor is built from the intent the menu started, so it gets the extras the form
        // sent.
        ReadingEditActivity editor = Robolectric.buildActivity(ReadingEditActivity.class, edit).setup().get();
        ((EditText) editor.getSupportFragmentManager().findFragmentByTag("utente_nuovo").getView()
                .findViewById(R.id.contentReadCensimentoTextPlain)).setText("Bianchi Maria");
        // Saving finishes the editor; the value then reaches the database through the form's back
        // press.
        editor.readingEditBtnSaveClick(null);
        assertTrue(editor.isFinishing());

        activity.onBackPressed();
        assertEquals("Bianchi Maria", stored(1001).utente_nuovo);
    }

    @Test
    public void editedSerialSurvivesTheFormSave() throws Exception {
        ReadingActivity activity = open(1001);
        fill("1302");
        Intent edit = pick(activity, R.id.readingMenuEditMatricola);
        // The serial edit runs with the form stopped. Restarting the form must not overwrite the
        // new serial before the full save below.
        away(() -> {
            ReadingEditActivity editor = Robolectric.buildActivity(ReadingEditActivity.class, edit).setup().get();
            ((EditText) editor.getSupportFragmentManager().findFragmentByTag("matricola_nuova").getView()
                    .findViewById(R.id.contentReadCensimentoTextPlain)).setText("24MB999999");
            editor.readingEditBtnSaveClick(null);
        });
        save(activity);
        assertEquals("LET", stored(1001).stato);
        assertEquals("24MB999999", stored(1001).matricola_nuova);
    }

    @Test
    public void placeCodeScreenStoresTheCode() throws Exception {
        Appalto appalto = appalto();
        // Detailed place codes make the menu open ReadingPlaceCodeActivity.
        appalto.censimento_dettaglio_ubicazione = 1;
        appalto.save();
        Intent edit = pick(open(1001), R.id.readingMenuEditUbicazione);
        ReadingPlaceCodeActivity editor = Robolectric.buildActivity(ReadingPlaceCodeActivity.class, edit).setup().get();
        // Ticking the single-niche box alone gives the whole code "1TSOLO".
        editor.findViewById(R.id.check_single_nicchia).performClick();
        editor.readingEditBtnSaveClick(null);
        assertEquals("1TSOLO", stored(1001).ubicazione_nuova);
    }

    @Test
    public void clearedPlaceCodeDigitsLeaveThePreviewAndAreNotSaved() throws Exception {
        Appalto appalto = appalto();
        appalto.censimento_dettaglio_ubicazione = 1;
        appalto.save();
        Lettura lettura = stored(1001);
        lettura.ubicazione = "1BVS07";
        lettura.save();
        Intent edit = pick(open(1001), R.id.readingMenuEditUbicazione);
        ReadingPlaceCodeActivity editor = Robolectric.buildActivity(ReadingPlaceCodeActivity.class, edit).setup().get();
        TextView preview = editor.findViewById(R.id.position_new_value);
        assertEquals("1BVS07", preview.getText().toString());
        ((EditText) editor.findViewById(R.id.edit_sequence_number)).setText("");
        // Clearing the sequence number drops the leading "1": "1BVS07" becomes "BVS07". Clearing
        // the counter then drops "07", leaving "BVS".
        assertEquals("BVS07", preview.getText().toString());
        ((EditText) editor.findViewById(R.id.edit_position_counter_number)).setText("");
        assertEquals("BVS", preview.getText().toString());
        // A code with cleared digits is not saved, so ubicazione_nuova stays null.
        editor.readingEditBtnSaveClick(null);
        assertNull(stored(1001).ubicazione_nuova);
    }

    @Test
    public void singlePlaceCodeStaysSingleWhenTheNewCodeIsEmpty() throws Exception {
        // With old code "1PSOLO" and an empty new one, the single-well box starts checked, and the
        // save stores the old code as the new one.
        ReadingPlaceCodeActivity editor = placeCodeEditor("1PSOLO", "");
        assertTrue(((CheckBox) editor.findViewById(R.id.check_single_pozzetto)).isChecked());
        editor.readingEditBtnSaveClick(null);
        assertEquals("1PSOLO", stored(1001).ubicazione_nuova);
    }

    @Test
    public void uncheckedSinglePlaceCodeStartsFromEmptySlots() throws Exception {
        ReadingPlaceCodeActivity editor = placeCodeEditor("1BVS07", "1TSOLO");
        // The new code "1TSOLO" starts with the single-niche box checked, so this tap unchecks it.
        // The battery option then shows "B" alone, with the other slots empty.
        editor.findViewById(R.id.check_single_nicchia).performClick();
        editor.findViewById(R.id.radio_position_battery).performClick();
        assertEquals("B", ((TextView) editor.findViewById(R.id.position_new_value)).getText().toString());
        // The incomplete code is not saved, so the stored new code stays "1TSOLO".
        editor.readingEditBtnSaveClick(null);
        assertEquals("1TSOLO", stored(1001).ubicazione_nuova);
    }

    /**
     * Turns on detailed place codes, sets the old and new codes on reading 1001 and opens the
     * place-code screen through the menu.
     */
    private ReadingPlaceCodeActivity placeCodeEditor(String ubicazione, String ubicazioneNuova) {
        Appalto appalto = appalto();
        appalto.censimento_dettaglio_ubicazione = 1;
        appalto.save();
        Lettura lettura = stored(1001);
        lettura.ubicazione = ubicazione;
        lettura.ubicazione_nuova = ubicazioneNuova;
        lettura.save();
        Intent edit = pick(open(1001), R.id.readingMenuEditUbicazione);
        return Robolectric.buildActivity(ReadingPlaceCodeActivity.class, edit).setup().get();
    }

    @Test
    public void summaryShowsTheValuesEntered() throws Exception {
        ReadingActivity activity = open(1001);
        fill("1302");
        Intent summary = pick(activity, R.id.showSummary);
        // The first summary row is the meter label with the typed value. The summary has no save,
        // so its button is hidden.
        ReadingSummaryActivity screen = Robolectric.buildActivity(ReadingSummaryActivity.class, summary).setup().get();
        ViewGroup rows = screen.findViewById(R.id.container);
        assertEquals("Lettura Contatore:", ((TextView) rows.getChildAt(0).findViewById(R.id.label)).getText().toString());
        assertEquals("1302", ((TextView) rows.getChildAt(0).findViewById(R.id.content)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.saveButton).getVisibility());
    }

    @Test
    public void editsAreRefusedOnAReadReading() throws Exception {
        ReadingActivity activity = open(1001);
        fill("1302");
        save(activity);
        activity = open(1001);
        // Once saved, the reopened reading refuses edits: no screen starts and an alert asks to
        // unlock first.
        assertNull(pick(activity, R.id.readingMenuEditMatricola));
        assertEquals(activity.getString(R.string.alert_unlock_before_modify), alert());
    }

    @Test
    public void supplyPointIsLinkedWhenTheContractAsksForIt() throws Exception {
        Appalto appalto = appalto();
        // A contract flag plus an active link configuration for supply "A", keyed on
        // codice_utente, makes the save ask which supply point to link.
        appalto.flag_censimento_prese = 1;
        appalto.save();
        ConfigurazioneCensimentoPrese conf = new ConfigurazioneCensimentoPrese();
        conf.ente_id = 1;
        conf.fornitura = "A";
        conf.attiva = true;
        conf.campo_collegamento = "codice_utente";
        conf.save();
        PuntoErogazione punto = new PuntoErogazione();
        punto.punto_erogazione_id = "PE-0077";
        punto.punto_presa_id = "PP-0012";
        punto.data_ora = new Date();
        punto.save();

        ReadingActivity activity = open(1001);
        fill("1302");
        save(activity);
        // The choice list is a DialogFragment tagged "dialog" in the page's child fragment
        // manager; find() walks its window down to the ListView.
        DialogFragment dialog = (DialogFragment) ReadingContext.currentContentFragment.getChildFragmentManager().findFragmentByTag("dialog");
        ListView list = find(dialog.getDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(1, list.getCount());
        // Tapping the only entry links that point: campo_collegato gets "300101", modificato is
        // set, and the save completes as "LET".
        list.performItemClick(null, 0, 0);
        idle();

        PuntoErogazione linked = new Select().from(PuntoErogazione.class).where("punto_erogazione_id = ?", "PE-0077").executeSingle();
        assertEquals("300101", linked.campo_collegato);
        assertTrue(linked.modificato);
        assertEquals("LET", stored(1001).stato);
    }
}
