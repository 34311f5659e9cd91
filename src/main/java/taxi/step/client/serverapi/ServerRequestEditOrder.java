package taxi.step.client.serverapi;

import taxi.step.client.data.ServicesList;
import taxi.step.client.data.TaxiServiceType;

/**
 * Sends only the changed fields from a ServicesList, one form parameter each.
 */
public abstract class ServerRequestEditOrder implements IServerRequest {
    private static final String ACTION = "?action=edit_order";

    private ServicesList changedFields = null;

    public ServerRequestEditOrder(ServicesList changedFields) {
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
        // Entries become type=value, the value URL-encoded, with "&" between them and none at the
        // end, e.g. "a=1&b=2%262". An empty list sends an empty body.
        for (int i = 0; i < changedFieldsLength; i++) {
            TaxiServiceType serviceType = changedFields.data.get(i);
            postParameters += serviceType.type + "=" + ServerCommunications.encode(String.valueOf(serviceType.value));
            if (i < changedFieldsLength - 1) {
                postParameters += "&";
            }
        }

        return postParameters;
    }

    /**
     * there are no requests to perform after success order editing
     */
    @Override
    public boolean doNext() {
        return false;
    }

}
