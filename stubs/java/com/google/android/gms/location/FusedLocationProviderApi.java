// Plain stand-in for com.google.android.gms.location.FusedLocationProviderApi (Google Play services
// location), written for this project, with only the members the app calls. The real methods
// return a PendingResult<Status>, which the app never reads; here they return nothing.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    /** Fixes reach the listener on the calling thread's looper. */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
