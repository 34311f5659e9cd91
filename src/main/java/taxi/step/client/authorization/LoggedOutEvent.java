/*
 * Tells a handler that `logOut` ended the session; carries no data.
 */
package taxi.step.client.authorization;

import taxi.step.client.async.IInternalEvent;

public class LoggedOutEvent implements IInternalEvent {
    @Override
    public Object getObject()
    {
        return null;
    }
}
