// Plain stand-in for com.google.android.gms.maps.GoogleMap (Google Maps Android API), written for
// this project, with only the members the app calls. It keeps the camera, markers, polylines, style
// and listeners; no tiles are drawn.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;
    private static final double MAX_LATITUDE = 85.05112878;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0.0, 0.0), MIN_ZOOM);
    private MapStyleOptions style;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerDragListener markerDragListener;
    private boolean cameraIdlePending;

    private final Runnable cameraIdle = new Runnable() {
        @Override
        public void run() {
            cameraIdlePending = false;
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        }
    };

    GoogleMap(View view) {
        this.view = view;
    }

    /** Moves at once; onCameraIdle follows on the main looper (one call for moves in a row). */
    public void moveCamera(CameraUpdate update) {
        checkMainThread();
        double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, update.target.latitude));
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        camera = CameraPosition.fromLatLngZoom(new LatLng(latitude, update.target.longitude), zoom);
        if (!cameraIdlePending) {
            cameraIdlePending = true;
            mainHandler.post(cameraIdle);
        }
    }

    public CameraPosition getCameraPosition() {
        checkMainThread();
        return camera;
    }

    /** A snapshot for the current camera and the map view's current size. */
    public Projection getProjection() {
        checkMainThread();
        return new Projection(camera, view.getWidth(), view.getHeight(),
                view.getResources().getDisplayMetrics().density);
    }

    public Marker addMarker(MarkerOptions options) {
        checkMainThread();
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        Marker marker = new Marker(options, view.getResources());
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        checkMainThread();
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes all markers and polylines. */
    public void clear() {
        checkMainThread();
        markers.clear();
        polylines.clear();
    }

    /** Returns false when the style is not a JSON array of style rules; null resets the style. */
    public boolean setMapStyle(MapStyleOptions style) {
        checkMainThread();
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (JSONException e) {
                return false;
            }
        }
        this.style = style;
        return true;
    }

    public UiSettings getUiSettings() {
        checkMainThread();
        return uiSettings;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        checkMainThread();
        this.cameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        checkMainThread();
        this.mapClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        checkMainThread();
        this.markerDragListener = listener;
    }

    /** A tap on the map's view at view coordinates (x, y). */
    void onTap(float x, float y) {
        if (mapClickListener != null) {
            Point point = new Point(Math.round(x), Math.round(y));
            mapClickListener.onMapClick(getProjection().fromScreenLocation(point));
        }
    }

    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread");
        }
    }
}
