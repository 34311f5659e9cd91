/*
 * Asks the get_password_by_sms action for a password, adding instant_call=true to the body; login
 * and app version are URL-encoded, e.g. "login=%2B79001112233&app_version=1.0&instant_call=true".
 */
package taxi.step.client.serverapi;

public abstract class ServerRequestCreatePassAndCall implements IServerRequest {

    private static final String ACTION = "?action=get_password_by_sms";

    private String login = null;
    private String appVersion = null;

    public ServerRequestCreatePassAndCall(String login, String appVersion) {
        this.login = login;
        this.appVersion = appVersion;
    }

    @Override
    public String getUrl() {
        return SERVER_ADDRESS + ACTION;
    }

    @Override
    public String getPostParameters() {
        return "login=" + ServerCommunications.encode(login) + "&app_version=" + ServerCommunications.encode(appVersion) + "&instant_call=true";
    }

    /**
     * there are no requests to perform after password request
     */
    @Override
    public boolean doNext() {
        return false;
    }

}
