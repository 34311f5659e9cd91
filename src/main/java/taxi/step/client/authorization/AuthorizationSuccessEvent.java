/*
 * Reports that the server accepted the credentials; the profile is already saved and `getObject`
 * returns null.
 */
package taxi.step.client.authorization;

import taxi.step.client.async.IInternalEvent;
import taxi.step.client.data.AuthData;

public class AuthorizationSuccessEvent implements IInternalEvent {
    @Override
    public AuthData getObject()
    {
        return null;
    }
}
