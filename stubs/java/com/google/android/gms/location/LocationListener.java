// Plain stand-in for com.google.android.gms.location.LocationListener (Google Play services
// location), written for this project, with only the members the app calls.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
