// Plain stand-in for com.google.android.gms.maps.model.Marker (Google Maps Android API), written for
// this project, with only the members the app calls. Markers are made by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.os.Looper;

public final class Marker {
    private final Resources resources;
    private final LatLng position;
    private BitmapDescriptor icon;
    private Object tag;

    /** Stand-in only: called by GoogleMap.addMarker; the resources decode icons. */
    public Marker(MarkerOptions options, Resources resources) {
        this.resources = resources;
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        checkMainThread();
        return position;
    }

    /** Like the real one, fails with IllegalArgumentException when the icon is not a bitmap. */
    public void setIcon(BitmapDescriptor iconDescriptor) {
        checkMainThread();
        if (iconDescriptor != null) {
            iconDescriptor.decode(resources);
        }
        this.icon = iconDescriptor;
    }

    public void setTag(Object tag) {
        checkMainThread();
        this.tag = tag;
    }

    public Object getTag() {
        checkMainThread();
        return tag;
    }

    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread");
        }
    }
}
