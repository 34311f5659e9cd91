// Plain stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps Android API),
// written for this project, with only the members the app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
