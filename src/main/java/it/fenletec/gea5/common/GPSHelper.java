/*
 * Picks a location back end by Android version and forwards every call to it. On API 24 and above,
 * calls go to a GPSHelperNewAPI instance. Below that, they go to a GPSHelperOldAPI instance built
 * with the update watcher. Only the instance for the running version is created. Every method
 * repeats the same version check, so the other delegate field is never touched. Registration
 * state, the location and satellite data all live in the delegate.
 */
package it.fenletec.gea5.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.google.android.gms.location.FusedLocationProviderClient;

public class GPSHelper{
    private final Context context;
    private GPSHelperOldAPI gpsHelperOldAPI;
    private GPSHelperNewAPI gpsHelperNewAPI;
    private boolean isGPSEnabled = false;
    private LocationManager locationManager;
    private FusedLocationProviderClient locationClient;
    protected String latestPdop;
    private Location location;
    private long locationTime;
    private boolean isRegisteredForUpdates;
    private int satellitesCount;
    private GPSHelperOldAPI.IGPSHelper parent;

    /**
     * The watcher is passed only to the old-API helper. On API 24 and above it reaches the
     * delegate only through setParent.
     */
    public GPSHelper(Context context, GPSHelperOldAPI.IGPSHelper gpsUpdatesWatcher) {
        this.context = context;
        this.parent = gpsUpdatesWatcher;

        // GnssStatus, which the new-API helper extends, is available from API 24.
        if (Build.VERSION.SDK_INT >= 24){
            gpsHelperNewAPI = new GPSHelperNewAPI(this.context);
        }else{
            gpsHelperOldAPI = new GPSHelperOldAPI(this.context, this.parent);
        }

        // A null context skips registration here, though the delegate's own constructor still
        // receives that context.
        if(this.context != null)
        {
            registerForUpdates();
        }
    }

    public boolean isRegisteredForUpdates()
    {
        if (Build.VERSION.SDK_INT >= 24){
            return gpsHelperNewAPI.isRegisteredForUpdates();
        }else{
            return gpsHelperOldAPI.isRegisteredForUpdates();
        }
    }

    public int getSatellitesCount(){
        if (Build.VERSION.SDK_INT >= 24){
            return gpsHelperNewAPI.getSatellitesCount();
        }else{
            return gpsHelperOldAPI.getSatellitesCount();
        }
    }

    public boolean hasGPSProviderEnabled() {
        if (Build.VERSION.SDK_INT >= 24){
            return gpsHelperNewAPI.hasGPSProviderEnabled();
        }else{
            return gpsHelperOldAPI.hasGPSProviderEnabled();
        }
    }

    /**
     * Static, so it can be called without an instance; the dialog comes from whichever helper
     * class matches the running version.
     */
    public static void showSettingAlert(final Context ctx) {
        if (Build.VERSION.SDK_INT >= 24){
            GPSHelperNewAPI.showSettingAlert(ctx);
        }else{
            GPSHelperOldAPI.showSettingAlert(ctx);
        }
    }

    public static void showSettingAlert(final Context ctx, String title, String message) {
        if (Build.VERSION.SDK_INT >= 24){
            GPSHelperNewAPI.showSettingAlert(ctx, title, message);
        }else{
            GPSHelperOldAPI.showSettingAlert(ctx, title, message);
        }
    }

    /**
     * Uses the opposite comparison from the other methods but gives the same split: below 24 goes
     * to the old helper, 24 and above to the new one.
     */
    public void setParent(GPSHelperOldAPI.IGPSHelper parent){
        if (Build.VERSION.SDK_INT < 24){
            gpsHelperOldAPI.setParent(parent);
        }else{
            gpsHelperNewAPI.setParent(parent);
        }
    }

    public void registerForUpdates() {
        if (Build.VERSION.SDK_INT >= 24){
            gpsHelperNewAPI.registerForUpdates();
        }else{
            gpsHelperOldAPI.registerForUpdates();
        }
    }

    /**
     * On API 24 and above this needs an earlier registerForUpdates, because the delegate creates
     * its fused client there.
     */
    public void unregisterForUpdates() {
        if (Build.VERSION.SDK_INT >= 24){
            gpsHelperNewAPI.unregisterForUpdates();
        }else{
            gpsHelperOldAPI.unregisterForUpdates();
        }
    }

    public boolean hasLocation() {
        if (Build.VERSION.SDK_INT >= 24){
            return gpsHelperNewAPI.hasLocation();
        }else{
            return gpsHelperOldAPI.hasLocation();
        }
    }

    /**
     * funzione usata per ottenere la latitudine
     *
     * @return latitudine
     */

    public double getLatitude() {
        // On API 24 and above this returns -1 when there is no fix, the latitude is not above 0,
        // or the fix is older than AppConsts.TIME_GPS_GOOD.
        if (Build.VERSION.SDK_INT >= 24){
            return gpsHelperNewAPI.getLatitude();
        }else{
            return gpsHelperOldAPI.getLatitude();
        }
    }

    /**
     * funzione usata per ottenere la longitudine
     *
     * @return longitudine
     */

    public double getLongitude() {
        if (Build.VERSION.SDK_INT >= 24){
            return gpsHelperNewAPI.getLongitude();
        }else{
            return gpsHelperOldAPI.getLongitude();
        }
    }

    /**
     * On API 24 and above this is the fix's own timestamp, not the time it was received, and it
     * has no freshness check.
     */
    public long getLocationTime() {
        if (Build.VERSION.SDK_INT >= 24){
            return gpsHelperNewAPI.getLocationTime();
        }else{
            return gpsHelperOldAPI.getLocationTime();
        }
    }

    /**
     * On API 24 and above this returns 0 when there is no fix or the fix is stale.
     */
    public double getAltitude() {
        if (Build.VERSION.SDK_INT >= 24){
            return gpsHelperNewAPI.getAltitude();
        }else{
            return gpsHelperOldAPI.getAltitude();
        }
    }

    public double getAccuracy() {
        if (Build.VERSION.SDK_INT >= 24){
            return gpsHelperNewAPI.getAccuracy();
        }else{
            return gpsHelperOldAPI.getAccuracy();
        }
    }

    /**
     * Returns -1 when no PDOP value has been read or parsed.
     */
    public double getPdop() {
        if (Build.VERSION.SDK_INT >= 24){
            return gpsHelperNewAPI.getPdop();
        }else{
            return gpsHelperOldAPI.getPdop();
        }
    }
}
