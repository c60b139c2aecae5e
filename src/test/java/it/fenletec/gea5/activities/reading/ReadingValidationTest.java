/*
 * Robolectric tests of the rules applied when a reading is saved, built on the statically imported
 * ReadingForm helpers (seed, open, fill, save, press, alert, stored, appalto, section, idle,
 * takePhoto, close). Each test changes the contract (Appalto), a meter type (Contatore) or stored
 * rows through their save(), opens a reading and tries to save it. It then checks the alert text
 * or the stored row: "ASS" while a save is refused, "LET" once it goes through. Some contract
 * changes are made after the form is open and still take effect at the next save. setUp seeds the
 * data and keeps the Office, whose server tearDown stops after closing.
 */
package it.fenletec.gea5.activities.reading;

import static it.fenletec.gea5.activities.reading.ReadingForm.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.fenletec.gea5.Office;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.content.ReadingActContentFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentLetturaFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentMagazzinoConsumabiliFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentMagazzinoFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentPhotoFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentSegnalazioneFragment;
import it.fenletec.gea5.activities.reading.content.ReadingDiagnosticaFragment;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Contatore;
import it.fenletec.gea5.db.entities.Diagnostica;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Each family of save rules refuses with its message, then lets the corrected reading through. */
@RunWith(RobolectricTestRunner.class)
public class ReadingValidationTest {
    /**
     * Kept only so tearDown can stop its server after each test.
     */
    private Office office;

    @Before
    public void setUp() throws Exception {
        office = seed();
    }

    @After
    public void tearDown() {
        // The form is closed before the server is stopped.
        close();
        office.server.stop();
    }

    /**
     * Value field of the nth reading section. In the band test, 0 is the totalizer and 1 and 2 are
     * the two bands.
     */
    private static EditText value(int n) {
        return section(ReadingContentLetturaFragment.class, n).getView().findViewById(R.id.contentReadValue);
    }

    private static void segnalazione(int position) {
        ((Spinner) section(ReadingContentSegnalazioneFragment.class, 0).getView().findViewById(R.id.contentReadSegnalazione)).setSelection(position);
        // Lets the spinner's selection be handled before the next save.
        idle();
    }

    @Test
    public void requiredFieldAndAnomalyCodeRules() throws Exception {
        ReadingActivity activity = open(1001);
        value(0).setText("1302");
        save(activity);
        assertEquals("Il campo Sigillo integro è obbligatorio.", alert());

        // no value: the contract wants an anomaly code instead
        fill("");
        save(activity);
        assertEquals(activity.getString(R.string.reading_error_no_segn), alert());

        // a value out of the limits needs one when the contract says so
        Appalto appalto = appalto();
        appalto.obbligo_segn_su_consumo_anomalo = 1;
        appalto.obbligo_segn_su_consumo_alto = 1;
        appalto.save();
        value(0).setText("1500");
        save(activity);
        assertEquals(activity.getString(R.string.reading_error_anomaly_segn), alert());
        // None of the three refused saves stored anything, so the reading is still "ASS".
        assertEquals("ASS", stored(1001).stato);
    }

    @Test
    public void valueOutOfLimitsIsConfirmedOrRefused() throws Exception {
        ReadingActivity activity = open(1001);
        fill("1500");
        save(activity);
        assertTrue(alert().startsWith(activity.getString(R.string.anomaly_higher)));
        // Declining the out-of-limits prompt leaves the reading unsaved. Confirming it on the next
        // try saves it with flag_lettura "A".
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("ASS", stored(1001).stato);

        save(activity);
        press(DialogInterface.BUTTON_POSITIVE);
        Lettura saved = stored(1001);
        assertEquals("LET", saved.stato);
        assertEquals("A", saved.flag_lettura);
    }

    @Test
    public void valueBelowThePreviousIsARolloverWhenTheReaderSaysSo() throws Exception {
        ReadingActivity activity = open(1001);
        // The page is captured before saving because the consumption field is read from it after
        // the rollover is confirmed.
        View page = ReadingContext.currentContentFragment.getView();
        fill("10");
        save(activity);
        // The neutral button is the reader's way of saying the meter rolled over, which sets
        // flag_giro_contatore and flag "G".
        press(DialogInterface.BUTTON_NEUTRAL);
        Lettura saved = stored(1001);
        assertEquals("LET", saved.stato);
        assertEquals(1, saved.flag_giro_contatore);
        assertEquals("G", saved.flag_lettura);
        // 5 digits: 1245 -> 99999 -> 00000 -> 10
        assertEquals("98765", ((TextView) page.findViewById(R.id.readingLockConsumption)).getText().toString());
    }

