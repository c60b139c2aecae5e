/*
 * Tests the map screen opened from a reading's details. A local HTTP server answers every
 * directions request and records its query, and the app's manifest meta-data points the directions
 * URL at that server. The device is given internet and a GPS fix. Hub opens the readings hub,
 * MapSteps opens a reading and its map, and the test checks the marker, the camera before and
 * after a fix, and the route drawn on a second map screen. tearDown stops the office server and,
 * when it was created, the directions server.
 */
package it.fenletec.gea5.activities.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.map.MapActivity;
import it.fenletec.gea5.common.MapDirectionHelper;
import it.fenletec.hoststub.playservices.MapsStandIn.MapStandIn;
import it.fenletec.hoststub.playservices.MapsStandIn.MarkerStandIn;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The map screen, from a reading's details, on the Play-services maps stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * Created only by the routing test, so it stays null in any other test and tearDown checks for
     * that.
     */
    private HttpServer directions;

    @After
    public void tearDown() {
        Hub.close();
        if (directions != null) directions.stop(0);
    }

    /** The map button of the reading shown opens the map screen; its map, once ready. */
    private static MapStandIn openMap(ReadingActivity reading) {
        MapActivity screen = MapSteps.map(reading);
        assertEquals("Ferrari Luigi", ((TextView) screen.findViewById(R.id.mapLabelTitle)).getText().toString());
        return MapStandIn.on(screen.getWindow().getDecorView());
    }

    /**
     * The reading's point is marked; the camera is on it, or on the device once it has a fix (the
     * open screen follows the new fix), and then the directions service's route from the device to
     * the reading is drawn.
     */
    @Test
    public void readingIsMarkedAndRoutedFromMyPosition() throws Exception {
        // A one-element array, because the handler lambda can only capture an effectively final
        // variable; it holds the query of the latest request for the assertion below.
        String[] asked = new String[1];
        // Port 0 takes any free port, and the real port is read back when the URL is built.
        directions = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so the "/directions" path in the configured URL is
        // served here too.
        directions.createContext("/", exchange -> {
            asked[0] = exchange.getRequestURI().getQuery();
            // the route fix -> reading, as an encoded polyline
            byte[] body = "<DirectionsResponse><status>OK</status><route><overview_polyline><points>c{ytGkqpy@U}@</points></overview_polyline></route></DirectionsResponse>"
                    .getBytes(StandardCharsets.UTF_8);
            // The length must be sent before the body is written; the exchange is then closed to
            // end the response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        directions.start();
        Application app = RuntimeEnvironment.getApplication();
        // Writes the URL into the application info's meta-data under MapDirectionHelper's key,
        // before the hub or any map screen is opened.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString(MapDirectionHelper.META_DATA_DIRECTIONS_URL, "http://127.0.0.1:" + directions.getAddress().getPort() + "/directions");
        Hub.open();
        // Gives the active network the internet capability, so a NetworkCapabilities check sees a
        // connection before the route is requested.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        ReadingActivity reading = MapSteps.reading(2);

        // The reading's stored coordinates; with no fix yet, both the marker and the camera must
        // use them.
        LatLng point = new LatLng(45.52141, 9.59301);
        MapStandIn map = openMap(reading);
        MarkerStandIn marker = map.markers.get(0);
        assertEquals(point, marker.position);
        assertEquals("Ferrari Luigi", marker.title);
        assertTrue(marker.visible);
        assertEquals(point, map.camera.target);

        MapSteps.fix(45.5213, 9.5927);
        assertEquals(new LatLng(45.5213, 9.5927), map.camera.target);
        // A second map screen, opened now that a fix exists, starts on the device rather than on
        // the reading.
        MapStandIn routed = openMap(reading);
        assertEquals(new LatLng(45.5213, 9.5927), routed.camera.target);
        // The route arrives from the server on a background load, so the test idles until one
        // polyline is drawn.
        Hub.waitFor(() -> routed.polylines.size() == 1);
        // Both coordinates are written with six decimals, device first: 45.5213 becomes 45.521300
        // and 9.59301 becomes 9.593010, and the trailing "&" shows that more parameters follow.
        assertTrue(asked[0].startsWith("origin=45.521300,9.592700&destination=45.521410,9.593010&"));
        assertEquals(Arrays.asList(new LatLng(45.5213, 9.5927), point), routed.polylines.get(0).getPoints());
        // The first screen, opened before any fix, drew no route.
        assertEquals(0, map.polylines.size());
    }
}
