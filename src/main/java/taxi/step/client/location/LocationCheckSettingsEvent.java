/*
 * Event carrying the resolvable exception raised when location settings are unsatisfied but
 * fixable, posted by LocationManager's settings check.
 */
package taxi.step.client.location;

import com.google.android.gms.common.api.ResolvableApiException;

import taxi.step.client.async.IInternalEvent;

public class LocationCheckSettingsEvent implements IInternalEvent {
    ResolvableApiException resovable;
    public LocationCheckSettingsEvent(ResolvableApiException e) {
        resovable = e;
    }
    @Override
    public ResolvableApiException getObject() {
        return resovable;
    }
}
