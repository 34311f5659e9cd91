/*
 * Event wrapping a new fused location fix, posted to the event worker from onLocationChanged.
 */
package taxi.step.client.location;

import android.location.Location;

import taxi.step.client.async.IInternalEvent;

public class LocationChangedEvent implements IInternalEvent {
    Location location;
    public LocationChangedEvent(Location l) {
        location = l;
    }

    @Override
    public Location getObject() {
        return location;
    }
}
