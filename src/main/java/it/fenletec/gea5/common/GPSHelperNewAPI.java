/*
 * Collects location data on API 24 and above from two sources. Fused-provider updates set the
 * stored location and its receipt time, and notify the optional parent. The platform
 * LocationManager supplies the satellite count through a GNSS status callback and the latest PDOP
 * text through an NMEA listener. registerForUpdates sets up both sources. unregisterForUpdates
 * removes them and clears locationManager, so a later registration rebuilds it. Getters treat a
 * fix received AppConsts.TIME_GPS_GOOD ms ago or more as absent. Updates received through the
 * LocationListener methods are ignored.
 */
package it.fenletec.gea5.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.common.primitives.Doubles;

import it.fenletec.gea5.R;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.GeaSystem;

public class GPSHelperNewAPI extends GnssStatus.Callback implements LocationListener{
    private Context context;
    private boolean isGPSEnabled = false;
    LocationManager locationManager;
    private FusedLocationProviderClient locationClient;
    protected String latestPdop;
    private Location location;
    private long locationTime;
    private boolean isRegisteredForUpdates;
    private int satellitesCount;

    private IGPSHelper parent;

    /**
     * With a non-null context, registerForUpdates runs first and attaches all listeners. The lines
     * after it fetch the manager again and register this object for GNSS status and GPS updates.
     */
    public GPSHelperNewAPI(Context context) {
        this.context = context;

        if(this.context != null)
        {
            registerForUpdates();
        }


        locationManager = (LocationManager)
                this.context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.registerGnssStatusCallback(this);
        // minTime 1000 ms and minDistance 0 give at most one GPS update per second, whether or not
        // the device moves.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    /**
     * Receives fused-provider fixes from locationCallback, on the looper used at registration.
     */
    public interface IGPSHelper {
        public void OnLocationChanged(Location location);
    }

    public boolean isRegisteredForUpdates()
    {
        return isRegisteredForUpdates;
    }

    public int getSatellitesCount(){
        return satellitesCount;
    }

    /**
     * Fetches the manager again when needed, because unregisterForUpdates sets it to null.
     */
    public boolean hasGPSProviderEnabled() {
        if (locationManager == null)
            locationManager = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.
                isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The dialog cannot be dismissed with back or an outside tap. Its single button opens the
     * system location settings.
     */
    public static void showSettingAlert(final Context ctx) {
        // Show alert to open settings

        new AlertDialog.Builder(ctx)
                .setTitle(R.string.map_gps_disabled_title)
                .setMessage(R.string.map_gps_disabled_text)
                .setPositiveButton(R.string.map_gps_open_settings,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                ctx.startActivity(intent);
                            }
                        }).setCancelable(false).show();
    }

