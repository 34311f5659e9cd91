package taxi.step.client.serverapi;

/**
 * No parameters; the action is sent with the session cookie from the shared cookie manager.
 */
public abstract class ServerRequestGetOrderAccomps implements IServerRequest {

    private static final String ACTION = "?action=get_order_accomps";

    @Override
    public String getUrl() {
        return SERVER_ADDRESS + ACTION;
    }

    @Override
    public String getPostParameters() {
        return "";
    }

    /**
     * there are no requests to perform after getting order accomps
     */
    @Override
    public boolean doNext() {
        return false;
    }
}
