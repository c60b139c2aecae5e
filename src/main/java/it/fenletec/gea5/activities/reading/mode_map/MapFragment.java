/*
 * Shows the readings on a Google map grouped into markers, and keeps those markers in step with
 * edits made elsewhere. When the map is ready, a background Loader reads the map readings from
 * ReadingsDAO, merges consecutive readings lying within 5 metres into one MarkerData, and hands
 * them to a ClusterManager whose CustomRenderer colours each pin or cluster by reading state.
 * Tapping a pin records it as selectedMarker, which the InfoWindowAdapter uses to list its
 * readings; tapping the info window publishes those readings through ReadingContext and switches
 * the host activity to linear mode. On resume or on an update broadcast, updateMarker re-applies
 * the AppContext filters to the changed marker, and GPS fixes move the camera while the follow
 * switch is on.
 */
package it.fenletec.gea5.activities.reading.mode_map;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseFragment;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.GPSHelper;
import it.fenletec.gea5.common.GPSHelperOldAPI;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.services.LogService;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own map-ready callback, cluster-item click listeners and GPS receiver; onMapReady
 * wires the item listeners, while loadGpsHelper and onResume route location fixes to
 * OnLocationChanged.
 */
public class MapFragment extends BaseFragment
        implements OnMapReadyCallback, ClusterManager.OnClusterItemClickListener<MapFragment.MarkerData>, ClusterManager.OnClusterItemInfoWindowClickListener<MapFragment.MarkerData>, GPSHelperOldAPI.IGPSHelper {

    private GoogleMap googleMap;

    /**
     * Pin last tapped; read by the info window adapter to build its contents and by onResume as
     * the point from which to recentre.
     */
    private MarkerData selectedMarker;

    /**
     * Mirror of the items held by clusterManager; each add or remove here is paired with the same
     * call on clusterManager, so onResume and the broadcast receiver can search this list instead
     * of the cluster manager.
     */
    private List<MarkerData> markers = new ArrayList<>();

    private ClusterManager<MarkerData> clusterManager;

    private ProgressBar progressBar;

    private RadioGroup mRadioMap;
    private SwitchCompat mSWitchFollowPosition;
    private TextView mTextViewCounterAlarm;
    private TextView mTextViewCounterDone;
    private TextView mTextViewCounterTodo;

    /**
     * Set from the follow switch; while true each GPS fix moves the camera to the new position.
     */
    private boolean isMapFollowing;

    private GPSHelper gpsHelper;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the reading filter screen result is handled here; any other request code goes to
        // BaseFragment.
        switch (requestCode) {
            case AppConsts.ActivityRequestTypes.REQ_VIEWPAGER_READING_FILTER:
                if (resultCode == Activity.RESULT_OK) {
                    // ricarica tutti i marker
                    markers.clear();
                    // Clustering right after clearing removes the old pins from the map while
                    // Loader is still reading the new set.
                    clusterManager.clearItems();
                    clusterManager.cluster();
                    new Loader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_map, container, false);

        progressBar = rootView.findViewById(R.id.progressBar);
        // Tints the spinner that Loader shows while markers are being read.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorBlueButton), PorterDuff.Mode.SRC_IN);

        mRadioMap = rootView.findViewById(R.id.rg_views);
        mSWitchFollowPosition = rootView.findViewById(R.id.map_switch_follow);
        mTextViewCounterAlarm = rootView.findViewById(R.id.map_counter_alarm);
        mTextViewCounterDone = rootView.findViewById(R.id.map_counter_done);
        mTextViewCounterTodo = rootView.findViewById(R.id.map_counter_todo);

        // The map arrives through onMapReady; until then googleMap and clusterManager are null,
        // which is why later callers check them.
        SupportMapFragment mapFragment = ((SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map));
        mapFragment.getMapAsync(this);

        mRadioMap.setOnCheckedChangeListener(mRadioMapListener);
        mSWitchFollowPosition.setOnCheckedChangeListener(mSWitchFollowListener);

        loadGpsHelper();
        return rootView;
    }

    /**
     * Takes the app-wide GPS helper from AppContext and makes this fragment the receiver of its
     * fixes; a failure is only printed, leaving fixes unrouted until onResume sets the parent
     * again.
     */
    private void loadGpsHelper(){
        gpsHelper = AppContext.gpsHelper;
        try {
            gpsHelper.setParent(this);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {

        this.googleMap = googleMap;
        // The cluster manager becomes the map's camera-idle, marker-click and info-window listener
        // and adapter, so it re-clusters after every pan or zoom and forwards clicks to the item
        // listeners set below.
        this.clusterManager = new ClusterManager<>(requireContext(), googleMap);
        googleMap.setOnCameraIdleListener(this.clusterManager);
        googleMap.setOnMarkerClickListener(this.clusterManager);
        googleMap.setOnInfoWindowClickListener(this.clusterManager);
        googleMap.setInfoWindowAdapter(this.clusterManager.getMarkerManager());

        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);

        // Opens on the helper's current GPS position at zoom 15; if the helper cannot give one,
        // the error is logged and the camera keeps the map's default position.
        try {
            if (gpsHelper == null) {
                loadGpsHelper();
            }

            LatLng position = new LatLng(AppContext.gpsHelper.getLatitude(), AppContext.gpsHelper.getLongitude());
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15f));
        } catch (Exception e) {
            LogService.geaLog(requireContext(), "LOG_PERFORMANCE", e.getMessage());
            e.printStackTrace();
        }

        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setOnClusterItemInfoWindowClickListener(this);

        // Info windows of single items come from InfoWindowAdapter, reached through the marker
        // manager adapter set above.
        clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new InfoWindowAdapter());

        CustomRenderer customRenderer = new CustomRenderer(requireContext(), googleMap, this.clusterManager);
        clusterManager.setRenderer(customRenderer);

        // Loading starts only after the cluster manager and renderer exist, since
        // Loader.onPostExecute adds its markers to clusterManager.
        new Loader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Returning false lets the map run its default click handling, which shows the info window;
     * selectedMarker is set first so getInfoContents lists this marker's readings.
     */
    @Override
    public boolean onClusterItemClick(MarkerData markerData) {
        selectedMarker = markerData;
        return false;
    }


    /**
     * Hands the tapped marker's readings over to linear mode: readings whose Rilevazioni list is
     * empty get ReadingsDAO.addLetturaExtraData, the list and marker are stored in ReadingContext
     * and the first reading's id becomes the filter. Markers with a null or empty list are
     * ignored. The host activity must be a ViewPagerActivity or the cast throws.
     */
    @Override
    public void onClusterItemInfoWindowClick(MarkerData markerData) {
        if (markerData.letture != null && markerData.letture.size() > 0) {
            for (Lettura lettura : markerData.letture) {
                if (lettura.Rilevazioni.isEmpty())
                    ReadingsDAO.addLetturaExtraData(lettura);
            }

            ReadingContext.letture = markerData.letture;
            // listReadings gets a new ArrayList with the same readings, while letture holds the
            // marker's own list.
            ReadingContext.listReadings = new ArrayList<>(markerData.letture);
            ReadingContext.selectedMarker = markerData;
            AppContext.Filters.lettura_id = markerData.letture.get(0).lettura_id;

            ((ViewPagerActivity)requireActivity()).changeToLinearModeFromMap();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so reading updates are applied only while
        // the fragment is resumed.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, new IntentFilter("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED"));
        // center map on the marker nearest to the last selected one
        if (this.selectedMarker != null) {
            // Searches for the marker closest to the last selected one by straight-line distance.
            // If the selected marker is still in the list its distance is 0 and it wins; on ties
            // the first found stays, because the comparison is strict.
            Location source = new Location("source");
            source.setLatitude(selectedMarker.getPosition().latitude);
            source.setLongitude(selectedMarker.getPosition().longitude);
            MarkerData nearest = null;
            float nearestDistance = 0;
            for (MarkerData markerData : this.markers) {
                try {
                    Location target = new Location("target");
                    target.setLatitude(markerData.getPosition().latitude);
                    target.setLongitude(markerData.getPosition().longitude);
                    float distance = source.distanceTo(target);
                    if (nearest == null || nearestDistance > distance) {
                        nearest = markerData;
                        nearestDistance = distance;
                    }
                } catch (NumberFormatException ignore) {}
            }
            // Cleared before the result is applied, so with an empty marker list nothing stays
            // selected.
            this.selectedMarker = null;
            if (nearest != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(nearest.getPosition()));
                this.selectedMarker = nearest;
                // Opens the info window on each rendered single pin at exactly that position;
                // items folded into a cluster are not in this collection and get no window.
                for (Marker marker : this.clusterManager.getMarkerCollection().getMarkers()) {
                    if (marker.getPosition().equals(nearest.getPosition())) {
                        marker.showInfoWindow();
                    }
                }
            }
        }

        // Counters are reread from the database on every resume, since readings may have been
        // edited in linear mode.
        mTextViewCounterDone.setText("" + ReadingsDAO.getCountMapReadingsDone());
        mTextViewCounterTodo.setText("" + ReadingsDAO.getCountMapReadings());

        // Set by onClusterItemInfoWindowClick before switching to linear mode. On return, that
        // marker is re-filtered once and then cleared. A recreated fragment has no map yet: its
        // map, once ready, loads every marker afresh.
        if (ReadingContext.selectedMarker != null) {
            if (clusterManager != null)
                updateMarker(ReadingContext.selectedMarker);
            ReadingContext.selectedMarker = null;
        }

        try {
            // Re-attaches this fragment as GPS receiver after onPause detached it.
            gpsHelper.setParent(this);
        } catch (Exception e) {
            logException(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; the GPS helper is detached below so no fixes
        // reach a paused fragment.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);

        try {
            gpsHelper.setParent(null);
        } catch (Exception e) {
            logException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Re-applies the AppContext filters to one marker after its readings changed: the old instance
     * is dropped from both markers and clusterManager, a fresh MarkerData at the same position is
     * added back only if the filters keep it, then the map is re-clustered and the counters
     * reread. MarkerData does not override equals, so removal needs the very instance held in
     * markers.
     */
    private void updateMarker(MarkerData marker) {
        // remove (old) marker by the one equal to the updated one
        this.markers.remove(marker);

        this.clusterManager.removeItem(marker);

        MarkerData updatedMarker = new MarkerData(marker.position.latitude, marker.position.longitude);
        // The new marker shares the old marker's reading list, so the removals below act on both.
        updatedMarker.letture = marker.letture;

        boolean removeMarker = false;

        // With mostraNonTrattati, the marker is dropped unless it holds an ASS reading, and its
        // LET readings are removed. For readings ASS, LET, CAR the marker stays with ASS and CAR;
        // for LET, CAR it is dropped.
        if (AppContext.Filters.mostraNonTrattati) {
            removeMarker = true;

            // LET readings are gathered first and removed afterwards, since removing inside the
            // for-each loop would throw ConcurrentModificationException.
            List<Lettura> list_remove = new ArrayList<>();
            for (Lettura lettura : marker.letture) {
                if (lettura.stato.equals("ASS")) {
                    removeMarker = false;
                } else if (lettura.stato.equals("LET")) {
                    list_remove.add(lettura);
                }
            }

            for (Lettura lettura : list_remove) {
                marker.letture.remove(lettura);
            }
        }

        // With showOnlyRead, the new marker gets a new list holding only the LET readings, and the
        // shared list is left as it was.
        if (AppContext.Filters.showOnlyRead) {
            List<Lettura> list_remove = new ArrayList<>();
            for (Lettura lettura : marker.letture) {
                if (lettura.stato.equals("LET")) {
                    list_remove.add(lettura);
                }
            }

            updatedMarker.letture = list_remove;
        }

        // With showOnlyRead set, the marker is added back when it holds read readings, whatever
        // the first filter decided.
        if (AppContext.Filters.showOnlyRead) {
            if (!updatedMarker.letture.isEmpty()) {
                this.markers.add(updatedMarker);
                this.clusterManager.addItem(updatedMarker);
            }
        } else {
            // aggiungo marker solo se non è stato escluso dal filtro
            if (!removeMarker) {
                this.markers.add(updatedMarker);
                this.clusterManager.addItem(updatedMarker);
            }

        }

        // Clustering again makes the renderer redraw the pin with colours for its new readings.
        this.clusterManager.cluster();
        mTextViewCounterDone.setText("" + ReadingsDAO.getCountMapReadingsDone());
        mTextViewCounterTodo.setText("" + ReadingsDAO.getCountMapReadings());
    }

    /**
     * Called by the GPS helper while this fragment is its parent; the camera moves to the fix at
     * the current zoom, so following never changes the user's zoom level.
     */
    @Override
    public void OnLocationChanged(Location location) {
        try {
            if (isMapFollowing) {
                LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, googleMap.getCameraPosition().zoom));
            }
        } catch (Exception e) {
            logException(e, UIHelper.MessageTypes.Toast);
        }
    }

    /**
     * Receives the reading-updated broadcast registered in onResume; the reading id comes from the
     * id extra, 0 when absent.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED".equals(intent.getAction())) {
                int id = intent.getIntExtra("id", 0);
                if (markers != null) {

                    try {
                        // Only the first marker holding that reading is updated: the reading is
                        // reloaded from the database, put in place of the old copy and the marker
                        // re-filtered. Returning right after updateMarker is required, because
                        // updateMarker changes markers while this loop is iterating it.
                        for (MarkerData marker : markers) {
                            for (int i = 0; i < marker.letture.size(); i++) {
                                if (marker.letture.get(i).lettura_id == id) {
                                    Lettura lettura = ReadingsDAO.getLetturaById(id);

                                    marker.letture.set(i, lettura);
                                    updateMarker(marker);
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Builds a one-reading marker at the reading's coordinates, with commas turned into dots
        // before parsing, and passes it to updateMarker, which removes nothing since the instance
        // is new and adds it only if the filters keep it.
        void createMarker(int lettura_id) {

            Lettura lettura = ReadingsDAO.getLetturaById(lettura_id);
            MarkerData markerData = new MarkerData(Double.parseDouble(lettura.latitudine.replace(",", ".")),
                    Double.parseDouble(lettura.longitudine.replace(",", ".")));
            markerData.letture.add(lettura);
            updateMarker(markerData);
        }
    };

    /**
     * One map pin: a position and the readings placed there. Title and snippet are null because
     * the info window text is built by InfoWindowAdapter from the readings.
     */
    public static class MarkerData implements ClusterItem {
        private LatLng position;
        private List<Lettura> letture;

        public MarkerData(double latitudine, double longitudine) {
            this.position = new LatLng(latitudine, longitudine);
            this.letture = new ArrayList<>();
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public String getSnippet() {
            return null;
        }
    }

    /**
     * Reads the map readings off the main thread and groups them into markers; the result reaches
     * markers and clusterManager only in onPostExecute, on the main thread.
     */
    private class Loader extends AsyncTask<Void, Void, Void> {

        /**
         * Filled only in doInBackground and read only after it ends, so no locking is needed.
         */
        private final List<MarkerData> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... args) {

            // letture entro 5 metri dal marker corrente vengono raggruppate nello stesso marker
            MarkerData previousMarker = null;
            // source is the first reading of the current group, not the last one added, so a group
            // spans at most 5 metres from its first point. Only the previous group is compared, so
            // the order from getMapReadings matters: A, then B 3 m from A, then C 6 m from A and 3
            // m from B give two markers, A with B, and C alone.
            Location source = new Location("source");
            List<Lettura> letture = ReadingsDAO.getMapReadings();
            for (Lettura lettura : letture) {
                try {
                    // Coordinates are text that may use a comma as decimal separator, so 45,123
                    // becomes 45.123; a reading whose coordinates still fail to parse is skipped
                    // by the catch below.
                    double latitudine = Double.parseDouble(lettura.latitudine.replace(",", "."));
                    double longitudine = Double.parseDouble(lettura.longitudine.replace(",", "."));
                    Location target = new Location("target");
                    target.setLatitude(latitudine);
                    target.setLongitude(longitudine);

                    // The first reading always starts a group; later ones start a new group at 5
                    // metres or more from the group's first reading.
                    if (previousMarker == null || source.distanceTo(target) >= 5) {
                        source.setLatitude(latitudine);
                        source.setLongitude(longitudine);
                        previousMarker = new MarkerData(latitudine, longitudine);
                        loaded.add(previousMarker);
                    }
                    previousMarker.letture.add(lettura);
                } catch (NumberFormatException ignore) {}
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Appends to whatever markers already holds, which is why onActivityResult clears both
            // lists before starting another Loader.
            markers.addAll(loaded);
            clusterManager.addItems(loaded);

            mTextViewCounterDone.setText("" + ReadingsDAO.getCountMapReadingsDone());
            mTextViewCounterTodo.setText("" + ReadingsDAO.getCountMapReadings());

            if (clusterManager != null && progressBar != null) {
                // cluster() makes the renderer draw the added items; the spinner is then hidden.
                clusterManager.cluster();

                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Colours pins and clusters by the state of their readings. A reading is to do when its state
     * is ASS or CAR and data_primo_passaggio is empty; it counts as radio when matricola_radio is
     * set and normal otherwise.
     */
    private class CustomRenderer extends DefaultClusterRenderer<MarkerData> {
        private final IconGenerator mClusterIconGenerator;

        private CustomRenderer(Context context, GoogleMap map, ClusterManager<MarkerData> clusterManager) {
            super(context, map, clusterManager);
            mClusterIconGenerator = new IconGenerator(context.getApplicationContext());

        }

        /**
         * Cluster colour, by priority: any to-do reading gives radio, mix or normal by which kinds
         * of to-do readings are present; with none, an alarmed reading gives anomaly; otherwise
         * done.
         */
        @Override
        protected void onBeforeClusterRendered(Cluster<MarkerData> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);

            boolean hasToDo = false, hasAlarm = false, hasRadio = false, hasNormal = false;
            boolean stopForLoop = false;

            for (MarkerData markerData : cluster.getItems()) {
                for (Lettura lettura : markerData.letture) {
                    // se è ancora da chiudere
                    if ((lettura.stato.equals("ASS") || lettura.stato.equals("CAR")) && JavaHelper.isNullOrEmpty(lettura.data_primo_passaggio)) {
                        hasToDo = true;
                        if (JavaHelper.isNullOrEmpty(lettura.matricola_radio))
                            hasNormal = true;
                        else
                            hasRadio = true;
                    } else if (ReadingsDAO.isReadingAlarmed(lettura)) {
                        hasAlarm = true;
                    }
                    // The scan stops as soon as both normal and radio flags are set.
                    if (hasNormal && hasRadio) {
                        // Once both kinds are found the colour is mix whatever follows, since
                        // hasToDo is already true, so the remaining readings need no check.
                        stopForLoop = true;
                        break;
                    }
                }
                if (stopForLoop) {
                    break;
                }
            }

            int color;
            if (hasToDo) {
                if (hasRadio && !hasNormal)
                    color = requireContext().getResources().getColor(R.color.colorMapReadingRadio);
                else if (hasRadio && hasNormal)
                    color = requireContext().getResources().getColor(R.color.colorMapReadingMix);
                else
                    color = requireContext().getResources().getColor(R.color.colorMapReadingNormal);
            } else if (hasAlarm)
                color = requireContext().getResources().getColor(R.color.colorMapReadingAnomaly);
            else
                color = requireContext().getResources().getColor(R.color.colorMapReadingDone);

            // The circle background is tinted with the chosen colour and the cluster's item count
            // is drawn on it; a cluster of 12 pins shows 12.
            Drawable drawableCircle = ContextCompat.getDrawable(requireContext(), R.drawable.cluster_background_circle);
            drawableCircle.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            mClusterIconGenerator.setBackground(drawableCircle);
            mClusterIconGenerator.setContentPadding(30, 30, 30, 30);
            mClusterIconGenerator.setTextAppearance(R.style.AppTheme_WhiteTextAppearance);
            final Bitmap icon = mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }

        /**
         * Single pin colour: to-do readings that are all radio give radio, all normal give normal,
         * both kinds give mix; without to-do readings an alarmed one gives anomaly, otherwise
         * done. allRadio and allNormal start true and only to-do readings clear them, so they
         * matter only when hasToDo is set.
         */
        @Override
        protected void onBeforeClusterItemRendered(MarkerData markerData, MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(markerData, markerOptions);

            boolean hasToDo = false, hasAlarm = false;
            boolean allRadio = true, allNormal = true;

            for (Lettura lettura : markerData.letture) {
                // se è ancora da chiudere
                if ((lettura.stato.equals("ASS") || lettura.stato.equals("CAR")) && JavaHelper.isNullOrEmpty(lettura.data_primo_passaggio)) {
                    hasToDo = true;
                    if (JavaHelper.isNullOrEmpty(lettura.matricola_radio))
                        allRadio = false;
                    else
                        allNormal = false;
                } else if (ReadingsDAO.isReadingAlarmed(lettura)) {
                    hasAlarm = true;
                }
            }

            float[] HSV = new float[3];
            try {
                int color;
                if (hasToDo) {
                    if (allRadio)
                        color = requireContext().getResources().getColor(R.color.colorMapReadingRadio);
                    else if (allNormal)
                        color = requireContext().getResources().getColor(R.color.colorMapReadingNormal);
                    else
                        color = requireContext().getResources().getColor(R.color.colorMapReadingMix);
                } else if (hasAlarm)
                    color = requireContext().getResources().getColor(R.color.colorMapReadingAnomaly);
                else
                    color = requireContext().getResources().getColor(R.color.colorMapReadingDone);

                // The default marker takes only a hue, so just the hue of the resource colour is
                // kept; its saturation and brightness are lost.
                Color.colorToHSV(color, HSV);

                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(HSV[0]));
            }
            catch (IllegalStateException e) {
                // requireContext throws IllegalStateException when the fragment is not attached;
                // the pin then keeps its default icon.
                Log.e("Error", e.getMessage());
            }
        }
    }

    /**
     * Switches between road and satellite map; does nothing until onMapReady has set googleMap.
     */
    private RadioGroup.OnCheckedChangeListener mRadioMapListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int selectedId) {
            if (selectedId == R.id.rb_normal) {
                if (googleMap != null)
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else if (selectedId == R.id.rb_satellite) {
                if (googleMap != null)
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener mSWitchFollowListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            isMapFollowing = checked;
        }
    };

    /**
     * Builds info window contents from selectedMarker, not from the Marker passed in;
     * onClusterItemClick sets selectedMarker before the window opens.
     */
    private class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            try {
                if (selectedMarker != null && selectedMarker.letture != null && selectedMarker.letture.size() > 0) {

                    Lettura lettura = selectedMarker.letture.get(0);

                    LinearLayout container = (LinearLayout) getLayoutInflater().inflate(R.layout.map_info_window, null);

                    TextView textView = container.findViewById(R.id.indirizzoText);
                    // Address line from the first reading: indirizzo, civico and, when barrato is
                    // set, a slash and barrato, so civico 12 with barrato A gives 12/A.
                    textView.setText(String.format("%s %s", lettura.indirizzo, lettura.civico + (JavaHelper.isNullOrEmpty(lettura.barrato) ? "" : "/" + lettura.barrato)));

                    for (Lettura item : selectedMarker.letture) {
                        // Each reading's row is inflated straight into the container, which
                        // appends it as the last child.
                        getLayoutInflater().inflate(R.layout.map_info_list_item, container);

                        // prendo l'ultimo elemento aggiunto
                        textView = (TextView) container.getChildAt(container.getChildCount() - 1);

                        textView.setText(item.utente);

                        // colour the background by reading state
                        switch (item.stato) {
                            case "ASS":
                            case "CAR":
                                // Unfinished readings are shaded normal or radio by
                                // matricola_radio; read ones by whether they are alarmed.
                                if (JavaHelper.isNullOrEmpty(item.matricola_radio))
                                    textView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorMapReadingNormalAlpha));
                                else
                                    textView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorMapReadingRadio));
                                break;

                            case "LET":
                                if (ReadingsDAO.isReadingAlarmed(item)) {
                                    textView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorMapReadingAnomaly));
                                } else {
                                    textView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorMapReadingDone));
                                }
                                break;
                        }
                    }


                    return container;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null return, when nothing is selected or building fails, lets the map use its
            // default contents.
            return null;
        }

    }
}
