/*
 * Asks the get_password_by_sms action to send a password, posting login and app version
 * URL-encoded, e.g. login "+7900" becomes "login=%2B7900". doNext is false, so a request list
 * stops after it.
 */
package taxi.step.client.serverapi;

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
