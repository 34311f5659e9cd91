package taxi.step.client.serverapi;

/**
 * Empty body, relying like the other parameterless requests on the session cookie.
 */
public abstract class ServerRequestResumeOrder implements IServerRequest {
    private static final String ACTION = "?action=resume_order";

    @Override
    public String getUrl() {
        return SERVER_ADDRESS + ACTION;
    }

    @Override
    public String getPostParameters() {
        return "";
    }

    /**
     * there are no requests to perform after order resume
     */
    @Override
    public boolean doNext() {
        return false;
    }
}
