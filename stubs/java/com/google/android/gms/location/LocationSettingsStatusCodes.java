// Plain stand-in for com.google.android.gms.location.LocationSettingsStatusCodes (Google Play services
// location), written for this project, with only the members the app calls. SUCCESS (0) and
// RESOLUTION_REQUIRED (6) come from the real CommonStatusCodes.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
