// Plain stand-in for com.google.android.gms.location.SettingsClient (Google Play services location),
// written for this project, with only the members the app calls. It asks Android's own
// LocationManager whether its GPS or network provider is on.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    /**
     * Succeeds when the platform's GPS or network provider is enabled. Otherwise fails with a
     * ResolvableApiException (RESOLUTION_REQUIRED, no resolution intent) when such a provider
     * exists, or an ApiException (SETTINGS_CHANGE_UNAVAILABLE) when neither does.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager platform = LocationServices.platform(context);
        boolean present = false;
        for (String provider : LocationServices.PROVIDERS) {
            if (platform.getAllProviders().contains(provider)) {
                present = true;
                if (platform.isProviderEnabled(provider)) {
                    return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS)));
                }
            }
        }
        if (present) {
            return Tasks.forException(new ResolvableApiException(new Status(
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is turned off", null)));
        }
        return Tasks.forException(new ApiException(new Status(
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, "No location provider")));
    }
}
