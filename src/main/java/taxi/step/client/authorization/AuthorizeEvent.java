/*
 * Queues one authorization request on `AuthorizationManager`. It holds the credentials, which
 * `getObject` returns, the worker that receives the result event, and whether the request came
 * from the authorization activity.
 */
package taxi.step.client.authorization;

import taxi.step.client.async.AsyncWorker;
import taxi.step.client.async.IInternalEvent;
import taxi.step.client.data.AuthData;

public class AuthorizeEvent implements IInternalEvent {
    private AsyncWorker<IInternalEvent> authorizationEventHandler = null;
    private AuthData authData = null;
    /**
     * When true, `AuthorizationManager` contacts the server even if its stored flag would
     * otherwise deny access locally.
     */
    private boolean isFromAuthActivity = false;

    public AuthorizeEvent(AsyncWorker<IInternalEvent> authorizationEventHandler, AuthData authData, boolean isFromAuthActivity)
    {
        this.authorizationEventHandler = authorizationEventHandler;
        this.authData = authData;
        this.isFromAuthActivity = isFromAuthActivity;
    }

    @Override
    public AuthData getObject()
    {
        return authData;
    }

    public boolean getIsFromAuthActivity() { return isFromAuthActivity; }

    public AsyncWorker<IInternalEvent> getAuthorizationEventHandler()
    {
        return authorizationEventHandler;
    }
}
