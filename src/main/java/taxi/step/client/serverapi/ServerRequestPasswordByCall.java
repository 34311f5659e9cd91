package taxi.step.client.serverapi;

/**
 * Sends login and app version URL-encoded to the get_password_by_call action, e.g.
 * "login=%2B79001112233&app_version=1.0".
 */
public abstract class ServerRequestPasswordByCall implements IServerRequest {

    private static final String ACTION = "?action=get_password_by_call";

    private String login = null;
    private String appVersion = null;

    public ServerRequestPasswordByCall(String login, String appVersion) {
        this.login = login;
        this.appVersion = appVersion;
    }

    @Override
    public String getUrl() {
        return SERVER_ADDRESS + ACTION;
    }

    @Override
    public String getPostParameters() {
        return "login=" + ServerCommunications.encode(login) + "&app_version=" + ServerCommunications.encode(appVersion);
    }

    /**
     * there are no requests to perform after password request
     */
    @Override
    public boolean doNext() {
        return false;
    }

}
