/*
 * Robolectric tests of the presa screen's dynamic form. Each test seeds an activated device and a
 * water census tied to form 9, and declares the form's fields with Alerts.form. It then opens
 * PuntoPresaActivity and works the field fragments, which the form container's child fragment
 * manager returns in the declared field order. Saving goes through onSaveButtonClicked, and the
 * helper value reads back the Attivita row stored for each field name against presa 471100, so
 * each assertion checks the text that a field kind finally stores.
 */
package it.fenletec.gea5.activities.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.fenletec.gea5.Activated;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.Synced;
import it.fenletec.gea5.activities.alert.Alerts;
import it.fenletec.gea5.activities.main.MainMenuActivity;
import it.fenletec.gea5.activities.puntiprese.Census;
import it.fenletec.gea5.activities.puntiprese.PuntoPresaActivity;
import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.ActivityOperation;
import it.fenletec.gea5.db.entities.Attivita;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.PuntoPresa;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FormFragmentTest {

    /**
     * Stores a checklist operation for entity 1 whose description repeats its code and whose
     * ordine equals its id, so operation(1, "PUL") is listed before operation(2, "SOS").
     */
    private static void operation(int id, String code) {
        ActivityOperation operation = new ActivityOperation();
        operation.id = id;
        operation.entity_id = 1;
        operation.code = code;
        operation.description = code;
        operation.ordine = id;
        operation.save();
    }

    /**
     * Finds the single Attivita saved under a field name and asserts it belongs to presa 471100
     * before returning its value. With no such row, attivita is null and the test fails here.
     */
    private static String value(String name) {
        Attivita attivita = new Select().from(Attivita.class).where("act_name = ?", name).executeSingle();
        assertEquals("punti_presa", attivita.entita_tipo);
        assertEquals("471100", attivita.entita_id);
        return attivita.act_value;
    }

    @Test
    public void everyKindOfFieldIsFilledAndSavedWithThePresa() throws Exception {
        Activated.seed("http://127.0.0.1:9/");
        ConfigurazioneCensimentoPrese census = Census.water();
        // Saved before the screen opens, because the intent passes only the census id and the
        // screen reads the stored row.
        census.foto_punto_presa = 0;
        census.punto_presa_form_id = 9;
        census.save();
        // One field of each kind code C, L, K and T. Their fragments come back in this order, so
        // fields.get(0) is accessibile and fields.get(3) is sigillo.
        Alerts.form(Alerts.field(1, "C", "accessibile", true, "<ChoiceA>Sì</ChoiceA><ChoiceB>No</ChoiceB>"),
                Alerts.field(2, "L", "esito", false, ""),
                Alerts.field(3, "K", "operazioni", false, ""),
                Alerts.field(4, "T", "sigillo", true, "<QrCode>true</QrCode>"));
        // The only catalogue entry for the esito field. Selecting position 1 of its spinner picks
        // it, and the field saves its catalogo_id, 51, rather than its description.
        Catalogo esito = new Catalogo();
        esito.catalogo_id = 51;
        esito.ente_id = 1;
        esito.nome_campo = "esito";
        esito.descrizione = "Cassetta integra";
        esito.save();
        operation(1, "PUL");
        operation(2, "SOS");
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        // No punto_presa_id extra, so the screen creates a new presa whose code is typed into
        // codicePresaText below.
        Intent create = new Intent(RuntimeEnvironment.getApplication(), PuntoPresaActivity.class).putExtra("configurazione", census.getId());
        PuntoPresaActivity screen = Robolectric.buildActivity(PuntoPresaActivity.class, create).setup().get();
        List<Fragment> fields = screen.getSupportFragmentManager().findFragmentById(R.id.formContainer).getChildFragmentManager().getFragments();

        ((EditText) screen.findViewById(R.id.codicePresaText)).setText("471100");
        ((RadioButton) fields.get(0).getView().findViewById(R.id.contentReadingActChoiceB)).setChecked(true);
        ((Spinner) fields.get(1).getView().findViewById(R.id.contentReadingActCombo)).setSelection(1);
        Synced.idle();
        // Clicking the checklist text opens a list dialog of the operations. Item 1 is SOS, and
        // the positive button confirms the choice.
        fields.get(2).getView().findViewById(R.id.contentReadingActText).performClick();
        AlertDialog operations = (AlertDialog) ShadowDialog.getLatestDialog();
        operations.getListView().performItemClick(null, 1, 1);
        operations.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Synced.idle();
        // the seal's code is still missing
        screen.onSaveButtonClicked(null);
        // sigillo is still empty here, and this save stores no presa.
        assertNull(PreseDAO.getPuntoPresaById("471100"));

        fields.get(3).getView().findViewById(R.id.contentReadingActQrCode).performClick();
        // The QR button starts QrCodeActivity for a result. The scanned code comes back under the
        // "result" extra and fills the sigillo field.
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(QrCodeActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "SIG-0042"));
        screen.onSaveButtonClicked(null);

        // A choice field saves the chosen label (ChoiceB, "No"). A checklist saves each chosen
        // code followed by a dash, so SOS gives "SOS-".
        assertEquals("No", value("accessibile"));
        assertEquals("51", value("esito"));
        assertEquals("SOS-", value("operazioni"));
        assertEquals("SIG-0042", value("sigillo"));
    }

    @Test
    public void defaultChecklistAndScannedNotesAreSavedWithAnExistingPresa() throws Exception {
        Activated.seed("http://127.0.0.1:9/");
        ConfigurazioneCensimentoPrese census = Census.water();
        census.foto_punto_presa = 0;
        census.punto_presa_form_id = 9;
        census.save();
        // Existing presa 471100 whose note holds "PUL-", in the same format a checklist saves.
        PuntoPresa presa = Census.presa(census, "471100", 1000);
        presa.note = "PUL-";
        presa.save();
        // The checklist takes its default from the presa's note through DefaultValueField.
        // annotazioni is a multi-line text that can also be filled from a scan.
        Alerts.form(Alerts.field(1, "K", "operazioni", true, "<DefaultValueField>note</DefaultValueField>"),
                Alerts.field(2, "T", "annotazioni", true, "<TextType>multi</TextType><QrCode>true</QrCode>"));
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        // With punto_presa_id, the screen edits the stored presa instead of creating one.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), PuntoPresaActivity.class)
                .putExtra("punto_presa_id", "471100").putExtra("configurazione", census.getId());
        PuntoPresaActivity screen = Robolectric.buildActivity(PuntoPresaActivity.class, edit).setup().get();
        List<Fragment> fields = screen.getSupportFragmentManager().findFragmentById(R.id.formContainer).getChildFragmentManager().getFragments();

        fields.get(1).getView().findViewById(R.id.contentReadingActQrCode).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "Cassetta sostituita"));
        screen.onSaveButtonClicked(null);

        // The checklist is never touched, so the default taken from the note is saved unchanged.
        assertEquals("PUL-", value("operazioni"));
        assertEquals("Cassetta sostituita", value("annotazioni"));
    }

    @Test
    public void formIsShownOnceAfterTheScreenTurns() throws Exception {
        Activated.seed("http://127.0.0.1:9/");
        ConfigurazioneCensimentoPrese census = Census.water();
        census.punto_presa_form_id = 9;
        census.save();
        Alerts.form(Alerts.field(1, "C", "accessibile", true, "<ChoiceA>Sì</ChoiceA><ChoiceB>No</ChoiceB>"),
                Alerts.field(2, "T", "sigillo", false, ""));
        Intent create = new Intent(RuntimeEnvironment.getApplication(), PuntoPresaActivity.class).putExtra("configurazione", census.getId());
        ActivityController<PuntoPresaActivity> screen = Robolectric.buildActivity(PuntoPresaActivity.class, create).setup();

        // Recreating the activity, as a screen turn does, restores its fragments. Exactly one form
        // fragment with its two field fragments must remain, so the form is not added a second
        // time on restore.
        screen.recreate();
        Synced.idle();
        List<Fragment> forms = screen.get().getSupportFragmentManager().getFragments();
        assertEquals(1, forms.size());
        assertEquals(2, forms.get(0).getChildFragmentManager().getFragments().size());
    }
}
