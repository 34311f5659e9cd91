/*
 * Posts an empty form body to the get_order_info action; concrete subclasses supply the callbacks
 * and doNext.
 */
package taxi.step.client.serverapi;

public abstract class ServerRequestGetOrderInfo implements IServerRequest {
    private static final String ACTION = "?action=get_order_info";

    @Override
    public String getUrl() {
        return SERVER_ADDRESS + ACTION;
    }

    @Override
    public String getPostParameters() {
        return "";
    }
}
