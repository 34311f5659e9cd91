package taxi.step.client.serverapi;

/**
 * Sends an empty body; the reset_order action in the URL carries the whole request.
 */
public abstract class ServerRequestResetOrder implements IServerRequest {
    private static final String ACTION = "?action=reset_order";

    @Override
    public String getUrl() {
        return SERVER_ADDRESS + ACTION;
    }

    @Override
    public String getPostParameters() {
        return "";
    }

    /**
     * there are no requests to perform after order reset
     */
    @Override
    public boolean doNext() {
        return false;
    }
}
