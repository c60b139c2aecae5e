package it.fenletec.gea5.activities.reading;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.map.MapActivity;

/** Steps of the map and position tests: the device's GPS fix, a reading opened in its screen. */
final class MapSteps {

    private MapSteps() {
    }

    /** The device gets a GPS fix; the fused location stand-in hands it on to the app. */
    static void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(4);
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        Hub.idle();
    }

    /** Opens the reading at row pos of the first ente's list (single mode) in the reading screen. */
    static ReadingActivity reading(int pos) throws InterruptedException {
        Hub.drill(0);
        Hub.tap(Hub.list(2, 6), pos);
        Hub.waitFor(() -> true);
        ReadingActivity reading = Robolectric.buildActivity(ReadingActivity.class, Hub.started()).setup().get();
        Hub.idle();
        return reading;
    }

    /** The map button of the reading shown opens the map screen. */
    static MapActivity map(ReadingActivity reading) {
        reading.findViewById(R.id.readingContentPager).findViewById(R.id.custDataBtnMap).performClick();
        MapActivity screen = Robolectric.buildActivity(MapActivity.class, Shadows.shadowOf(reading).getNextStartedActivity()).setup().get();
        Hub.idle();
        return screen;
    }
}
