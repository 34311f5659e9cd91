/*
 * Builds a Directions request from two points and the Maps key in the app's resources, reads the
 * JSON answer, and turns it into decoded route points or the first leg's distance and duration.
 * Each public call starts a new thread, so requests may overlap and their events may reach the
 * handler in any order; the index matches an answer to its request. Any exception on the way, a
 * null point, a non-200 reply or a status other than OK among them, becomes a
 * RouteReceiveErrorEvent.
 */
package taxi.step.client.map;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import taxi.step.client.R;
import taxi.step.client.application.STClientApp;
import taxi.step.client.async.AsyncWorker;
import taxi.step.client.async.IInternalEvent;
import taxi.step.client.data.RouteDistanceAndTime;

/**
 * Asks Google's Directions web service for a driving route between two points. Each call runs on
 * its own thread and posts exactly one event to the handler: the result or a
 * RouteReceiveErrorEvent, both tagged with the caller's index.
 */
public class RouteProvider {
    private static final String LOG_TAG = "RouteProvider";
    private static final String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";

    public RouteProvider() {
    }

    /**
     * Posts a RouteReceivedEvent with the route's points (ArrayList of LatLng).
     */
    public void fetchUrlAsync(final AsyncWorker<IInternalEvent> handler, final LatLng from, final LatLng to, final int index) {
        // Network access cannot run on Android's main thread; the handler then queues the event
        // for its own worker.
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject route = fetchRoute(from, to);
                    // overview_polyline holds the whole route as one encoded string, which
                    // decodePolyline turns into points.
                    String points = route.getJSONObject("overview_polyline").getString("points");
                    handler.handleEventAsync(new RouteReceivedEvent(decodePolyline(points), index));
                } catch (Exception e) {
                    postError(handler, e, index);
                }
            }
        }).start();
    }

    /**
     * Posts a DistanceAndTimeReceivedEvent with the first leg's distance (metres) and duration
     * (seconds).
     */
    public void fetchDistanceAndTimeAsync(final AsyncWorker<IInternalEvent> handler, final LatLng from, final LatLng to, final int index) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Only legs[0] is read; an answer whose route has no legs throws here and is
                    // reported as an error.
                    JSONObject leg = fetchRoute(from, to).getJSONArray("legs").getJSONObject(0);
                    RouteDistanceAndTime distanceAndTime = new RouteDistanceAndTime();
                    distanceAndTime.distance = leg.getJSONObject("distance").getInt("value");
                    distanceAndTime.time = leg.getJSONObject("duration").getInt("value");
                    handler.handleEventAsync(new DistanceAndTimeReceivedEvent(distanceAndTime, index));
                } catch (Exception e) {
                    postError(handler, e, index);
                }
            }
        }).start();
    }

    private void postError(AsyncWorker<IInternalEvent> handler, Exception e, int index) {
        // The class name goes first because an exception's message may be null, and concatenation
        // would then show only "null".
        String error = e.getClass().getSimpleName() + ": " + e.getMessage();
        Log.e(LOG_TAG, "request failed: " + error);
        handler.handleEventAsync(new RouteReceiveErrorEvent(error, index));
    }

    /**
     * Returns routes[0] of the service's answer; throws if a point is missing, the request fails
     * or the status is not OK.
     */
    private JSONObject fetchRoute(LatLng from, LatLng to) throws Exception {
        if (from == null || to == null)
            throw new IllegalArgumentException("route point not set");

        String key = STClientApp.getInstance().getResources().getString(R.string.google_maps_key);
        // The coordinates are plain decimal text; only the key is URL-encoded.
        String urlString = DIRECTIONS_URL
                + "?origin=" + from.latitude + "," + from.longitude
                + "&destination=" + to.latitude + "," + to.longitude
                + "&mode=driving"
                + "&key=" + URLEncoder.encode(key, "utf-8");

        HttpsURLConnection connection = (HttpsURLConnection) new URL(urlString).openConnection();
        StringBuilder sb = new StringBuilder();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // getResponseCode sends the request; any code but 200 throws before the body is read.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new Exception("HTTP " + code);
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            br.close();
        } finally {
            connection.disconnect();
        }

        JSONObject answer = new JSONObject(sb.toString());
        String status = answer.optString("status");
        // A 200 reply can still carry a failing status, so the status field is checked too; a
        // missing status also fails this test.
        if (!"OK".equals(status))
            throw new Exception(status + " " + answer.optString("error_message"));
        JSONArray routes = answer.getJSONArray("routes");
        return routes.getJSONObject(0);
    }

    /**
     * Decodes Google's encoded polyline algorithm format (coordinates times 1e5, as zigzag
     * deltas in 5-bit chunks offset by 63).
     */
    private static ArrayList<LatLng> decodePolyline(String encoded) {
        ArrayList<LatLng> points = new ArrayList<>();
        int i = 0;
        int lat = 0;
        int lng = 0;
        while (i < encoded.length()) {
            // delta[0] is the latitude change and delta[1] the longitude change; each point is
            // stored as an offset from the one before.
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int result = 0;
                int shift = 0;
                int b;
                do {
                    // Each character minus 63 gives a 6-bit value. Its low five bits are data,
                    // placed at shifts of 0, 5, 10 and so on, and 0x20 means another chunk
                    // follows.
                    b = encoded.charAt(i++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Undoes the zigzag sign, where the low bit set means negative: result 3 gives ~1
                // = -2, and result 4 gives 2.
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            // The running sums count 1e-5 degrees, so a sum of 5993000 becomes 59.93.
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}
