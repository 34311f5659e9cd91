/*
 * Reports that no request was sent because this process was already logged in.
 */
package taxi.step.client.authorization;

import taxi.step.client.async.IInternalEvent;

public class AlreadyAuthorizedEvent implements IInternalEvent {
    @Override
    public Object getObject()
    {
        return null;
    }
}
