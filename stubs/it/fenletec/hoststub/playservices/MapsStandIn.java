/*
 * Stand-in for the Google Maps engine that Google Play services (a host program of the device)
 * lends to the Maps SDK. The SDK (play-services-maps) loads a "creator" from Play services and
 * gets from it the map fragment's engine, the map itself and the camera and icon factories; this
 * machine has no Play services, so getMapAsync never called back. install() puts this creator in
 * the SDK's loader in place of the one it would load, and the SDK's own classes (SupportMapFragment,
 * GoogleMap, Marker, CameraUpdateFactory, BitmapDescriptorFactory) then run on it.
 *
 * The map draws no tiles: its view is a plain area. It keeps what the app hands it (markers with
 * their icons, polylines, the camera, the map type, the my-location layer, the listeners) and
 * lets a run act on it as the user does on the screen: tap a marker, its info window or a point
 * of the map. A tap on a marker goes to the app's marker listener and, unless the app takes it,
 * centres the camera on the marker and opens its info window (from the app's adapter); every
 * camera move ends with the camera-idle listener, as on a device.
 *
 * The SDK's internal interfaces have obfuscated names (play-services-maps 18.0.2): each one used
 * here is named by what it is. Host use only: whatever starts the app under Robolectric calls
 * MapsStandIn.install() (the tests' TestGeaApplication).
 */
package it.fenletec.hoststub.playservices;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzad;
import com.google.android.gms.maps.internal.zzal;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.internal.zzat;
import com.google.android.gms.maps.internal.zzca;
import com.google.android.gms.maps.internal.zzf;
import com.google.android.gms.maps.internal.zzi;
import com.google.android.gms.maps.internal.zzp;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;

public final class MapsStandIn {

    /** What the engine does with one call, by the method's name. */
    interface Calls {
        Object call(String method, Object[] args) throws Exception;
    }

    private MapsStandIn() {
    }

    /** Makes the SDK take this engine in place of the one it would load from Play services. */
    public static void install() {
        Object creator = proxy(zzf.class, (method, a) -> {
            switch (method) {
                case "zze": // the camera update factory
                    return proxy(ICameraUpdateFactoryDelegate.class, MapsStandIn::cameraUpdate);
                case "zzj": // the bitmap descriptor factory: the descriptor is what it was made from, a hue by default
                    return proxy(com.google.android.gms.internal.maps.zzi.class,
                            (m, b) -> ObjectWrapper.wrap(b.length == 0 ? (Object) 0f : b[0]));
                case "zzf": // the engine of a map fragment, for the given activity
                    return new Fragment((Context) ObjectWrapper.unwrap((IObjectWrapper) a[0])).delegate;
                default:
                    return null;
            }
        });
        try {
            // zzca: the SDK's creator loader; zzc: the creator it loaded (checked before Play services)
            Field loaded = zzca.class.getDeclaredField("zzc");
            loaded.setAccessible(true);
            loaded.set(null, creator);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("play-services-maps is not the version this stand-in knows", e);
        }
    }

