// Plain stand-in for com.google.android.gms.maps.model.Polyline (Google Maps Android API), written for
// this project. The app only keeps what GoogleMap.addPolyline returns; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;

    /** Stand-in only: called by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options) {
        this.points = new ArrayList<LatLng>(options.getPoints());
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }
}
