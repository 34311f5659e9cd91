// Plain stand-in for com.google.android.gms.location.LocationSettingsResponse (Google Play services
// location), written for this project: what a successful SettingsClient.checkLocationSettings gives.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Response;

public class LocationSettingsResponse extends Response<LocationSettingsResult> {
    public LocationSettingsResponse(LocationSettingsResult result) {
        super(result);
    }
}
