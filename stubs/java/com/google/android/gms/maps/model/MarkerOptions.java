// Plain stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps Android API),
// written for this project, with only the members the app calls (getPosition is read by GoogleMap).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private float rotation;
    private boolean draggable;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latlng) {
        if (latlng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = latlng;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