    /** An interface of the SDK served by calls; primitive results default to zero. */
    static <T> T proxy(Class<T> type, Calls calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, m, a) -> {
            Object[] args = a == null ? new Object[0] : a;
            switch (m.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return type.getSimpleName() + " stand-in";
                case "asBinder":
                    return null;
                default:
                    Object r = calls.call(m.getName(), args);
                    Class<?> t = m.getReturnType();
                    if (r != null || !t.isPrimitive() || t == void.class) return r;
                    return t == boolean.class ? (Object) false : t == float.class ? (Object) 0f : t == int.class ? (Object) 0 : (Object) 0d;
            }
        }));
    }

    /** A camera update is the change it makes to the camera position. */
    private static Object cameraUpdate(String method, Object[] a) {
        UnaryOperator<CameraPosition> update;
        switch (method) {
            case "newCameraPosition":
                update = c -> (CameraPosition) a[0];
                break;
            case "newLatLng":
                update = c -> CameraPosition.builder(c).target((LatLng) a[0]).build();
                break;
            case "newLatLngZoom":
                update = c -> CameraPosition.builder(c).target((LatLng) a[0]).zoom((float) a[1]).build();
                break;
            case "newLatLngBounds":
            case "newLatLngBoundsWithSize":
                update = c -> CameraPosition.builder(c).target(((LatLngBounds) a[0]).getCenter()).build();
                break;
            case "zoomTo":
                update = c -> CameraPosition.builder(c).zoom((float) a[0]).build();
                break;
            case "zoomBy":
            case "zoomByWithFocus":
                update = c -> CameraPosition.builder(c).zoom(c.zoom + (float) a[0]).build();
                break;
            case "zoomIn":
                update = c -> CameraPosition.builder(c).zoom(c.zoom + 1).build();
                break;
            case "zoomOut":
                update = c -> CameraPosition.builder(c).zoom(c.zoom - 1).build();
                break;
            default: // scrollBy: a move in pixels, on a map that has none
                update = c -> c;
        }
        return ObjectWrapper.wrap(update);
    }

    /** The engine of one SupportMapFragment: its options, its view and its map. */
    private static final class Fragment implements Calls {
        final IMapFragmentDelegate delegate = proxy(IMapFragmentDelegate.class, this);
        final Context context;
        GoogleMapOptions options;
        MapStandIn map;

        Fragment(Context context) {
            this.context = context;
        }

        MapStandIn map() {
            if (map == null) {
                CameraPosition camera = options != null ? options.getCamera() : null;
                map = new MapStandIn(context, camera != null ? camera : new CameraPosition(new LatLng(0, 0), 0, 0, 0));
                if (options != null && options.getMapType() >= 0) map.mapType = options.getMapType();
            }
            return map;
        }

        @Override
        public Object call(String method, Object[] a) {
            switch (method) {
                case "onInflate": // from the layout's attributes
                    options = (GoogleMapOptions) a[1];
                    return null;
                case "onCreate": // SupportMapFragment.newInstance(options) hands them on here
                    Bundle state = a[0] == null ? null : ((Bundle) a[0]).getBundle("map_state");
                    if (state != null && state.getParcelable("MapOptions") != null) options = state.getParcelable("MapOptions");
                    return null;
                case "onCreateView":
                    View view = new View(((LayoutInflater) ObjectWrapper.unwrap((IObjectWrapper) a[0])).getContext());
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    view.setBackgroundColor(Color.rgb(229, 227, 223));
                    view.setTag(map());
                    return ObjectWrapper.wrap(view);
                case "getMap":
                    return map().delegate;
                case "isReady":
                    return map != null;
                case "getMapAsync": // the map is ready once the call returns, as on a device
                    zzar callback = (zzar) a[0];
                    MapStandIn ready = map();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            callback.zzb(ready.delegate); // onMapReady
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    });
                    return null;
                default: // the lifecycle: nothing to draw
                    return null;
            }
        }
    }

    /** One map: what the app put on it and what the user does on it. */
    public static final class MapStandIn implements Calls {
        final IGoogleMapDelegate delegate = proxy(IGoogleMapDelegate.class, this);
        private final Context context;
        private final Map<String, Object> listeners = new HashMap<>();
        private final Map<String, Object> uiSettings = new HashMap<>();
        public volatile CameraPosition camera;
        public int mapType = GoogleMap.MAP_TYPE_NORMAL;
        public boolean myLocationEnabled;
        public final List<MarkerStandIn> markers = new CopyOnWriteArrayList<>();
        public final List<PolylineOptions> polylines = new CopyOnWriteArrayList<>();
        /** The marker whose info window is open, and the window's view (null: the default one). */
        public MarkerStandIn infoWindowMarker;
        public View infoWindow;

        MapStandIn(Context context, CameraPosition camera) {
            this.context = context;
            this.camera = camera;
        }

        /** The map shown on a screen (its view, found from the screen's root). */
        public static MapStandIn on(View root) {
            if (root.getTag() instanceof MapStandIn) return (MapStandIn) root.getTag();
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    MapStandIn map = on(((ViewGroup) root).getChildAt(i));
                    if (map != null) return map;
                }
            }
            return null;
        }

        /** The user taps the marker. */
        public void tap(MarkerStandIn marker) throws Exception {
            zzat click = (zzat) listeners.get("setOnMarkerClickListener");
            if (click != null && click.zzb(marker)) return; // onMarkerClick took it
            move(c -> CameraPosition.builder(c).target(marker.position).build());
            marker.zzB();
        }

        /** The user taps the open info window. */
        public void tapInfoWindow() throws Exception {
            zzad click = (zzad) listeners.get("setOnInfoWindowClickListener");
            if (click != null && infoWindowMarker != null) click.zzb(infoWindowMarker); // onInfoWindowClick
        }

        /** The user taps a point of the map away from the markers. */
        public void tap(LatLng point) throws Exception {
            zzal click = (zzal) listeners.get("setOnMapClickListener");
            if (infoWindowMarker != null) infoWindowMarker.zzm();
            if (click != null) click.zzb(point); // onMapClick
        }

        private void move(UnaryOperator<CameraPosition> update) {
            camera = update.apply(camera);
            new Handler(Looper.getMainLooper()).post(() -> {
                zzp idle = (zzp) listeners.get("setOnCameraIdleListener");
                try {
                    if (idle != null) idle.zzb(); // onCameraIdle
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object call(String method, Object[] a) {
            switch (method) {
                case "getCameraPosition":
                    return camera;
                case "moveCamera":
                case "animateCamera":
                case "animateCameraWithCallback":
                case "animateCameraWithDurationAndCallback":
                    move((UnaryOperator<CameraPosition>) ObjectWrapper.unwrap((IObjectWrapper) a[0]));
                    return null;
                case "getMapType":
                    return mapType;
                case "setMapType":
                    mapType = (int) a[0];
                    return null;
                case "setMyLocationEnabled":
                    if ((boolean) a[0] && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
                    }
                    myLocationEnabled = (boolean) a[0];
                    return null;
                case "isMyLocationEnabled":
                    return myLocationEnabled;
                case "getUiSettings": // set... keeps the value, is... gives it back
                    return proxy(IUiSettingsDelegate.class, (m, b) -> {
                        if (!m.startsWith("set")) return uiSettings.get(m.substring(2));
                        uiSettings.put(m.substring(3), b[0]);
                        return null;
                    });
                case "getProjection":
                    return proxy(IProjectionDelegate.class, (m, b) -> "getVisibleRegion".equals(m) ? visibleRegion() : null);
                case "addMarker":
                    MarkerStandIn marker = new MarkerStandIn(this, (MarkerOptions) a[0]);
                    markers.add(marker);
                    return marker;
                case "addPolyline":
                    polylines.add((PolylineOptions) a[0]);
                    return proxy(com.google.android.gms.internal.maps.zzad.class, (m, b) -> null);
                case "clear":
                    markers.clear();
                    polylines.clear();
                    infoWindowMarker = null;
                    return null;
                default: // setOn...Listener, setInfoWindowAdapter: kept for the user's actions
                    if (method.startsWith("setOn") || "setInfoWindowAdapter".equals(method)) listeners.put(method, a[0]);
                    return null;
            }
        }

        /**
         * What a 360x640 dp view shows around the camera: at zoom z the world is 256 * 2^z dp
         * wide, and a degree of latitude is cos(latitude) times as long as one of longitude.
         */
        private VisibleRegion visibleRegion() {
            CameraPosition c = camera;
            double halfLng = Math.min(180, 180 * 360 / (256 * Math.pow(2, c.zoom)));
            double halfLat = Math.min(85, halfLng * 640 / 360 * Math.cos(Math.toRadians(c.target.latitude)));
            LatLng sw = new LatLng(Math.max(-85, c.target.latitude - halfLat), c.target.longitude - halfLng);
            LatLng ne = new LatLng(Math.min(85, c.target.latitude + halfLat), c.target.longitude + halfLng);
            return new VisibleRegion(sw, new LatLng(sw.latitude, ne.longitude), new LatLng(ne.latitude, sw.longitude), ne, new LatLngBounds(sw, ne));
        }
    }

    /** A marker on the map (the SDK's Marker runs on it). */
    public static final class MarkerStandIn implements zzx {
        private static final AtomicInteger COUNT = new AtomicInteger();
        private final MapStandIn map;
        private final String id = "m" + COUNT.getAndIncrement();
        public volatile LatLng position;
        public String title;
        public String snippet;
        /** What the icon was made from: a hue (Float) for the default marker, or a Bitmap, a file, a resource. */
        public Object icon;
        public volatile boolean visible;
        public boolean draggable;
        public boolean flat;
        public float alpha;
        public float rotation;
        public float zIndex;
        private IObjectWrapper tag;

        MarkerStandIn(MapStandIn map, MarkerOptions o) {
            this.map = map;
            position = o.getPosition();
            title = o.getTitle();
            snippet = o.getSnippet();
            icon = o.getIcon() == null ? (Object) 0f : ObjectWrapper.unwrap(o.getIcon().zza());
            visible = o.isVisible();
            draggable = o.isDraggable();
            flat = o.isFlat();
            alpha = o.getAlpha();
            rotation = o.getRotation();
            zIndex = o.getZIndex();
        }

        @Override public float zzd() { return alpha; } // getAlpha
        @Override public float zze() { return rotation; } // getRotation
        @Override public float zzf() { return zIndex; } // getZIndex
        @Override public int zzg() { return System.identityHashCode(this); } // hashCode
        @Override public IObjectWrapper zzh() { return tag; } // getTag
        @Override public LatLng zzi() { return position; } // getPosition
        @Override public String zzj() { return id; } // getId
        @Override public String zzk() { return snippet; } // getSnippet
        @Override public String zzl() { return title; } // getTitle

        @Override
        public void zzm() { // hideInfoWindow
            if (map.infoWindowMarker == this) {
                map.infoWindowMarker = null;
                map.infoWindow = null;
            }
        }

        @Override
        public void zzn() { // remove
            zzm();
            map.markers.remove(this);
        }

        @Override public void zzo(float alpha) { this.alpha = alpha; } // setAlpha
        @Override public void zzp(float u, float v) { } // setAnchor
        @Override public void zzq(boolean draggable) { this.draggable = draggable; } // setDraggable
        @Override public void zzr(boolean flat) { this.flat = flat; } // setFlat
        @Override public void zzs(IObjectWrapper icon) { this.icon = ObjectWrapper.unwrap(icon); } // setIcon
        @Override public void zzt(float u, float v) { } // setInfoWindowAnchor
        @Override public void zzu(LatLng position) { this.position = position; } // setPosition
        @Override public void zzv(float rotation) { this.rotation = rotation; } // setRotation
        @Override public void zzw(String snippet) { this.snippet = snippet; } // setSnippet
        @Override public void zzx(IObjectWrapper tag) { this.tag = tag; } // setTag
        @Override public void zzy(String title) { this.title = title; } // setTitle

        @Override
        public void zzz(boolean visible) { // setVisible
            this.visible = visible;
            if (!visible) zzm();
        }

        @Override public void zzA(float zIndex) { this.zIndex = zIndex; } // setZIndex

        /**
         * showInfoWindow: the app's adapter gives the whole window (getInfoWindow) or its content
         * (getInfoContents); without either the default window shows the title, if any.
         */
        @Override
        public void zzB() throws android.os.RemoteException {
            zzi adapter = (zzi) map.listeners.get("setInfoWindowAdapter");
            View view = null;
            if (adapter != null) {
                view = (View) ObjectWrapper.unwrap(adapter.zzc(this));
                if (view == null) view = (View) ObjectWrapper.unwrap(adapter.zzb(this));
            }
            if (!visible || (view == null && title == null)) return;
            map.infoWindowMarker = this;
            map.infoWindow = view;
        }

        @Override public boolean zzC(zzx other) { return other == this; } // equals
        @Override public boolean zzD() { return draggable; } // isDraggable
        @Override public boolean zzE() { return flat; } // isFlat
        @Override public boolean zzF() { return map.infoWindowMarker == this; } // isInfoWindowShown
        @Override public boolean zzG() { return visible; } // isVisible
        @Override public IBinder asBinder() { return null; }
    }
}
