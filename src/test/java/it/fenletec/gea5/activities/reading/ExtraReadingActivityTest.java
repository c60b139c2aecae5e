/*
 * Robolectric tests for extra readings started from the drawer's "Lettura extra" item. The helpers
 * open the hub, start the extra reading screen, fill every field and the census choice, optionally
 * shoot a photo through the PhotoCamera shadow, and save. The tests check that a complete reading
 * is stored with its photo links and photo flags, both normally and after a screen turn. They also
 * check that photos can be skipped when the contract asks for none, and that missing data or no
 * readings to work bring up the expected alerts.
 */
package it.fenletec.gea5.activities.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import it.fenletec.gea5.R;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.LetturaFoto;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoCamera.class)
public class ExtraReadingActivityTest {

    @After
    public void tearDown() {
        Hub.close();
    }

    /** The drawer's "Lettura extra" for the one ente with readings. */
    private static ExtraReadingActivity openFromDrawer(String... sql) throws Exception {
        RecyclerView drawer = Hub.open(sql).findViewById(R.id.drawer_recycler_view);
        drawer.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The drawer tap only starts the extra reading screen; it is built from that started
        // intent.
        return Robolectric.buildActivity(ExtraReadingActivity.class, Hub.started()).setup().get();
    }

    private static void type(ExtraReadingActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void fillWithAPhotoAndSave(ExtraReadingActivity activity) {
        // The reading has to be filled before the camera button, since the camera asks for the
        // serial first.
        fill(activity);
        activity.findViewById(R.id.contentReadPhotoBtnCamera).performClick();
        PhotoCamera.shoot(activity);
        activity.findViewById(R.id.content_save).performClick();
    }

    private static void fill(ExtraReadingActivity activity) {
        type(activity, R.id.content_lettura_value, "345");
        type(activity, R.id.content_matricola_value, "19MA000123");
        type(activity, R.id.content_calibro_value, "G4");
        type(activity, R.id.content_localita_value, "Treviglio");
        type(activity, R.id.content_cap_value, "24047");
        type(activity, R.id.content_address_value, "Via Roma");
        type(activity, R.id.content_number_value_1, "12");
        ((Spinner) activity.findViewById(R.id.contentReadCensimentoCombo)).setSelection(1);
    }

    @Test
    public void extraReadingWithAPhotoIsStored() throws Exception {
        ExtraReadingActivity activity = openFromDrawer();
        fillWithAPhotoAndSave(activity);

        assertTrue(activity.isFinishing());
        LetturaExtra stored = new Select().from(LetturaExtra.class).executeSingle();
        assertEquals("19MA000123", stored.matricola);
        // The typed caliber "G4" is stored as classe "4".
        assertEquals("4", stored.classe);
        assertEquals(1, stored.ente_id);
        // Photos are linked to the extra reading by its lettura_extra_id in their lettura_id
        // column.
        List<LetturaFoto> fotos = new Select().from(LetturaFoto.class).where("lettura_id = ?", stored.lettura_extra_id).execute();
        assertEquals(1, fotos.size());
        assertEquals(1, stored.flag_foto_1);
        // One photo sets only the first photo flag.
        assertEquals(0, stored.flag_foto_2);
    }

    @Test
    public void extraReadingWithoutPhotosIsStoredWhenTheContractAsksNone() throws Exception {
        // With extra_num_foto at 0 the contract asks for no photos, so the save goes through
        // without one.
        ExtraReadingActivity activity = openFromDrawer("UPDATE appalto SET extra_num_foto=0");
        fill(activity);
        activity.findViewById(R.id.content_save).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(1, new Select().from(LetturaExtra.class).count());
    }

    @Test
    public void extraReadingIsStoredAfterTheScreenIsTurned() throws Exception {
        RecyclerView drawer = Hub.open().findViewById(R.id.drawer_recycler_view);
        drawer.findViewHolderForAdapterPosition(1).itemView.performClick();
        // recreate rebuilds the screen as a turn would, before anything is typed.
        ExtraReadingActivity activity = Robolectric.buildActivity(ExtraReadingActivity.class, Hub.started()).setup().recreate().get();
        fillWithAPhotoAndSave(activity);

        assertTrue(activity.isFinishing());
        assertEquals(1, new Select().from(LetturaExtra.class).count());
    }

    @Test
    public void missingFieldsAreRefused() throws Exception {
        ExtraReadingActivity activity = openFromDrawer();
        activity.findViewById(R.id.contentReadPhotoBtnCamera).performClick();
        // The camera alone is refused until a serial is entered.
        assertEquals(activity.getString(R.string.reading_error_no_matricola_before_photo), ReadingForm.alert());
        activity.findViewById(R.id.content_save).performClick();
        assertEquals(activity.getString(R.string.reading_error_no_reading), ReadingForm.alert());
        // Saving with nothing typed gives the no-reading alert, and no extra reading is stored.
        assertEquals(0, new Select().from(LetturaExtra.class).count());
    }

    @Test
    public void noReadingsToWorkShowsTheMessage() throws Exception {
        // Setting every reading to state SPE leaves none to work, so the drawer item shows the
        // message instead of opening the screen.
        RecyclerView drawer = Hub.open("UPDATE letture SET stato='SPE'").findViewById(R.id.drawer_recycler_view);
        drawer.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Devi selezionare una lavorazione per poter effettuare una lettura extra.", ReadingForm.alert());
    }
}
