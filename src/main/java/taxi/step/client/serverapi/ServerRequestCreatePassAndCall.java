package taxi.step.client.serverapi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Uses the same get_password_by_sms action as ServerRequestPasswordBySMS. Only the extra
 * instant_call=true parameter sets it apart.
 */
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
        return "https://cms.ride-service.example/api/client/" + ACTION;
    }

    @Override
    public String getPostParameters() {
        try {
            return "login=" + URLEncoder.encode(login, "UTF-8") + "&app_version=" + URLEncoder.encode(appVersion, "UTF-8") + "&instant_call=true";
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * there are no requests to perform after password request
     */
    @Override
    public boolean doNext() {
        return false;
    }

}
