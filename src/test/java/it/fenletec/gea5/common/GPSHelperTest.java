/*
 * Checks that the GPS helper loaded by the main menu does three things. It collects the satellite
 * count and PDOP from the system location manager, takes coordinates from the fused provider, and
 * forwards each fix to the watcher set with setParent. Robolectric's location manager shadow feeds
 * it the GNSS status and NMEA sentences. Fused fixes are pushed by fusedFix straight into the
 * helper's callback, because no Play services run here.
 */
package it.fenletec.gea5.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import it.fenletec.gea5.Activated;
import it.fenletec.gea5.activities.main.MainMenuActivity;

import java.util.ArrayList;
import java.util.List;

/** The GPS helper the main menu loads for the readings (AppContext.gpsHelper). */
@RunWith(RobolectricTestRunner.class)
public class GPSHelperTest {

    /** A fix from the fused location provider (Play services, which Robolectric lacks). */
    public static void fusedFix(GPSHelper gps, double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Reaches the callback through two private fields, gpsHelperNewAPI and then its
        // locationCallback. Renaming either field breaks this helper at run time, not at compile
        // time.
        LocationCallback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(gps, "gpsHelperNewAPI"), "locationCallback");
        callback.onLocationResult(LocationResult.create(List.of(location)));
    }

    @Test
    public void satellitesPdopAndFixesReachTheMapsWatcher() throws Exception {
        Activated.seed("http://127.0.0.1:9/");
        // Setting up the main menu is what loads AppContext.gpsHelper, so the helper is read only
        // after setup.
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        GPSHelper gps = AppContext.gpsHelper;
        ShadowLocationManager locationManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        locationManager.simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 4, 30, 45, 120, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 28, 30, 200, true, true, true, false, 0, false, 0)
                .build());
        // Both sentences carry a PDOP field, 2.5 here and 9.9 in the next one. The assert below
        // expects 2.5, so the later GNGSA sentence must not overwrite the GPGSA value.
        locationManager.simulateNmeaMessage("$GPGSA,A,3,04,05,,,,,,,,,,,2.5,1.3,2.1*39", 0);
        locationManager.simulateNmeaMessage("$GNGSA,A,3,04,05,,,,,,,,,,,9.9,1.3,2.1*2D", 0);
        // Runs the listener callbacks queued on the main looper before the helper is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, gps.getSatellitesCount());
        assertEquals(2.5, gps.getPdop(), 0);
        // Satellite data alone gives no position: latitude stays at -1 until a fused fix arrives.
        assertEquals(-1, gps.getLatitude(), 0);

        // the map's follow-me watcher
        List<Location> followed = new ArrayList<>();
        // followed::add acts as the watcher, so each fix forwarded to it lands in the list.
        gps.setParent(followed::add);
        fusedFix(gps, 45.52, 9.59);
        assertEquals(1, followed.size());
        assertEquals(45.52, gps.getLatitude(), 0);
        assertEquals(9.59, gps.getLongitude(), 0);
        // With the watcher cleared, the next fix must not reach the list, so the count stays at 1.
        gps.setParent(null);
        fusedFix(gps, 45.53, 9.60);
        assertEquals(1, followed.size());
    }
}
