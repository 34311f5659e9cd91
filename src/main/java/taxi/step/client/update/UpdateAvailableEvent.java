/*
 * Has no payload; only its type signals that an update is available.
 */
package taxi.step.client.update;

import taxi.step.client.async.IInternalEvent;

public class UpdateAvailableEvent implements IInternalEvent {
    @Override
    public Object getObject() {
        return null;
    }
}
