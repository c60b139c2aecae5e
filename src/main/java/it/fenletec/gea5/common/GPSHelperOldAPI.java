package it.fenletec.gea5.common;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.common.primitives.Doubles;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.GeaSystem;

/**
 * GPS helper for devices below API 24, with the same surface as GPSHelperNewAPI but built on the
 * framework LocationManager only: fixes come from the GPS provider, the satellite count from
 * GpsStatus and PDOP from the NMEA sentences.
 */
@SuppressWarnings("deprecation")
public class GPSHelperOldAPI implements LocationListener, GpsStatus.Listener, GpsStatus.NmeaListener {
    private Context context;
    private LocationManager locationManager;
    protected String latestPdop;
    private Location location;
    private long locationTime;
    private boolean isRegisteredForUpdates;
    private int satellitesCount;

    private IGPSHelper parent;

    /**
     * The same callback as GPSHelperNewAPI.IGPSHelper, so a watcher of one is a watcher of the
     * other.
     */
    public interface IGPSHelper extends GPSHelperNewAPI.IGPSHelper {
    }

    public GPSHelperOldAPI(Context context, IGPSHelper parent) {
        this.context = context;
        this.parent = parent;
        if (this.context != null) {
            registerForUpdates();
        }
    }

    public boolean isRegisteredForUpdates() {
        return isRegisteredForUpdates;
    }

    public int getSatellitesCount() {
        return satellitesCount;
    }

    public boolean hasGPSProviderEnabled() {
        if (locationManager == null)
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void showSettingAlert(final Context ctx) {
        GPSHelperNewAPI.showSettingAlert(ctx);
    }

    public static void showSettingAlert(final Context ctx, String title, String message) {
        GPSHelperNewAPI.showSettingAlert(ctx, title, message);
    }

    public void setParent(IGPSHelper parent) {
        this.parent = parent;
    }

    /**
     * Requests GPS fixes at the GeaSystem interval (10 s without a row) and adds the status and
     * NMEA listeners. Without the location permission nothing is registered.
     */
    public void registerForUpdates() {
        if (locationManager == null)
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        GeaSystem system = CommonsDAO.getGeaSystem();
        long interval = (system != null ? system.intervallo_aggiornamento_gps : 10) * 1000L;
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, this, Looper.getMainLooper());
            locationManager.addGpsStatusListener(this);
            locationManager.addNmeaListener(this);
            isRegisteredForUpdates = true;
        } catch (SecurityException ex) {
            isRegisteredForUpdates = false;
            ex.printStackTrace();
        }
    }

    public void unregisterForUpdates() {
        isRegisteredForUpdates = false;
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
                locationManager.removeGpsStatusListener(this);
                locationManager.removeNmeaListener(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public boolean hasLocation() {
        return location != null;
    }

    /**
     * Same rule as GPSHelperNewAPI: a fix received less than 7 minutes ago with a positive
     * latitude, otherwise -1.
     */
    public double getLatitude() {
        if (location != null && location.getLatitude() > 0 && System.currentTimeMillis() - locationTime < AppConsts.TIME_GPS_GOOD) {
            return location.getLatitude();
        }
        return -1;
    }

    public double getLongitude() {
        if (location != null && location.getLongitude() > 0
                && System.currentTimeMillis() - locationTime < AppConsts.TIME_GPS_GOOD) {
            return location.getLongitude();
        }
        return -1;
    }

    public long getLocationTime() {
        if (location != null) {
            return location.getTime();
        }
        return -1;
    }

    public double getAltitude() {
        if (location != null && System.currentTimeMillis() - locationTime < AppConsts.TIME_GPS_GOOD) {
            return location.getAltitude();
        }
        return 0;
    }

    public double getAccuracy() {
        if (location != null && System.currentTimeMillis() - locationTime < AppConsts.TIME_GPS_GOOD) {
            return location.getAccuracy();
        }
        return 0;
    }

    /**
     * Last PDOP seen, however old; -1 when none was seen or the text does not parse.
     */
    public double getPdop() {
        if (latestPdop != null) {
            Double pdop = Doubles.tryParse(latestPdop);
            if (pdop != null) {
                return pdop;
            }
        }
        return -1;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        // Device time of receipt, which drives the 7-minute freshness checks.
        locationTime = System.currentTimeMillis();
        if (parent != null) {
            parent.OnLocationChanged(location);
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        if (event != GpsStatus.GPS_EVENT_SATELLITE_STATUS || locationManager == null) {
            return;
        }
        try {
            GpsStatus status = locationManager.getGpsStatus(null);
            int count = 0;
            for (GpsSatellite ignored : status.getSatellites()) {
                count++;
            }
            satellitesCount = count;
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Field 15 of a $GPGSA sentence is the PDOP; other sentences and empty fields are ignored.
     */
    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        if (JavaHelper.isNullOrEmpty(nmea))
            return;
        String[] tokens = nmea.split(",");
        if (tokens[0].equalsIgnoreCase("$GPGSA") && tokens.length > 15 && !JavaHelper.isNullOrEmpty(tokens[15])) {
            latestPdop = tokens[15];
        }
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