    /**
     * Same dialog as the one-argument version, but with a caller-supplied title and message.
     */
    public static void showSettingAlert(final Context ctx, String title, String message) {
        // Show alert to open settings

        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.map_gps_open_settings,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                ctx.startActivity(intent);
                            }
                        }).setCancelable(false).show();
    }

    public void setParent(IGPSHelper parent){
        this.parent = parent;
    }

    /**
     * The interval is intervallo_aggiornamento_gps seconds from GeaSystem, or 10 when no record
     * exists. For example, 5 gives 5000 ms for both the normal and the fastest interval.
     * Looper.myLooper() delivers callbacks on the calling thread's looper.
     */
    public void registerForUpdates() {
        isRegisteredForUpdates = true;
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(context);
        }
        GeaSystem system = CommonsDAO.getGeaSystem();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval((system != null ? system.intervallo_aggiornamento_gps : 10) * 1000);
        locationRequest.setFastestInterval((system != null ? system.intervallo_aggiornamento_gps : 10) * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationClient.requestLocationUpdates(locationRequest, locationCallback,
                Looper.myLooper());

        // The platform listeners are attached only while locationManager is null, so calling again
        // while registered does not add them twice. The fused request above is issued on every
        // call. isGPSEnabled is read once here.
        if (locationManager == null) {
            locationManager = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            // From Android 11 (API 30) the listener is attached with an executor, here the main
            // one; older versions use the form without an executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    locationManager.addNmeaListener(context.getMainExecutor(), mMessageListener);
            } else {
                locationManager.addNmeaListener(mMessageListener);
            }
            locationManager.registerGnssStatusCallback(this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        }
    }

    /**
     * Keeps the newest fix of each batch and stamps it with the device clock at receipt. That
     * receipt time, not the fix time, drives the freshness checks in the getters.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {

            location = locationResult.getLastLocation();
            locationTime = System.currentTimeMillis();
            if (parent != null) {
                parent.OnLocationChanged(location);
            }
        }

    };

    /**
     * Needs an earlier registerForUpdates, which creates locationClient. If any platform removal
     * throws, locationManager keeps its value, and a later registration then skips reattaching
     * those listeners.
     */
    public void unregisterForUpdates() {
        isRegisteredForUpdates = false;
        locationClient.removeLocationUpdates(locationCallback);
        if (locationManager != null) {
            try{
                locationManager.removeNmeaListener(mMessageListener);
                locationManager.unregisterGnssStatusCallback(this);
                locationManager.removeUpdates(this);
                locationManager = null;
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public boolean hasLocation() {
        return location != null;
    }

    public double getLatitude() {
        // Only a latitude above 0 counts. No fix, a latitude of 0 or below, or a fix received
        // TIME_GPS_GOOD ms ago or more all give -1.
        if (location != null && location.getLatitude() > 0 && System.currentTimeMillis() - locationTime < AppConsts.TIME_GPS_GOOD) {
            return location.getLatitude();
        }
        return -1;
    }

    /**
     * funzione usata per ottenere la longitudine
     *
     * @return longitudine
     */


    public double getLongitude() {
        // Follows the same rule as getLatitude: only a longitude above 0 from a fresh fix is
        // returned, and anything else gives -1.
        if (location != null && location.getLongitude() > 0
                 && System.currentTimeMillis() - locationTime < AppConsts.TIME_GPS_GOOD) {
            return location.getLongitude();
        }
        return -1;
    }

    /**
     * Returns the fix's own UTC time in milliseconds, with no freshness check, and -1 when there
     * is no fix.
     */
    public long getLocationTime(){
        if (location != null) {
            return location.getTime();
        }
        return -1;
    }

    /**
     * Returns 0 when there is no fix or it is stale, which looks the same as a real altitude of 0.
     */
    public double getAltitude() {
        // return GPS altitude
        if (location != null  && System.currentTimeMillis() - locationTime < AppConsts.TIME_GPS_GOOD) {
            return location.getAltitude();
        } else {
            return 0;
        }
    }

    public double getAccuracy() {
        if (location != null  && System.currentTimeMillis() - locationTime < AppConsts.TIME_GPS_GOOD) {
            return location.getAccuracy();
        } else {
            return 0;
        }

    }

    /**
     * Doubles.tryParse returns null for text that is not a number. Unboxing that null throws, and
     * the empty catch leaves pdop at -1. Text such as "1.8" gives 1.8.
     */
    public double getPdop() {
        double pdop = -1;
        if (latestPdop != null) {
            try {
                pdop = Doubles.tryParse(latestPdop);
            } catch (Exception ex) {

            }
        }
        return pdop;
    }


    /**
     * Platform GPS fixes arrive here and are dropped; the stored location comes only from
     * locationCallback.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Keeps only $GPGSA sentences, matched case-insensitively. In that sentence, index 15 after
     * splitting on commas is PDOP: it follows the sentence ID, two mode fields and twelve
     * satellite-ID fields. Empty PDOP fields keep the previous value.
     */
    private OnNmeaMessageListener mMessageListener =  new OnNmeaMessageListener() {
        @Override
        public void onNmeaMessage(String s, long l) {
            if (JavaHelper.isNullOrEmpty(s))
                return;
            String[] tokens = s.split(",");
            if (tokens[0].equalsIgnoreCase("$GPGSA")) {
                if (tokens.length > 15 && !JavaHelper.isNullOrEmpty(tokens[15])) {
                    latestPdop = tokens[15];
                }
            }
        }
    };

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        super.onSatelliteStatusChanged(status);
        this.satellitesCount = status.getSatelliteCount();
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
