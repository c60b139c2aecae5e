package it.fenletec.gea5.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Asks the Directions web service (XML output) for a route between two points and turns the
 * answer into a polyline. The key is the maps key of the manifest meta-data
 * "com.google.android.geo.API_KEY"; the meta-data "it.fenletec.gea5.DIRECTIONS_URL", when present,
 * replaces the service address. The request runs in the background; the listener, which may
 * be set after request(), gets the parsed answer on the main thread. Without network or with an
 * unreadable answer the listener is not called and the map simply shows no route.
 */
public class MapDirectionHelper {

    public static final String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/xml";
    public static final String META_DATA_API_KEY = "com.google.android.geo.API_KEY";
    public static final String META_DATA_DIRECTIONS_URL = "it.fenletec.gea5.DIRECTIONS_URL";

    private static final String LOG_TAG = "MAP_DIRECTION";

    public interface OnDirectionResponseListener {
        void onResponse(String status, Document document, MapDirectionHelper directionHelper);
    }

    private final Context context;
    private OnDirectionResponseListener listener;

    public MapDirectionHelper(Context context) {
        this.context = context;
    }

    public void setOnDirectionResponseListener(OnDirectionResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the request; mode is a travel mode of the service ("driving", "walking" ...).
     */
    public void request(LatLng origin, LatLng destination, String mode) {
        final String url = buildUrl(origin, destination, mode);
        new AsyncTask<Void, Void, Document>() {
            @Override
            protected Document doInBackground(Void... voids) {
                return download(url);
            }

            @Override
            protected void onPostExecute(Document document) {
                if (document != null && listener != null) {
                    listener.onResponse(readStatus(document), document, MapDirectionHelper.this);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The route of the answer as a polyline of the given width and colour: the points of every
     * step, or the overview line when the steps carry none. Empty when there is no route.
     */
    public PolylineOptions getPolyline(Document document, int width, int color) {
        PolylineOptions options = new PolylineOptions().width(width).color(color);
        if (document == null) {
            return options;
        }
        List<LatLng> points = new ArrayList<>();
        NodeList steps = document.getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            points.addAll(decodePoints(firstPoints((Element) steps.item(i), "polyline")));
        }
        if (points.isEmpty()) {
            points.addAll(decodePoints(firstPoints(document.getDocumentElement(), "overview_polyline")));
        }
        return options.addAll(points);
    }

    private String buildUrl(LatLng origin, LatLng destination, String mode) {
        String base = readMetaData(META_DATA_DIRECTIONS_URL);
        String url = String.format(Locale.US, "%s?origin=%f,%f&destination=%f,%f&units=metric&language=it&mode=%s",
                JavaHelper.isNullOrEmpty(base) ? DIRECTIONS_URL : base, origin.latitude, origin.longitude, destination.latitude, destination.longitude,
                JavaHelper.isNullOrEmpty(mode) ? "driving" : mode);
        String key = readMetaData(META_DATA_API_KEY);
        if (!JavaHelper.isNullOrEmpty(key)) {
            try {
                url += "&key=" + URLEncoder.encode(key, "UTF-8");
            } catch (Exception ex) {
                Log.d(LOG_TAG, "Chiave non codificabile");
            }
        }
        return url;
    }

    private String readMetaData(String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null ? info.metaData.getString(name) : null;
        } catch (Exception ex) {
            return null;
        }
    }

    private static Document download(String url) {
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            try (Response response = client.newCall(new Request.Builder().url(url).get().build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    Log.d(LOG_TAG, "Percorso non disponibile, HTTP " + response.code());
                    return null;
                }
                try (InputStream in = response.body().byteStream()) {
                    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                }
            }
        } catch (Exception ex) {
            Log.d(LOG_TAG, "Percorso non disponibile: " + ex.getMessage());
            return null;
        }
    }

    private static String readStatus(Document document) {
        NodeList status = document.getElementsByTagName("status");
        return status.getLength() > 0 ? status.item(0).getTextContent().trim() : "";
    }

    /**
     * Text of the "points" child of the first element named tag under parent, or null.
     */
    private static String firstPoints(Element parent, String tag) {
        if (parent == null) {
            return null;
        }
        NodeList nodes = parent.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            return null;
        }
        NodeList points = ((Element) nodes.item(0)).getElementsByTagName("points");
        return points.getLength() > 0 ? points.item(0).getTextContent() : null;
    }

    /**
     * Decodes an encoded polyline: each value is a zigzag-encoded delta in 1e-5 degrees, written in
     * 5-bit chunks offset by 63, latitude then longitude.
     */
    private static List<LatLng> decodePoints(String encoded) {
        List<LatLng> points = new ArrayList<>();
        if (encoded == null) {
            return points;
        }
        int index = 0;
        int lat = 0;
        int lng = 0;
        int length = encoded.length();
        while (index < length) {
            int[] result = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0;
                int value = 0;
                int b;
                do {
                    if (index >= length) {
                        return points;
                    }
                    b = encoded.charAt(index++) - 63;
                    value |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                result[k] = (value & 1) != 0 ? ~(value >> 1) : (value >> 1);
            }
            lat += result[0];
            lng += result[1];
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }
}
