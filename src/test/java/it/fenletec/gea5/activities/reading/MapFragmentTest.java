package it.fenletec.gea5.activities.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.navigation.geo.ActivityNavFilters;
import it.fenletec.hoststub.playservices.MapsStandIn.MapStandIn;
import it.fenletec.hoststub.playservices.MapsStandIn.MarkerStandIn;

import java.util.concurrent.TimeUnit;

/** The readings hub in map mode, on the Play-services maps stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    @After
    public void tearDown() {
        Hub.close();
    }

    /** Map mode with a GPS fix: the map, once its markers (count given) are drawn. */
    private static MapStandIn map(int markers) throws InterruptedException {
        MapSteps.fix(45.5213, 9.5927);
        Hub.mode(2);
        MapStandIn map = MapStandIn.on(Hub.page(0).getView());
        Hub.waitFor(() -> map.markers.size() == markers);
        return map;
    }

    private static MarkerStandIn at(MapStandIn map, double latitude) {
        return map.markers.stream().filter(m -> m.position.latitude == latitude).findFirst().get();
    }

    private static float hue(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(ContextCompat.getColor(Hub.hub, color), hsv);
        return hsv[0];
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Readings at one point share a marker, coloured by their state: to do, radio, both, done. */
    @Test
    public void groupsShowAsMarkersInTheirStateColour() throws Exception {
        Hub.open("UPDATE letture SET stato='LET', latitudine='45.523', longitudine='9.595' WHERE lettura_id=1005",
                "UPDATE letture SET latitudine='45.522', longitudine='9.594' WHERE lettura_id IN (1004, 1006)",
                "UPDATE letture SET matricola_radio='87654321' WHERE lettura_id=1006");
        MapStandIn map = map(4);
        assertEquals(hue(R.color.colorMapReadingNormal), (float) at(map, 45.52127).icon, 0);
        assertEquals(hue(R.color.colorMapReadingRadio), (float) at(map, 45.52141).icon, 0);
        assertEquals(hue(R.color.colorMapReadingMix), (float) at(map, 45.522).icon, 0);
        assertEquals(hue(R.color.colorMapReadingDone), (float) at(map, 45.523).icon, 0);
        View page = Hub.page(0).getView();
        assertEquals("5", text(page, R.id.map_counter_todo));
        assertEquals("1", text(page, R.id.map_counter_done));
        assertEquals(new LatLng(45.5213, 9.5927), map.camera.target);
    }

    /** Six groups within a few metres gather into one cluster marker, its icon showing their count. */
    @Test
    public void nearbyGroupsGatherIntoACluster() throws Exception {
        Hub.open("UPDATE letture SET latitudine=CAST(45.5211 + (lettura_id - 1000) * 0.0001 AS TEXT), longitudine='9.593' WHERE lettura_id > 1003");
        MapStandIn map = map(1);
        assertTrue(map.markers.get(0).icon instanceof Bitmap);
    }

    /**
     * Tapping a marker shows its address and people; tapping that window lists them, and a row
     * opens. Turning the device then recreates the hub, which comes back on its first page.
     */
    @Test
    public void infoWindowListsThePointsReadings() throws Exception {
        Hub.open();
        MapStandIn map = map(2);
        map.tap(at(map, 45.52127));
        ViewGroup window = (ViewGroup) map.infoWindow;
        assertEquals("Via Roma 12", text(window, R.id.indirizzoText));
        assertEquals("Colombo Anna", ((TextView) window.getChildAt(2)).getText().toString());
        map.tapInfoWindow();
        Hub.tap(Hub.list(1, 2), 1);
        assertEquals(1002, Hub.opened().lettura_id);

        Hub.hub = Hub.controller.recreate().get();
        Hub.list(0, 3);
    }

    /** "Only read" chosen from a marker's list: back on the map, that marker shows its read reading alone. */
    @Test
    public void onlyReadKeepsTheUpdatedMarkersReadReading() throws Exception {
        Hub.open("UPDATE letture SET stato='LET' WHERE lettura_id=1001");
        MapStandIn map = map(2);
        map.tap(at(map, 45.52127));
        map.tapInfoWindow();
        Hub.hub.findViewById(R.id.buttonFilter).performClick();
        Intent request = Hub.started();
        ActivityNavFilters filters = Robolectric.buildActivity(ActivityNavFilters.class, request).setup().get();
        filters.findViewById(R.id.filtersOnlyRead).performClick();
        filters.filtersBtnReturn(null);
        Hub.result(request, Shadows.shadowOf(filters).getResultCode(), null);
        float done = hue(R.color.colorMapReadingDone);
        Hub.waitFor(() -> map.markers.stream().anyMatch(m -> m.position.latitude == 45.52127 && done == (float) m.icon));
        // the marker it replaces goes once its animation has run
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, map.markers.size());
    }

    /** The map/satellite choice sets the map type; with "Segui" on, the camera follows each fix. */
    @Test
    public void mapTypeAndFollowMyPosition() throws Exception {
        Hub.open();
        MapStandIn map = map(2);
        View page = Hub.page(0).getView();
        page.findViewById(R.id.rb_satellite).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType);
        page.findViewById(R.id.rb_normal).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType);

        MapSteps.fix(45.53, 9.6);
        assertEquals(new LatLng(45.5213, 9.5927), map.camera.target);
        ((SwitchCompat) page.findViewById(R.id.map_switch_follow)).setChecked(true);
        MapSteps.fix(45.53, 9.6);
        assertEquals(new LatLng(45.53, 9.6), map.camera.target);
        assertEquals(15, map.camera.zoom, 0);
    }
}
