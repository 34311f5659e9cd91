/*
 * Asks get_drivers_in_area for the drivers inside the area the map shows; the area comes as a list
 * of type/value pairs that become form fields.
 */
package taxi.step.client.serverapi;

import taxi.step.client.data.ServicesList;
import taxi.step.client.data.TaxiServiceType;

public abstract class ServerRequestGetDriversInArea implements IServerRequest {

    private static final String ACTION = "?action=get_drivers_in_area";

    private ServicesList mapShownArea = null;

    public ServerRequestGetDriversInArea(ServicesList mapShownArea) {
        this.mapShownArea = mapShownArea;
    }

    @Override
    public String getUrl() {
        return SERVER_ADDRESS + ACTION;
    }

    @Override
    public String getPostParameters() {
        String postParameters = "";
        int mapShownAreaLength = mapShownArea.data.size();
        // Each pair becomes type=value, appended by concatenation, with "&" only between entries:
        // a=1 and b=2 give "a=1&b=2", and an empty list sends an empty body.
        for (int i = 0; i < mapShownAreaLength; i++) {
            TaxiServiceType serviceType = mapShownArea.data.get(i);
            postParameters += serviceType.type + "=" + serviceType.value;
            if (i < mapShownAreaLength - 1) {
                postParameters += "&";
            }
        }

        return postParameters;
    }

    /**
     * there are no requests to perform after getting drivers in area
     */
    @Override
    public boolean doNext() {
        return false;
    }
}
