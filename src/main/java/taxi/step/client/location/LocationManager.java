/*
 * Runs the device's location session. init builds a GoogleApiClient, a high-accuracy
 * LocationRequest and its settings request, connects, and checks location settings once. start and
 * stop turn fused location updates on and off; while the client is not yet connected, start only
 * sets a flag that onConnected acts on, and stop clears it. Updates land in onLocationChanged,
 * which stores the fix and posts a LocationChangedEvent to the event worker. Settings problems are
 * posted as LocationCheckSettingsEvent or LocationStatusEvent. init, start and
 * startGettingLastLocation each replace the stored worker, so events go to the latest caller.
 */
package taxi.step.client.location;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import taxi.step.client.async.AsyncWorker;
import taxi.step.client.async.IInternalEvent;

public class LocationManager 
	implements ConnectionCallbacks, OnConnectionFailedListener, LocationListener, ResultCallback<LocationSettingsResult> {

    private static final String LOG_TAG = "LocationManager"; 
    
    /**
     * Updates are requested every 10 s and accepted no faster than every 5 s.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    
    private Activity activity = null;
    private AsyncWorker<IInternalEvent> locationEventHandler;

    private LocationRequest locationRequest = null;
    private LocationSettingsRequest locationSettingsRequest = null;
    private GoogleApiClient googleApiClient = null;
    private FusedLocationProviderClient fusedLocationClient = null;
    private Location lastLocation = null;
    /**
     * Deferred-start flag: set when start is called before the client connects, read in
     * onConnected, and cleared by stop and by the first init.
     */
    private boolean start;

    public void init(Activity activity, AsyncWorker<IInternalEvent> eventhandler) {
        Log.i(LOG_TAG, "init");
        this.activity = activity;
        this.locationEventHandler = eventhandler;
        // Only the first call builds the client; later calls just swap the activity and worker.
        // Call start after init, because this block resets the deferred flag and would drop an
        // earlier start.
        if (googleApiClient == null) {
            googleApiClient = createGoogleApiClient(activity);
            locationRequest = createLocationRequest();
            locationSettingsRequest = createLocationSettingsRequest(locationRequest);
            fusedLocationClient =  LocationServices.getFusedLocationProviderClient(activity);
            checkLocationSettings();
            start = false;
        }
    }

    public void start(Activity activity, AsyncWorker<IInternalEvent> eventhandler) {
        Log.i(LOG_TAG, "start");
        this.activity = activity;
        this.locationEventHandler = eventhandler;
        if (googleApiClient != null && googleApiClient.isConnected()) {
            // Posting to the main looper gives the request a looper thread, so onLocationChanged
            // is delivered on the main thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.i(LOG_TAG, "start: calling requestLocationUpdates");
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, LocationManager.this);
                }
            };
            mainHandler.post(myRunnable);
        } else {
            Log.i(LOG_TAG, "start setting start to true");
            // Not connected yet, so onConnected issues the request once the connection is up.
            start = true;
        }
    }

    /**
     * While disconnected, clears the deferred start, so onConnected requests no updates.
     */
    public void stop() {
        Log.i(LOG_TAG, "stop");
        start = false;
        // Removal is posted on the same main-looper queue as requests, so it runs after any
        // request that was already posted.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, LocationManager.this);
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    public void startGettingLastLocation(AsyncWorker<IInternalEvent> eventhandler) {
        Log.i(LOG_TAG, "Start getting last location");
        this.locationEventHandler = eventhandler;
        // Fetches only while no fix is known; once onLocationChanged or an earlier fetch has set
        // lastLocation, this does nothing. The result is stored asynchronously and no event is
        // posted, so getLastLocation may still return null right after this call. init must have
        // created fusedLocationClient first.
        if (lastLocation == null) {
            Task<Location> task = fusedLocationClient.getLastLocation();
            task.addOnSuccessListener(
                    // Success listener
                    new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. We have null in some corner cases.
                            if (location != null) {
                                lastLocation = location;
                            } else {
                                Log.e(LOG_TAG, "onSuccess but location is null");
                            }
                        }
                    });
            task.addOnFailureListener(
                    // Failure listener
                    new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(LOG_TAG, "onFailure, can't get last location");
                        }
                    });
        }
    }

    /**
     * Returns the newest fix from either onLocationChanged or the last-location fetch, or null if
     * neither has produced one.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    // Location callbacks.
	
	@Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(LOG_TAG, "onConnected");
        // Acts only on a start that arrived before the connection; a stop in between clears the
        // flag and no request is made.
        if (start) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.i(LOG_TAG, "onConnected: calling requestLocationUpdates");
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, LocationManager.this);
                }
            };
            mainHandler.post(myRunnable);
        }
    }
	
    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(LOG_TAG, "onConnectionSuspended");
    }	
		
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Log.i(LOG_TAG, "onConnectionFailed");
    }

    @Override
    public void onLocationChanged(Location location) {
        // A worker must already be set by init, start or startGettingLastLocation before updates
        // arrive.
        lastLocation = location;
        locationEventHandler.handleEventAsync(new LocationChangedEvent(lastLocation));
    }

    // Utility functions
    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    private GoogleApiClient createGoogleApiClient(Activity activity) {
        GoogleApiClient googleApiClient;
        googleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // connect() returns at once; onConnected or onConnectionFailed reports the outcome later.
        googleApiClient.connect();
        return googleApiClient;
    }

    private LocationSettingsRequest createLocationSettingsRequest(LocationRequest locationRequest) {
        LocationSettingsRequest locationSettingsRequest;
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();
        return locationSettingsRequest;
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult result) {
        Log.i(LOG_TAG, "onResult");
        final Status status = result.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i(LOG_TAG, "All location settings are satisfied.");
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i(LOG_TAG, "Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings ");
                locationEventHandler.handleEventAsync(new LocationStatusEvent(status));
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i(LOG_TAG, "Location settings are inadequate, and cannot be fixed here. Dialog " +
                        "not created.");
                break;
        }
    }


    private void checkLocationSettings() {
        // Begin by checking if the device has the necessary location settings.
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(activity)
                .checkLocationSettings(locationSettingsRequest);

        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                Log.i(LOG_TAG, "task.addOnCompleteListener.onComplete");
                try {
                    // getResult rethrows the task's failure as ApiException; on success nothing
                    // more is done.
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                } catch (ApiException exc) {
                    switch (exc.getStatusCode()) {
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the
                            // user a dialog.
                            // Cast to a resolvable exception.
                            ResolvableApiException resolvable = (ResolvableApiException) exc;
                            // Let the event handler show the dialog.
                            locationEventHandler.handleEventAsync(new LocationCheckSettingsEvent(resolvable));
                            break;
                        // Any status code other than the two cases here is ignored without
                        // logging.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way to fix the
                            // settings so we won't show the dialog.
                            Log.e(LOG_TAG, "location settings are not satisfied. However, we have " +
                                    "no way to fix the settings so we won't show the dialog");
                            break;
                    }
                }
            }
        });
    }
}
