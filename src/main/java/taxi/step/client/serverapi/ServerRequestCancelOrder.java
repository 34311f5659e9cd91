/*
 * Posts the cancel_order action with a body built from a list of type/value pairs, joined as
 * type=value with "&" between entries.
 */
package taxi.step.client.serverapi;

import taxi.step.client.data.ServicesList;
import taxi.step.client.data.TaxiServiceType;

public abstract class ServerRequestCancelOrder implements IServerRequest {

    private static final String ACTION = "?action=cancel_order";
    private ServicesList changedFields = null;

    public ServerRequestCancelOrder(ServicesList changedFields) {
        this.changedFields = changedFields;
    }

    @Override
    public String getUrl() {
        return SERVER_ADDRESS + ACTION;
    }

    @Override
    public String getPostParameters() {
        String postParameters = "";
        int changedFieldsLength = changedFields.data.size();
        for (int i = 0; i < changedFieldsLength; i++) {
            TaxiServiceType serviceType = changedFields.data.get(i);
            postParameters += serviceType.type + "=" + serviceType.value;
            // No "&" after the last pair: entries a=1 and b=2 give "a=1&b=2", and an empty list
            // sends an empty body.
            if (i < changedFieldsLength - 1) {
                postParameters += "&";
            }
        }

        return postParameters;
    }

    /**
     * there are no requests to perform after order cancelling
     */
    @Override
    public boolean doNext() {
        return false;
    }
}
