// Plain stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Maps Android
// API), written for this project, with only the members the app calls.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /** The image is decoded when a marker takes it; a missing or non-bitmap resource fails there. */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
