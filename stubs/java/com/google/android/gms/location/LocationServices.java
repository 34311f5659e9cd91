// Plain stand-in for com.google.android.gms.location.LocationServices (Google Play services
// location), written for this project, with only the members the app calls. Fixes come from
// Android's own LocationManager (GPS and network providers) instead of the Play services app.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new PlatformFusedLocationApi();

    static final String[] PROVIDERS = {
            android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER};

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(appContext(context));
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(appContext(context));
    }

    static android.location.LocationManager platform(Context context) {
        return (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A platform fix as the fused provider hands it out. */
    static Location asFused(Location location) {
        Location fused = new Location(location);
        fused.setProvider("fused");
        return fused;
    }

    private static Context appContext(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    /** Registers each gms listener with the platform's GPS and network providers. */
    private static final class PlatformFusedLocationApi implements FusedLocationProviderApi {
        private final Map<LocationListener, Forwarder> forwarders = new HashMap<LocationListener, Forwarder>();

        /** A new request for the same listener replaces the old one, as in the real API. */
        @Override
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        LocationListener listener) {
            checkConnected(client);
            Looper looper = Looper.myLooper();
            if (looper == null) {
                throw new IllegalStateException("Calling thread must be a prepared Looper thread.");
            }
            removeLocationUpdates(client, listener);
            android.location.LocationManager platform = platform(client.getContext());
            Forwarder forwarder = new Forwarder(listener, platform);
            for (String provider : PROVIDERS) {
                if (platform.getAllProviders().contains(provider)) {
                    // Only the fastest interval reaches the platform, as the minimum time, with no
                    // minimum distance, and the request's priority is never read. GPS and network
                    // fixes are forwarded one by one, unlike the real fused provider, which
                    // honours the priority and merges its sources.
                    platform.requestLocationUpdates(provider, request.getFastestInterval(), 0.0f, forwarder, looper);
                }
            }
            forwarders.put(listener, forwarder);
        }

        @Override
        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            checkConnected(client);
            Forwarder forwarder = forwarders.remove(listener);
            if (forwarder != null) {
                forwarder.platform.removeUpdates(forwarder);
            }
        }

        private static void checkConnected(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
        }
    }

    private static final class Forwarder implements android.location.LocationListener {
        final LocationListener listener;
        final android.location.LocationManager platform;

        Forwarder(LocationListener listener, android.location.LocationManager platform) {
            this.listener = listener;
            this.platform = platform;
        }

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(asFused(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
