/*
 * Event carrying the settings Status that LocationManager.onResult posts when location settings
 * need a user resolution.
 */
package taxi.step.client.location;

import com.google.android.gms.common.api.Status;

import taxi.step.client.async.IInternalEvent;

public class LocationStatusEvent implements IInternalEvent {
    Status status;
    public LocationStatusEvent(Status s) {
        status = s;
    }
    @Override
    public Status getObject() {
        return status;
    }
}
