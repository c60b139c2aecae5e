/*
 * Stand-in for the fused location provider of Google Play services (a host program of the
 * device), the service behind play-services-location's FusedLocationProviderClient. Play services
 * fuses the device's own fixes; this machine has none of it, so no fused location ever arrived.
 * This client hands on, as fused fixes, the fixes of the framework's GPS provider
 * (LocationManager), which the run sets (under Robolectric: ShadowLocationManager.simulateLocation
 * and setLastKnownLocation). Every fix the run sets is handed on: the run sets the pace. Like the
 * real client it needs the location permission (LocationManager checks it).
 *
 * Only what the app asks of the client is served: location updates to a LocationCallback, their
 * removal, and the last location. Host use only: whatever starts the app under Robolectric makes
 * LocationServices.getFusedLocationProviderClient return client(context) (the tests'
 * ShadowLocationServices).
 */
package it.fenletec.hoststub.playservices;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FusedLocationStandIn {

    private FusedLocationStandIn() {
    }

    public static FusedLocationProviderClient client(Context context) {
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        Map<LocationCallback, LocationListener> updates = new HashMap<>();
        return MapsStandIn.proxy(FusedLocationProviderClient.class, (method, a) -> {
            switch (method) {
                case "requestLocationUpdates": // (LocationRequest, LocationCallback, Looper): null looper = this thread's
                    if (a[1] instanceof LocationCallback && (a[2] == null || a[2] instanceof Looper)) {
                        LocationCallback callback = (LocationCallback) a[1];
                        LocationListener listener = fix -> callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
                        LocationListener old = updates.put(callback, listener);
                        if (old != null) locationManager.removeUpdates(old);
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, (Looper) a[2]);
                        return Tasks.forResult(null);
                    }
                    break;
                case "removeLocationUpdates":
                    LocationListener listener = updates.remove(a[0]);
                    if (listener != null) locationManager.removeUpdates(listener);
                    return Tasks.forResult(null);
                case "getLastLocation":
                    if (a.length == 0) {
                        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        return Tasks.forResult(last);
                    }
                    break;
                default:
                    break;
            }
            throw new UnsupportedOperationException("FusedLocationProviderClient." + method + " has no stand-in");
        });
    }
}
