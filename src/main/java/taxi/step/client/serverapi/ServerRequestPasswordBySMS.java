package taxi.step.client.serverapi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Same body as ServerRequestPasswordByCall, differing only in the action.
 * ServerRequestCreatePassAndCall shares this action.
 */
public abstract class ServerRequestPasswordBySMS implements IServerRequest {

	private static final String ACTION = "?action=get_password_by_sms";
	
	private String login = null;
	private String appVersion = null;
	
	public ServerRequestPasswordBySMS(String login, String appVersion) {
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
			return "login=" + URLEncoder.encode(login, "UTF-8") + "&app_version=" + URLEncoder.encode(appVersion, "UTF-8");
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
