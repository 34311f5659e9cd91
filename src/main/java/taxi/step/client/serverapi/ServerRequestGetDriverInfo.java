package taxi.step.client.serverapi;

/**
 * No parameters are sent; the request carries only the action in the URL and the session cookie.
 */
public abstract class ServerRequestGetDriverInfo implements IServerRequest {
    private static final String ACTION = "?action=get_driver_info";

    @Override
    public String getUrl() {
        return SERVER_ADDRESS + ACTION;
    }

    @Override
    public String getPostParameters() {
        return "";
    }

    /**
     * there are no requests to perform after getting driver info
     */
    @Override
    public boolean doNext() {
        return false;
    }
}
