package taxi.step.client.serverapi;

/**
 * Sends an empty body, so the action in the URL is the whole request. Callbacks come from
 * subclasses.
 */
public abstract class ServerRequestCheckAppVersion implements IServerRequest {

    private static final String ACTION = "?action=check_app_version";

    @Override
    public String getUrl() {
        return SERVER_ADDRESS + ACTION;
    }

    @Override
    public String getPostParameters() {
        return "";
    }

    /**
     * there are no requests to perform after app version check
     */
    @Override
    public boolean doNext() {
        return false;
    }

}
