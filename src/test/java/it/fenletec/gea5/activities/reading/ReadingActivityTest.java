/*
 * Robolectric tests that drive the reading form the way a reader would, then check what reached
 * the database. Each test starts from the data synced by seed() and opens a reading with open(),
 * which replaces any form already shown. It finds sections through section() on
 * ReadingContext.currentContentFragment and ends with a save tap, a back press or a pager move
 * before reading the row back with stored(). The current page, the reading index and the reading
 * list live in static ReadingContext fields, so some checks capture them before a step that moves
 * the pager. Contract rules are changed by saving the Appalto row and reopening the form, which
 * rebuilds the page from the database.
 */
package it.fenletec.gea5.activities.reading;

import static it.fenletec.gea5.activities.reading.ReadingForm.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.activeandroid.ActiveAndroid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import it.fenletec.gea5.Office;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.alert.Alerts;
import it.fenletec.gea5.activities.reading.content.ReadingActContentFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentAvvisoFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentCensimentoFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentLetturaFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentMagazzinoConsumabiliFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentMagazzinoFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentPhotoFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentPrinterFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentSegnalazioneFragment;
import it.fenletec.gea5.activities.reading.content.ReadingTagCheckFragment;
import it.fenletec.gea5.custom_view.SwipeViewPager;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.AttivitaDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Alert;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.Lettura;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadingActivityTest {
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
        // The form is destroyed and the main looper drained while the server is still running, so
        // tasks the form queued run against a live server.
        close();
        office.server.stop();
    }

    @Test
    public void filledReadingIsSavedAsReadAndReadyForUpload() throws Exception {
        ReadingActivity activity = open(1001);
        // Saving moves the pager, so the page and its index are taken first. The later checks read
        // the lock overlay on this same page and expect the index to have grown by one.
        ReadingContentFragment page = ReadingContext.currentContentFragment;
        int idx = ReadingContext.currentLetturaIdx;
        // the sections of the sample configuration, in its order, under the customer details
        List<Class<?>> kinds = new ArrayList<>();
        // Collects the class of each child fragment of the page. Census and activity sections each
        // appear twice, which is why section() takes a running index per kind.
        for (Fragment f : page.getChildFragmentManager().getFragments()) kinds.add(f.getClass());
        assertEquals(List.of(ReadingContentLetturaFragment.class, ReadingContentSegnalazioneFragment.class,
                ReadingContentCensimentoFragment.class, ReadingContentCensimentoFragment.class, ReadingContentPhotoFragment.class,
                ReadingActContentFragment.class, ReadingActContentFragment.class, ReadingContentPrinterFragment.class,
                ReadingTagCheckFragment.class, ReadingContentAvvisoFragment.class, ReadingContentMagazzinoFragment.class,
                ReadingContentMagazzinoConsumabiliFragment.class, ReadingDetailsFragment.class), kinds);
        ArrayList<View> customer = new ArrayList<>();
        // The seeded customer's name must be found in exactly one view of the page, so the details
        // are shown once.
        page.getView().findViewsWithText(customer, "Bianchi Giuseppe", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, customer.size());

        // fill() types the meter value and ticks the required choice in the second activity field.
        // The spinner step below picks position 1, the first entry after the blank one, which is
        // stored as report code "01".
        fill("1302");
        ((Spinner) section(ReadingContentSegnalazioneFragment.class, 0).getView().findViewById(R.id.contentReadSegnalazione)).setSelection(1);
        ((EditText) section(ReadingContentCensimentoFragment.class, 1).getView().findViewById(R.id.contentReadCensimentoTextPlain)).setText("21MA000777");
        // The camera button starts a screen for a result. takePhoto answers it for slot 1, and
        // that slot is what sets flag_foto_1 on the saved reading.
        section(ReadingContentPhotoFragment.class, 0).getView().findViewById(R.id.contentReadPhotoBtnCamera).performClick();
        takePhoto(activity, 1);
        save(activity);

        // No dialog may be showing after the save, which means no field failed validation.
        assertNull(alert());
        Lettura saved = stored(1001);
        assertEquals("LET", saved.stato);
        assertEquals("1302", saved.Rilevazioni.get(0).lettura);
        assertEquals("01", saved.segn1);
        assertEquals("21MA000777", saved.matricola_nuova);
        assertEquals(1, saved.flag_foto_1);
        assertEquals(1, saved.Fotos.size());
        assertEquals("E", saved.lettura_eseguita);
        // The upload query's arguments are used as they stand; the check only needs the saved
        // reading among its results.
        assertTrue(ReadingsDAO.getListReadingsToUpload(true, 20, 0, false, true).contains(saved));
        // the page locks showing the consumption, and the pager moves on to the next reading
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.readingMainLockScreenContainer).getVisibility());
        assertEquals("57", ((TextView) page.getView().findViewById(R.id.readingLockConsumption)).getText().toString());
        // After a successful save the pager moves exactly one reading on.
        assertEquals(idx + 1, ReadingContext.currentLetturaIdx);
    }

    /** Re-created after the app was killed, the screen reloads its list; with every reading sent it finds none. */
    @Test
    public void recreatedScreenWithNoReadingsLeftWarnsInsteadOfCrashing() {
        // Marks every reading as "SPE" so the reload below finds nothing to show.
        ActiveAndroid.getDatabase().execSQL("UPDATE letture SET stato='SPE'");
        // Clearing ReadingContext leaves no list in memory, as after the process was killed, so
        // the activity must reload the list itself. Position 3 in the extra then points into an
        // empty list.
        ReadingContext.clear();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReadingActivity.class).putExtra("POSITION_LIST", 3);
        Robolectric.buildActivity(ReadingActivity.class, i).setup();
        // The empty list gives a toast and no current reading.
        assertEquals("Nessuna lettura trovata.", ShadowToast.getTextOfLatestToast());
        assertNull(ReadingContext.getCurrentLettura());
    }

    @Test
    public void readingsOfOneConfigurationShowTheirOwnCensusFields() throws Exception {
        // Each pair is a reading id and the index of the single '1' in its 100-character
        // censimenti flag string. The trailing comment names the census field each index brings
        // up.
        for (int[] census : new int[][]{{1001, 5}, {1002, 3}}) { // anno, cifre
            Lettura lettura = stored(census[0]);
            // For 1001 this gives five zeros, a '1', then 94 zeros: 5 + 1 + 94 = 100 characters,
            // with only position 5 set.
            lettura.censimenti = "0".repeat(census[1]) + "1" + "0".repeat(99 - census[1]);
            lettura.save();
        }
        open(1001);
        // The field switched on by the flag shows as the third census section, and its hint is
        // that field's name, so each reading gets its own fields.
        assertEquals("anno", ((EditText) censusField(2, R.id.contentReadCensimentoTextInteger)).getHint().toString());
        open(1002);
        assertEquals("cifre", ((EditText) censusField(2, R.id.contentReadCensimentoTextInteger)).getHint().toString());
    }

    /**
     * Returns the view with the given id inside the n-th census section, counting from 0, of the
     * page shown.
     */
    private static View censusField(int n, int id) {
        return section(ReadingContentCensimentoFragment.class, n).getView().findViewById(id);
    }

    @Test
    public void subReportIsSavedAsItsCodeAndANumberFieldClearsToItsHeader() throws Exception {
        Lettura lettura = stored(1001);
        // The '1' sits at index 7 of a 100-character string (10 + 90), which the trailing comment
        // ties to the maker field. That field shows as a combo in the third census section.
        lettura.censimenti = "0000000100" + "0".repeat(90); // fabbricante
        lettura.save();
        // A catalogue row for ente 1 under "fabbricante" gives the maker combo one entry after its
        // blank item. Position 1 selects it, and its catalogo_id is what gets stored.
        Catalogo maker = new Catalogo();
        maker.ente_id = 1;
        maker.nome_campo = "fabbricante";
        maker.descrizione = "Itron";
        maker.save();
        ReadingActivity activity = open(1001);
        ((Spinner) censusField(2, R.id.contentReadCensimentoCombo)).setSelection(1);
        ((Spinner) section(ReadingContentSegnalazioneFragment.class, 0).getView().findViewById(R.id.contentReadSegnalazione)).setSelection(1);
        // Choosing report position 1 adds a sub-report field inside the report section. The looper
        // is drained so that field exists before subReport() looks for it.
        idle();
        subReport().setSelection(1); // A1 - Vetro del quadrante appannato, returned as its code
        // Back saves the form: the sub report is stored by its code "A1", not its label, and the
        // maker by its catalogue id.
        activity.onBackPressed();
        assertEquals("A1", stored(1001).sotto_segn1);
        assertEquals(maker.catalogo_id, stored(1001).fabbricante_nuovo);

        activity = open(1001);
        // Reopening must select the stored code again, so "A1" maps back to position 1.
        assertEquals(1, subReport().getSelectedItemPosition());
        ((Spinner) censusField(2, R.id.contentReadCensimentoCombo)).setSelection(0);
        activity.onBackPressed();
        assertEquals("A1", stored(1001).sotto_segn1);
        // Setting the maker combo back to position 0 stores 0, while the sub report stays "A1".
        assertEquals(0, stored(1001).fabbricante_nuovo);
    }

    @Test
    public void reopenedSubReportShowsOnceAndKeepsANewChoice() throws Exception {
        // a form without the accessibility field, whose first selection reloads the reports
        ActiveAndroid.getDatabase().execSQL("UPDATE configurazioni SET config_xml=replace(config_xml, 'acc_nuova', 'scala_nuova')");
        // With the replace above, the form has no accessibility field, and the first report
        // selection reloads the list of reports. That reload is the path that could show the sub
        // report twice.
        ReadingActivity activity = open(1001);
        ((Spinner) section(ReadingContentSegnalazioneFragment.class, 0).getView().findViewById(R.id.contentReadSegnalazione)).setSelection(1);
        idle();
        subReport().setSelection(1); // A1
        activity.onBackPressed();
        activity = open(1001);
        // After reopening, the report section holds a single child fragment, so the restored sub
        // report is shown once.
        assertEquals(1, section(ReadingContentSegnalazioneFragment.class, 0).getChildFragmentManager().getFragments().size());
        // A new choice on the restored field must replace the stored "A1" when back saves.
        subReport().setSelection(2); // A2
        activity.onBackPressed();
        assertEquals("A2", stored(1001).sotto_segn1);
    }

    private static Spinner subReport() {
        // The sub-report field is the first child fragment of the first report section, and its
        // choices use the census combo layout.
        Fragment field = section(ReadingContentSegnalazioneFragment.class, 0).getChildFragmentManager().getFragments().get(0);
        return field.getView().findViewById(R.id.contentReadCensimentoCombo);
    }

    @Test
    public void savedReadingStaysLockedUntilReopened() throws Exception {
        // The save marks the filled reading "LET".
        save(fillAndOpen());
        assertEquals("LET", stored(1001).stato);
        ReadingActivity activity = open(1001);
        View page = ReadingContext.currentContentFragment.getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.readingMainLockScreenContainer).getVisibility());
        // A locked page may be swiped away, and a save on it shows no dialog.
        assertTrue(activity.onSwipeOutLeft());
        save(activity);
        assertNull(alert());

        // The lock button reopens the reading: stato returns to "CAR", the overlay hides, and the
        // saved value is back in the field.
        page.findViewById(R.id.readingContentBtnLock).performClick();
        idle();
        assertEquals("CAR", stored(1001).stato);
        assertEquals(View.GONE, page.findViewById(R.id.readingMainLockScreenContainer).getVisibility());
        assertEquals("1302", ((EditText) page.findViewById(R.id.contentReadValue)).getText().toString());
    }

    /**
     * Opens reading 1001 and fills it so a save would pass, without saving.
     */
    private ReadingActivity fillAndOpen() {
        ReadingActivity activity = open(1001);
        fill("1302");
        return activity;
    }

    @Test
    public void lockOverlayForDateWindowStartTimeAndUnlockCode() throws Exception {
        Appalto appalto = appalto();
        // A flag_range_temporale of 2 locks the reading outside its date window. The overlay
        // states the window, which comes from the sample data.
        appalto.flag_range_temporale = 2;
        appalto.save();
        open(1001);
        View page = ReadingContext.currentContentFragment.getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.readingMainLockScreenContainer).getVisibility());
        assertEquals("Questo contatore può essere letto soltanto dal 02/05/2024 al 31/05/2024",
                ((TextView) page.findViewById(R.id.readingLockStatus)).getText().toString());
        // performClick returns false when the view has no click listener, so in this mode the lock
        // button gives no way to unlock.
        assertFalse(page.findViewById(R.id.readingContentBtnLock).performClick());

        appalto.flag_range_temporale = 0;
        // With the date window off and flag_ora_inizio on, the overlay asks for a start. A tap
        // hides it and sets ora_inizio on the current reading.
        appalto.flag_ora_inizio = 1;
        appalto.save();
        open(1001);
        page = ReadingContext.currentContentFragment.getView();
        assertEquals("INIZIO", ((TextView) page.findViewById(R.id.readingLockTitle)).getText().toString());
        page.findViewById(R.id.readingContentBtnLock).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.readingMainLockScreenContainer).getVisibility());
        assertNotNull(ReadingContext.getCurrentLettura().ora_inizio);

        appalto.flag_ora_inizio = 0;
        appalto.save();
        Lettura lettura = stored(1001);
        // An unlock code on the reading brings the "LETTURA BLOCCATA" overlay. The lock button
        // then asks for the code in a dialog.
        lettura.codice_sblocco = "4321";
        lettura.save();
        open(1001);
        page = ReadingContext.currentContentFragment.getView();
        assertEquals("LETTURA BLOCCATA", ((TextView) page.findViewById(R.id.readingLockTitle)).getText().toString());
        page.findViewById(R.id.readingContentBtnLock).performClick();
        // A wrong code leaves the overlay up and shows a toast. The button is tapped again to get
        // a fresh dialog for the right code.
        enter("1111");
        assertEquals("Codice di sblocco non corretto.", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.readingContentBtnLock).performClick();
        enter("4321");
        assertEquals(View.GONE, page.findViewById(R.id.readingMainLockScreenContainer).getVisibility());
    }

    /** A slow drag of the finger across the reading moves on to the next one. */
    @Test
    public void slowSwipeMovesToTheNextReading() throws Exception {
        SwipeViewPager pager = open(1001).viewPager;
        // The drag runs at mid height from 90% to 10% of the pager width, covering 80% of it.
        float y = pager.getHeight() / 2f, from = pager.getWidth() * 0.9f, to = pager.getWidth() * 0.1f;
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 40; i++) {
            // Forty moves 50 ms apart each cover a fortieth of the distance; at i = 20 the finger
            // is at 50% of the width, 1000 ms in. The release at 2050 ms comes 50 ms after the
            // last move, so the page must change on distance alone, not as a fling.
            pager.dispatchTouchEvent(MotionEvent.obtain(0, 50L * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 40, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 2050, MotionEvent.ACTION_UP, to, y, 0));
        idle();
        // The pager ends on item 1, the reading after the first.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void unsavedValueHoldsTheSwipeAndBackSavesItWithoutValidation() throws Exception {
        ReadingActivity activity = open(1001);
        // With nothing typed, the page can be swiped away.
        assertTrue(activity.onSwipeOutLeft());
        ((EditText) section(ReadingContentLetturaFragment.class, 0).getView().findViewById(R.id.contentReadValue)).setText("1302");
        // A typed but unsaved value holds the swipe, so leaving the page cannot lose it.
        assertFalse(activity.onSwipeOutLeft());

        // Back stores the typed value without the save checks. The required choice is still empty,
        // so the value is kept but stato stays "ASS" rather than "LET".
        activity.onBackPressed();
        Lettura lettura = stored(1001);
        assertEquals("1302", lettura.Rilevazioni.get(0).lettura);
        assertEquals("ASS", lettura.stato);
    }

    @Test
    public void valueTypedAndKeptByBackGetsTheTimeItWasRead() throws Exception {
        ReadingActivity activity = open(1001);
        ((EditText) section(ReadingContentLetturaFragment.class, 0).getView().findViewById(R.id.contentReadValue)).setText("1302");
        activity.onBackPressed();
        // A value kept by back also gets its reading time, not only one kept by a full save.
        assertFalse(stored(1001).Rilevazioni.get(0).ora_lettura.isEmpty());
    }

    @Test
    public void pageChangeSavesThePageLeft() throws Exception {
        ReadingActivity activity = open(1001);
        ((EditText) section(ReadingContentCensimentoFragment.class, 1).getView().findViewById(R.id.contentReadCensimentoTextPlain)).setText("21MA000777");
        // Moving the pager one page on must store the serial typed on the page it left, with no
        // save tap.
        activity.viewPager.setCurrentItem(activity.viewPager.getCurrentItem() + 1);
        idle();
        assertEquals("21MA000777", stored(1001).matricola_nuova);
    }

    @Test
    public void firstAndSecondVisitFollowTheContractRules() throws Exception {
        Appalto appalto = appalto();
        // With legge_609 on, a ripassi_609 of "5_Y" makes the first visit refused with the
        // not-possible message.
        appalto.legge_609 = 1;
        appalto.ripassi_609 = "5_Y";
        appalto.obbligo_primo_passaggio = "2*0*30*60";
        appalto.save();
        ReadingActivity activity = open(1001);
        ReadingContext.currentContentFragment.getView().findViewById(R.id.readingContentBtnFirstReading).performClick();
        assertEquals(activity.getString(R.string.alert_first_reading_doing_message_not_possible), alert());

        // With "30_D" the first visit is accepted. visit() confirms it, which records today's date
        // and moves the pager one reading on.
        appalto.ripassi_609 = "30_D";
        appalto.save();
        int idx = ReadingContext.currentLetturaIdx;
        visit(activity);
        // Visit dates are stored as dd/MM/yyyy text, so the expected value is today in that
        // format.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertEquals(today, stored(1001).data_primo_passaggio);
        assertEquals(idx + 1, ReadingContext.currentLetturaIdx);

        // A second visit on the same day is refused with the delta-time message, which carries
        // "30".
        visit(activity = open(1001));
        assertEquals(activity.getString(R.string.reading_error_delta_time_visit_registration, "30"), alert());

        Lettura lettura = stored(1001);
        // Moving the first visit back by 86 400 000 ms (24 h) lets the next visit be recorded as
        // the second, dated today.
        lettura.data_primo_passaggio = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() - 86400000L));
        lettura.save();
        visit(open(1001));
        assertEquals(today, stored(1001).data_secondo_passaggio);
    }

    @Test
    public void secondReadingLabelKeepsItsValueApartFromTheMeterReading() throws Exception {
        // Adds a second Lettura section labelled "Lettura Correttore" right after the first one in
        // the stored configuration.
        ActiveAndroid.getDatabase().execSQL("UPDATE configurazioni SET config_xml=replace(config_xml, '</Lettura>', '</Lettura><Lettura><Label>Lettura Correttore</Label></Lettura>')");
        ReadingActivity activity = open(1001);
        fill("1302");
        ((EditText) section(ReadingContentLetturaFragment.class, 1).getView().findViewById(R.id.contentReadValue)).setText("77");
        save(activity);
        assertEquals("1302", stored(1001).Rilevazioni.get(0).lettura);
        // The meter value keeps its own field, while the second section's value goes into
        // lettura_map as its label and value joined by a comma.
        assertTrue(stored(1001).Rilevazioni.get(0).lettura_map.contains("Lettura Correttore,77"));
    }

    @Test
    public void secondVisitIsRecordedOnThePageThatRecordedTheFirst() throws Exception {
        Appalto appalto = appalto();
        appalto.obbligo_primo_passaggio = "2*0*0*0";
        appalto.save();
        ReadingActivity activity = open(1001);
        int idx = ReadingContext.currentLetturaIdx;
        visit(activity);
        // The first visit moved the pager on. Going back to the saved index shows the same page,
        // where the second visit must land in data_secondo_passaggio.
        activity.viewPager.setCurrentItem(idx);
        idle();
        visit(activity);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), stored(1001).data_secondo_passaggio);
    }

    /**
     * Taps the visit button on the page shown, expects the confirmation message and presses its
     * positive button.
     */
    private static void visit(ReadingActivity activity) {
        ReadingContext.currentContentFragment.getView().findViewById(R.id.readingContentBtnFirstReading).performClick();
        assertEquals(activity.getString(R.string.alert_first_reading_doing_message), alert());
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void scannedCodeFillsTheActivityFieldAndADifferentSerialIsConfirmed() throws Exception {
        ReadingActivity activity = open(1001);
        fill("1302");
        View field = section(ReadingActContentFragment.class, 0).getView();
        // The scanned code fills the single-line text of the first activity field.
        scan(activity, field.findViewById(R.id.contentReadingActQrCode), "17MA999999");
        assertEquals("17MA999999", ((EditText) field.findViewById(R.id.contentReadingActEditText)).getText().toString());

        // The scanned serial differs from the meter's, so the save stops on a confirmation. Its
        // positive button completes the save.
        save(activity);
        assertEquals("La matricola inserita non corrisponde a quella del contatore. Sei sicuro del valore inserito?", alert());
        press(DialogInterface.BUTTON_POSITIVE);
        Lettura saved = stored(1001);
        assertEquals("LET", saved.stato);
        // The first activity entry holds the scanned value, and tag_check stays 0, so the scan did
        // not count as a tag check.
        assertEquals("17MA999999", saved.mActivities.get(0).act_value);
        // the scan was the activity field's, not a tag check
        assertEquals(0, saved.tag_check);
    }

    /**
     * Taps a QR button and answers the screen it started with RESULT_OK and the code under the
     * "result" extra. It then drains the looper so the form handles the reply.
     */
    private static void scan(ReadingActivity activity, View qrButton, String code) {
        qrButton.performClick();
        Intent scan = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", code));
        idle();
    }

    @Test
    public void scanIntoAMultiLineActivityFieldIsKept() throws Exception {
        // Changing 'single_text' to 'multi' makes the first activity field multi-line. The scan
        // must reach that box, and back must store it.
        ActiveAndroid.getDatabase().execSQL("UPDATE configurazioni SET config_xml=replace(config_xml, 'single_text', 'multi')");
        ReadingActivity activity = open(1001);
        View field = section(ReadingActContentFragment.class, 0).getView();
        scan(activity, field.findViewById(R.id.contentReadingActQrCode), "17MA999999");
        assertEquals("17MA999999", ((EditText) field.findViewById(R.id.contentReadingActEditTextMultiline)).getText().toString());
        activity.onBackPressed();
        assertEquals("17MA999999", stored(1001).mActivities.get(0).act_value);
    }

    @Test
    public void alertFormScanOnTheReadingScreenReachesItsField() throws Exception {
        // Builds an alert form with one field, "sigillo", that has a QR code button. The contract
        // is tied to it through alert_id below.
        Alerts.daily(Alerts.field(1, "T", "sigillo", true, "<QrCode>true</QrCode>"));
        Appalto appalto = appalto();
        appalto.alert_id = Alerts.ALERT_ID;
        appalto.save();
        ReadingActivity activity = open(1001);
        fill("1302");
        save(activity);
        // After the save, the alert form is the fragment tagged "alertDialog", and its QR button
        // goes through the same scan() as the form's fields.
        View alert = activity.getSupportFragmentManager().findFragmentByTag("alertDialog").getView();
        scan(activity, alert.findViewById(R.id.contentReadingActQrCode), "SIG-0042");
        // Confirming the alert lets the save finish as "LET", and the scanned code is stored as an
        // activity value under the alert's id.
        alert.findViewById(R.id.confirmButton).performClick();
        idle();
        assertEquals("LET", stored(1001).stato);
        assertEquals("SIG-0042", AttivitaDAO.getLastByEntity(Alert.class, "" + Alerts.ALERT_ID).act_value);
    }

    @Test
    public void decimalValueFiltersTheReportsOffered() throws Exception {
        Appalto appalto = appalto();
        // With decimals required, "1500.5" is accepted as a value with decimals.
        appalto.flag_richiesti_decimali = 1;
        appalto.save();
        open(1001);
        fill("1500.5");
        Spinner reports = section(ReadingContentSegnalazioneFragment.class, 0).getView().findViewById(R.id.contentReadSegnalazione);
        List<Object> offered = new ArrayList<>();
        // Reads every entry the report spinner offers once the value is typed.
        for (int i = 0; i < reports.getCount(); i++) offered.add(reports.getItemAtPosition(i));
        // above the limits: the high-consumption report is offered, the stopped-meter one is not
        assertEquals(List.of("", "01 - Lettura regolare", "03 - Consumo elevato verificato"), offered);
    }
}