    @Test
    public void anomalousValueIsReadAgainBeforeItIsAccepted() throws Exception {
        Appalto appalto = appalto();
        // With one retry, the first anomalous save clears the value and asks for it again.
        // Entering the same 1500 a second time reaches the normal higher-than-expected prompt.
        appalto.num_retry_lettura_anomala = 1;
        appalto.save();
        ReadingActivity activity = open(1001);
        fill("1500");
        save(activity);
        assertEquals(activity.getString(R.string.reading_error_anomaly_retry), alert());
        assertEquals("", value(0).getText().toString());

        value(0).setText("1500");
        save(activity);
        assertTrue(alert().startsWith(activity.getString(R.string.anomaly_higher)));
    }

    @Test
    public void photosAskedByTheAnomalyCodeAndTheContract() throws Exception {
        ReadingActivity activity = open(1001);
        fill("");
        segnalazione(1); // 11 - Quadrante illeggibile, one photo
        save(activity);
        assertEquals("La segnalazione 11 richiede 1 foto.", alert());

        Appalto appalto = appalto();
        // Even though the anomaly code's own rule wants one photo, the contract's requirement of
        // two refuses a save with one. Lowering it to 1 lets the save through.
        appalto.obbligo_due_foto = 2;
        appalto.save();
        section(ReadingContentPhotoFragment.class, 0).getView().findViewById(R.id.contentReadPhotoBtnCamera).performClick();
        takePhoto(activity, 1);
        save(activity);
        assertEquals(activity.getString(R.string.reading_error_no_photo), alert());

        appalto.obbligo_due_foto = 1;
        appalto.save();
        save(activity);
        Lettura saved = stored(1001);
        assertEquals("LET", saved.stato);
        assertEquals("11", saved.segn1);
        // No value was entered, so the reading is stored as not performed ("N") with anomaly code
        // 11.
        assertEquals("N", saved.lettura_eseguita);
    }

    @Test
    public void bandsShowTheirOwnPreviousReadingAndDigitsAndSumToTheTotalizer() throws Exception {
        LetturaRilevazione total = stored(1002).Rilevazioni.get(0);
        // The totalizer is made its own parent, and the two bands point at it. Each band's
        // previous reading is its id mod 1000 (102 and 103), and each accepts 3 digits.
        total.padre_id = total.rilevazione_id;
        total.save();
        for (int id : new int[]{5102, 5103}) {
            LetturaRilevazione band = new LetturaRilevazione();
            band.rilevazione_id = id;
            band.let_lettura_id = 1002;
            band.padre_id = total.rilevazione_id;
            band.tipo_rilevazione = "L";
            band.lettura = "";
            band.lettura_precedente_ente = "" + id % 1000;
            band.lunghezza_max = 3;
            band.save();
        }
        ReadingActivity activity = open(1002);
        // Section 2 is the second band, and it shows its own previous reading 103 rather than the
        // totalizer's.
        assertEquals("Ultima lettura: 103 (14/11/2023)", ((TextView) section(ReadingContentLetturaFragment.class, 2)
                .getView().findViewById(R.id.contentReadingActLastReading)).getText().toString());
        fill("1000");
        value(1).setText("600");
        save(activity);
        // A totalizer plus only one band is refused: once a band is filled, all bands must be.
        assertEquals("Devi inserire il valore nelle fasce orarie. Se non hai questi dati devi inserire almeno il valore del totalizzatore.", alert());

        // 3801 is cut to the 3 allowed digits, 380. The totalizer then becomes the band sum, 600 +
        // 380 = 980, and is locked.
        value(2).setText("3801");
        assertEquals("380", value(2).getText().toString());
        assertEquals("980", value(0).getText().toString());
        assertFalse(value(0).isEnabled());
        save(activity);
        assertEquals("LET", stored(1002).stato);
    }

    @Test
    public void readingOutsideItsDateWindowIsConfirmedFirst() throws Exception {
        Appalto appalto = appalto();
        appalto.flag_range_temporale = 1;
        appalto.save();
        ReadingActivity activity = open(1001);
        fill("1302");
        save(activity);
        // With the date-window rule on, saving first asks for confirmation, and the positive
        // button saves.
        assertEquals(activity.getString(R.string.alert_range_time_text), alert());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("LET", stored(1001).stato);
    }

