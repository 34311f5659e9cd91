// Plain stand-in for com.google.android.gms.location.FusedLocationProviderClient (Google Play services
// location), written for this project, with only the members the app calls. It asks Android's own
// LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** The newest last known fix of the GPS and network providers, or null when there is none. */
    public Task<Location> getLastLocation() {
        try {
            android.location.LocationManager platform = LocationServices.platform(context);
            Location best = null;
            for (String provider : LocationServices.PROVIDERS) {
                if (platform.getAllProviders().contains(provider)) {
                    Location location = platform.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                }
            }
            return Tasks.forResult(best == null ? null : LocationServices.asFused(best));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }
}
