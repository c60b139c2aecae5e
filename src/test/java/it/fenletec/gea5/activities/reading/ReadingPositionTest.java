package it.fenletec.gea5.activities.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.map.MapActivity;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.hoststub.playservices.MapsStandIn.MapStandIn;

/** Where a saved reading was taken: the fused location, or a point picked on the map. */
@RunWith(RobolectricTestRunner.class)
public class ReadingPositionTest {
    // a form with the reading alone
    private static final String FORM = "UPDATE configurazioni SET config_xml='<Views><Lettura><Label>Lettura</Label></Lettura></Views>'";

    @After
    public void tearDown() {
        Hub.close();
    }

    private static ReadingActivity save(ReadingActivity reading) throws InterruptedException {
        ((EditText) reading.findViewById(R.id.contentReadValue)).setText("1300");
        reading.findViewById(R.id.readingContentBtnSave).performClick();
        Hub.waitFor(() -> true);
        return reading;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Looking at the reading's point on the map screen and going back leaves the position to the fix. */
    @Test
    public void savedReadingGetsTheFusedLocation() throws Exception {
        Hub.open(FORM);
        MapSteps.fix(45.5213, 9.5927);
        ReadingActivity reading = MapSteps.reading(0);
        MapSteps.map(reading).mapBtnBackClick(null);
        save(reading);
        Lettura saved = ReadingsDAO.getLetturaById(1001);
        assertEquals("LET", saved.stato);
        assertEquals("45.5213", saved.latitudine);
        assertEquals("9.5927", saved.longitudine);
        assertEquals("4.0", saved.accuracy);
    }

    /** Saved without a fix, the reading has no position: the hub's map leaves it out. */
    @Test
    public void readingSavedWithoutAFixStaysOffTheMap() throws Exception {
        Hub.open(FORM);
        save(MapSteps.reading(0));
        Hub.mode(2);
        View page = Hub.page(0).getView();
        MapStandIn map = MapStandIn.on(page);
        Hub.waitFor(() -> map.markers.size() == 2);
        assertEquals("0", ((TextView) page.findViewById(R.id.map_counter_done)).getText().toString());
    }

    /**
     * Without a precise enough fix the save asks for the point on the map: confirming before a tap
     * is refused, a tap places the marker, and the point is saved as the reading's manual position.
     */
    @Test
    public void pointPickedOnTheMapIsSaved() throws Exception {
        Hub.open(FORM, "UPDATE appalto SET precisione_minima_gps=10");
        ReadingActivity reading = save(MapSteps.reading(0));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hub.idle();
        Intent pick = Shadows.shadowOf(reading).getNextStartedActivityForResult().intent;
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, pick);
        Shadows.shadowOf(controller.get()).setCallingActivity(new ComponentName(reading, ReadingActivity.class));
        MapActivity screen = controller.setup().get();
        Hub.idle();
        MapStandIn map = MapStandIn.on(screen.getWindow().getDecorView());

        screen.findViewById(R.id.map_button_change_marker).performClick();
        assertEquals(screen.getString(R.string.map_marker_not_correct_text), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(screen.isFinishing());
        map.tap(new LatLng(45.52135, 9.59275));
        screen.findViewById(R.id.map_button_change_marker).performClick();
        ShadowActivity picked = Shadows.shadowOf(screen);
        assertEquals(Activity.RESULT_OK, picked.getResultCode());
        Shadows.shadowOf(reading).receiveResult(pick, picked.getResultCode(), picked.getResultIntent());
        Hub.waitFor(() -> true);

        Lettura saved = ReadingsDAO.getLetturaById(1001);
        assertEquals("LET", saved.stato);
        assertEquals("45.52135", saved.latitudine);
        assertEquals("9.59275", saved.longitudine);
        assertEquals(1, saved.coordinate_manuali);
    }
}