    @Test
    public void law609ContractSavesAReadingWithNoAccessibilityCode() throws Exception {
        Appalto appalto = appalto();
        appalto.legge_609 = 1;
        appalto.save();
        Lettura lettura = stored(1001);
        // Under the law-609 contract, a missing accessibility code does not block the save.
        lettura.acc = null;
        lettura.save();
        ReadingActivity activity = open(1001);
        fill("1302");
        save(activity);
        assertEquals("LET", stored(1001).stato);
    }

    @Test
    public void firstVisitRuleWithAnEmptyModeLetsTheReadingBeSaved() throws Exception {
        Appalto appalto = appalto();
        appalto.obbligo_primo_passaggio = "*1*0*0";
        appalto.save();
        ReadingActivity activity = open(1001);
        fill("1302");
        save(activity);
        assertEquals("LET", stored(1001).stato);
    }

    @Test
    public void limitsComputedByTheContractKeepTheirTolerance() throws Exception {
        Appalto appalto = appalto();
        appalto.calcolo_consumo_terminale = 2;
        appalto.consumo_minimo = 1;
        appalto.save();
        Lettura lettura = stored(1001);
        lettura.consumo_annuo = 730;
        lettura.data_lettura_precedente_ente = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() - 30 * 86400000L));
        lettura.save();
        ReadingActivity activity = open(1001);
        fill("1305");
        save(activity);
        // No alert: 1305 lies inside the computed range, so the save needs no confirmation.
        assertNull(alert());
        LetturaRilevazione saved = stored(1001).Rilevazioni.get(0);
        // 730 a year over 30 days: 60 more than the previous 1245, plus or minus half (perc 50)
        assertEquals("1275", saved.limite_minimo);
        assertEquals("1335", saved.limite_massimo);
    }

    @Test
    public void diagnosticCodesJoinedByTheirSeparatorSaveReadBackAndClear() throws Exception {
        // Two required entries joined by "|". Position 1 of each entry's spinner is that entry's
        // only code, and the joined codes are stored in portata_nuova.
        diagnosticMeter(2, "|", "A1", "B2");
        ReadingActivity activity = open(1001);
        fill("1302");
        code(0).setSelection(1);
        code(1).setSelection(1);
        save(activity);
        assertNull(alert());
        assertEquals("LET", stored(1001).stato);
        assertEquals("A1|B2", stored(1001).portata_nuova);

        activity = reopen();
        // The stored "A1|B2" is split back into the entries. Clearing a required one then refuses
        // the save.
        assertEquals(1, code(1).getSelectedItemPosition());
        code(1).setSelection(0);
        save(activity);
        assertEquals(activity.getString(R.string.warning_diagnostics_unfilled), alert());
    }

    @Test
    public void diagnosticCodesReopenInTheEntriesWhoseListsHoldThem() throws Exception {
        // Three entries, two of them required, plus a free note. Entry 0 is left empty, so only W1
        // and T1 are joined, followed by the note text.
        Contatore meter = diagnosticMeter(2, ";", "E1", "W1", "T1");
        meter.nota = 1;
        meter.save();
        ReadingActivity activity = open(1001);
        fill("1302");
        code(1).setSelection(1);
        code(2).setSelection(1);
        note().setText("chiusino rotto");
        save(activity);
        assertEquals("W1;T1;chiusino rotto", stored(1001).portata_nuova);

        activity = reopen();
        assertEquals("chiusino rotto", note().getText().toString());
        // On reopen, each stored code returns to the entry whose list holds it and the note to the
        // note field. A save without changes therefore stores the same string.
        save(activity); // saved again without re-entering
        assertNull(alert());
        assertEquals("W1;T1;chiusino rotto", stored(1001).portata_nuova);
    }

    @Test
    public void batteryCodeIsReadAsAWholeCodeAndSavedOnce() throws Exception {
        Contatore meter = diagnosticMeter(1, ";", "W1");
        meter.nota = 1;
        meter.codice_batteria = "BAT";
        meter.save();
        Lettura lettura = stored(1001);
        // The battery code is stored after the diagnostic codes. Saving must keep exactly one
        // "BAT", and "BATTUTO" must not be taken for the battery code.
        lettura.portata_nuova = "W1;BAT";
        lettura.save();
        ReadingActivity activity = open(1001);
        fill("1302");
        save(activity);
        assertEquals("W1;BAT", stored(1001).portata_nuova);

        lettura = stored(1001);
        lettura.portata_nuova = "W1;BATTUTO";
        lettura.save();
        save(reopen());
        assertEquals("W1;BATTUTO", stored(1001).portata_nuova);
    }

    /** Reading 1001 gets a meter type of one diagnostic entry per code, each entry listing its code. */
    private static Contatore diagnosticMeter(int required, String separator, String... codes) {
        Contatore meter = new Contatore();
        meter.codice_identificativo = "G4-D";
        meter.numero_voci = codes.length;
        meter.num_obbligo_voci = required;
        meter.separatore = separator;
        meter.save();
        for (int voce = 0; voce < codes.length; voce++) {
            Diagnostica d = new Diagnostica();
            d.contatore_id = meter.id;
            d.voce = voce;
            d.codice = d.descrizione = codes[voce];
            d.save();
        }
        Lettura lettura = stored(1001);
        // The meter type reaches the reading only through its identifier "G4-D" in portata.
        lettura.portata = "G4-D";
        lettura.save();
        return meter;
    }

    /** Reading 1001 opened again, its saved form unlocked for changes. */
    private static ReadingActivity reopen() {
        ReadingActivity activity = open(1001);
        ReadingContext.currentContentFragment.getView().findViewById(R.id.readingContentBtnLock).performClick();
        // Lets the unlock take effect before fields are read or changed.
        idle();
        return activity;
    }

    private static EditText note() {
        // The note sits in the slot after the code entries, which is slot 3 in the three-code
        // test.
        return entry(3).findViewById(R.id.contentReadCensimentoTextPlain);
    }

    private static Spinner code(int slot) {
        return entry(slot).findViewById(R.id.contentReadCensimentoCombo);
    }

    private static View entry(int slot) {
        // Entry slots are the diagnostic section's child fragments, in the order they were added.
        return section(ReadingDiagnosticaFragment.class, 0).getChildFragmentManager().getFragments().get(slot).getView();
    }

    @Test
    public void warehouseSerialAndConsumablesComeFromTheStockLoaded() throws Exception {
        ReadingActivity activity = open(1001);
        fill("1302");
        EditText serial = section(ReadingContentMagazzinoFragment.class, 0).getView().findViewById(R.id.contentReadingMagazzinoEditText);
        serial.setText("SG249999");
        save(activity);
        // SG249999 is refused because it is not in the stock loaded on the device. SG240101 is.
        assertEquals("Il valore inserito per il campo Nuovo sigillo non è valido in quanto la matricola non risulta caricata su questo terminale.", alert());
        serial.setText("SG240101");
        ReadingContentMagazzinoConsumabiliFragment consumables = section(ReadingContentMagazzinoConsumabiliFragment.class, 0);
        consumables.getView().findViewById(R.id.contentReadingMagazzinoConsumabiliAddButton).performClick();
        idle();
        View dialog = ((DialogFragment) consumables.getChildFragmentManager().findFragmentByTag("consumabili_dialog")).getView();
        ((EditText) dialog.findViewById(R.id.quantitaEditText)).setText("3");
        dialog.findViewById(R.id.confirmButton).performClick();
        save(activity);
        assertEquals("installato", CommonsDAO.getMagazzinoByArticoloAndMatricola("sigillo", "SG240101").stato);
        // Adding 3 gaskets takes the stock from 20 to 17, and the serial is marked installed.
        assertEquals(17, CommonsDAO.getConsumabileByArticoloAndEnte("Guarnizione 3/4\"", 1).quantita_residua);

        // reopened later and saved again: the serial is still the reading's
        activity = reopen();
        // Reopening the saved reading releases its serial and returns the gaskets: the stato is
        // empty again and the quantity is back to 20. Saving again installs the serial once more.
        assertEquals("", CommonsDAO.getMagazzinoByArticoloAndMatricola("sigillo", "SG240101").stato);
        assertEquals(20, CommonsDAO.getConsumabileByArticoloAndEnte("Guarnizione 3/4\"", 1).quantita_residua);
        save(activity);
        assertEquals("LET", stored(1001).stato);
        assertEquals("installato", CommonsDAO.getMagazzinoByArticoloAndMatricola("sigillo", "SG240101").stato);
    }
}
