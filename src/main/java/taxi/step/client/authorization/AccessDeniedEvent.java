/*
 * Carries the result that rejected the credentials from `AuthorizationManager` to the handler;
 * `getObject` returns it unchanged.
 */
package taxi.step.client.authorization;

import taxi.step.client.async.IInternalEvent;
import taxi.step.client.serverapi.ServerRequestResult;

public class AccessDeniedEvent implements IInternalEvent {
    private ServerRequestResult serverRequestResult = null;

    public AccessDeniedEvent(ServerRequestResult serverRequestResult)
    {
        this.serverRequestResult = serverRequestResult;
    }

    @Override
    public ServerRequestResult getObject()
    {
        return serverRequestResult;
    }
}
