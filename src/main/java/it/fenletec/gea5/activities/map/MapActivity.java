/*
 * Shows a Google map centred on the device's GPS position or on a target passed in the intent,
 * with a marker the user can move by tapping the map. onCreate reads the target extras, attaches
 * to the shared GPS helper and adds a map fragment whose onMapReady sets the camera, creates the
 * marker and, when both points are known and internet access is available, requests a driving
 * route that is drawn as a polyline. Location updates from the helper recentre the camera. When
 * started for a result, the marker's coordinates go back to the caller; otherwise the back button
 * stores a moved marker on the current reading.
 */
package it.fenletec.gea5.activities.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.GPSHelper;
import it.fenletec.gea5.common.GPSHelperOldAPI;
import it.fenletec.gea5.common.InternetHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.MapDirectionHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.reading.ReadingContext;

import org.w3c.dom.Document;

public class MapActivity extends BaseActivity
        implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GPSHelperOldAPI.IGPSHelper {

    /**
     * Zoom used for the initial camera and whenever the map reports a zoom of 0.
     */
    private static final float DEFAULT_ZOOM_LEVEL = 15;

    /**
     * Intent extra keys for the target; the latitude and longitude keys are also used for the
     * result returned to a calling activity.
     */
    public static final String ARG_TARGET_LATITUDE = "target_lat";
    public static final String ARG_TARGET_LONGITUDE = "target_long";
    public static final String ARG_TARGET_NAME = "target_name";

    private GoogleMap map;
    private GPSHelper gpsHelper;
    private LatLng myLocation;
    private LatLng targetLocation;
    private String targetName;
    private Marker mMarker;
    private RadioGroup mRadioMap;
    private Button mButtonChangeMarker;
    private Context mContext;
    private InternetHelper internetHelper;
    /**
     * True while a map tap moves the marker; it also decides whether the change-marker button
     * shows its disable text.
     */
    private boolean isChanginMarker = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);
        mContext = this;
        mRadioMap = (RadioGroup) findViewById(R.id.rg_views);
        mButtonChangeMarker = (Button) findViewById(R.id.map_button_change_marker);

        // Switches the map type; before onMapReady has stored the map, the choice is ignored.
        mRadioMap.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_normal) {
                    if (map != null) {
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                } else if (checkedId == R.id.rb_satellite) {
                    if (map != null) {
                        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    }
                }
            }
        });

        mButtonChangeMarker.setOnClickListener(mButtonMarkerListener);

        // When started for a result, marker editing starts on, so the first map tap places the
        // marker. The marker itself is only created later in onMapReady, so it is normally null at
        // this point.
        if (getCallingActivity() != null) {
            if (mMarker != null) {
                mMarker.setDraggable(true);
            }
            isChanginMarker = true;
            mButtonChangeMarker.setText(getResources().getString(R.string.map_change_marker_disable));
        }

        // Order matters: initView reads gpsHelper, so initGPS must run first, and loadParams must
        // set the target before initView requests the map that triggers onMapReady.
        loadParams();
        initGPS();
        initView();
        initConnectivityInternet();

        LogHelper.logActivityNavigation(MapActivity.class);
    }

    // When started for a result, returns the marker position to the caller; otherwise toggles marker editing
    private View.OnClickListener mButtonMarkerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getCallingActivity() != null) {
                // A latitude of -1 is treated as no valid position, so the caller gets no result
                // and an alert is shown instead.
                if (mMarker != null && mMarker.getPosition() != null && mMarker.getPosition().latitude != -1) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(ARG_TARGET_LATITUDE, mMarker.getPosition().latitude);
                    resultIntent.putExtra(ARG_TARGET_LONGITUDE, mMarker.getPosition().longitude);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                } else {
                    GPSHelper.showSettingAlert(mContext, getString(R.string.map_marker_not_correct_title), getString(R.string.map_marker_not_correct_text));
                }
            } else {
                // Toggles editing: from on it turns off, from off it turns on; if no marker exists
                // yet, nothing changes.
                if (isChanginMarker && mMarker != null) {
                    mMarker.setDraggable(false);
                    isChanginMarker = false;
                    mButtonChangeMarker.setText(getResources().getString(R.string.map_change_marker));
                } else {
                    if (mMarker != null) {
                        mMarker.setDraggable(true);
                        isChanginMarker = true;
                        mButtonChangeMarker.setText(getResources().getString(R.string.map_change_marker_disable));
                    }

                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Detaching the helper's parent stops OnLocationChanged from reaching this activity while
        // it is paused; onResume reattaches it. Any exception is only logged.
        try {
            gpsHelper.setParent(null);
        } catch (Exception ex) {
            logException(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            gpsHelper.setParent(this);
        } catch (Exception ex) {
            logException(ex);
        }
    }

    /**
     * Only a latitude above 0 counts as a location: the GPS helper gives -1 without a fix.
     */
    private boolean isMyLocationAvailable() {
        return myLocation != null && myLocation.latitude > 0;
    }

    private boolean isTargetLocationAvailable() {
        // The target counts as missing when its latitude is 0, which is what loadParams stores
        // when the latitude extra is absent.
        return targetLocation != null && targetLocation.latitude != 0;
    }

    /**
     * Recentres on the helper's latest position and keeps the user's current zoom; with no camera
     * position or a zoom of 0 it uses DEFAULT_ZOOM_LEVEL, so zoom 0 becomes 15. It does nothing
     * until the map is ready or while the helper has no location.
     */
    private void updateMyLocation() {
        if (gpsHelper.hasLocation() && map != null) {
            myLocation = new LatLng(gpsHelper.getLatitude(), gpsHelper.getLongitude());
            if (isMyLocationAvailable()) {
                float currentZoomLevel;
                if (map.getCameraPosition() == null || map.getCameraPosition().zoom == 0) {
                    currentZoomLevel = DEFAULT_ZOOM_LEVEL;
                } else {
                    currentZoomLevel = map.getCameraPosition().zoom;
                }
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, currentZoomLevel));
            }
        }
    }

    private void loadParams() {
        try {
            // Extras are read only when the intent has any; absent coordinates default to 0, which
            // isTargetLocationAvailable treats as no target.
            if (getIntent().getExtras() != null) {
                targetName = getIntent().getStringExtra(ARG_TARGET_NAME);
                textViewSetString(R.id.mapLabelTitle, targetName);

                double targetLat = getIntent().getDoubleExtra(ARG_TARGET_LATITUDE, 0);
                double targetLong = getIntent().getDoubleExtra(ARG_TARGET_LONGITUDE, 0);
                targetLocation = new LatLng(targetLat, targetLong);
            }
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }

    }

    private void initConnectivityInternet() {
        internetHelper = new InternetHelper(this);
    }

    private void initGPS() {
        try {
            gpsHelper = AppContext.gpsHelper;
            gpsHelper.setParent(this);
            // A disabled GPS provider only raises a settings alert; the activity carries on.
            if (!gpsHelper.hasGPSProviderEnabled()) {
                GPSHelper.showSettingAlert(this);
            }
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    private void initView() {
        try {
            // The initial camera uses the helper's current coordinates even without a fix;
            // onMapReady moves it again once the map exists.
            myLocation = new LatLng(gpsHelper.getLatitude(), gpsHelper.getLongitude());
            float tilt = 0;
            float bearing = 0;

            GoogleMapOptions options = new GoogleMapOptions();
            options.mapType(GoogleMap.MAP_TYPE_NORMAL)
                    .compassEnabled(false)
                    .rotateGesturesEnabled(true)
                    .tiltGesturesEnabled(false)
                    .scrollGesturesEnabled(true)
                    .zoomControlsEnabled(true)
                    .zoomGesturesEnabled(true)
                    .camera(new CameraPosition(myLocation, DEFAULT_ZOOM_LEVEL, tilt, bearing));

            SupportMapFragment mapFragment = SupportMapFragment.newInstance(options);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.mapContainer, mapFragment)
                    .commit();

            // onMapReady is called once the map is ready; until then map stays null.
            mapFragment.getMapAsync(this);

        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    public void mapBtnBackClick(View v) {
        // When started for a result, back finishes without calling setResult, so the caller
        // receives RESULT_CANCELED and no coordinates.
        if (getCallingActivity() == null) {
            if (mMarker != null && mMarker.isVisible() && !mMarker.getPosition().equals(targetLocation)) {
                // Without a calling activity, a marker the user placed (shown, and moved off the
                // target) is written back to the current reading as strings.
                ReadingContext.getCurrentLettura().manual_latitude = String.valueOf(mMarker.getPosition().latitude);
                ReadingContext.getCurrentLettura().manual_longitude = String.valueOf(mMarker.getPosition().longitude);
            }
        }
        finish();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        try {
            this.map = map;

            myLocation = new LatLng(gpsHelper.getLatitude(), gpsHelper.getLongitude());

            // Activates the blue dot
            if (map != null)
                map.setMyLocationEnabled(true);

            // Camera priority: the device position if its latitude is positive, else the target;
            // with neither, the camera keeps the position set in initView.
            if (gpsHelper != null) {
                if (isMyLocationAvailable()) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, DEFAULT_ZOOM_LEVEL));
                } else if (isTargetLocationAvailable()) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(targetLocation, DEFAULT_ZOOM_LEVEL));
                }
            }

            if (map != null) {
                // While editing is on, a tap shows the marker and moves it to the tapped point;
                // this is how a hidden marker becomes visible.
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        if (isChanginMarker) {
                            mMarker.setVisible(true);
                            mMarker.setPosition(point);
                        }
                    }
                });
            }

            // With a target, the marker sits visibly on it; without one it is created hidden at
            // the device position, so a later tap can reveal and place it. Its title is the target
            // name, which may be null.
            if (isTargetLocationAvailable()) {
                if (map != null) {
                    mMarker = map.addMarker(new MarkerOptions().position(targetLocation).title(targetName));
                    mMarker.setVisible(true);
                }
            } else {
                if (map != null) {
                    mMarker = map.addMarker(new MarkerOptions().position(myLocation).title(targetName));
                    mMarker.setVisible(false);
                }
            }

            // The route is requested only when both positions are known and internet access is
            // available.
            if (isMyLocationAvailable() && isTargetLocationAvailable()
                    && internetHelper.isAccessToInternet()) {
                drawRouteCustomerLocation(myLocation, targetLocation, "driving");
            }

        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    private void drawRouteCustomerLocation(LatLng myLocation, LatLng targetLocation, String modeDriving) {
        MapDirectionHelper mapDirectionHelper = new MapDirectionHelper(this);
        mapDirectionHelper.request(myLocation, targetLocation, modeDriving); // Send the request to compute the route
        mapDirectionHelper.setOnDirectionResponseListener(new MapDirectionHelper.OnDirectionResponseListener() {
            @Override
            public void onResponse(String status, Document document, MapDirectionHelper directionHelper) {
                // Each response adds the route to the map as a blue polyline of width 5.
                map.addPolyline(mapDirectionHelper.getPolyline(document, 5, Color.BLUE));
            }
        });
    }

    @Override
    public void OnLocationChanged(Location location) {
        // Called by the GPS helper while this activity is its parent; recentres the camera on the
        // new fix.
        updateMyLocation();
    }

    @Override
    public void onConnected(Bundle arg0) {
        try {
            // Recentres the camera as on a location change; any exception is only logged.
            updateMyLocation();
        } catch (Exception ex) {
            logException(ex);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
}
