/*
 * Sends a profile update to update_profile with the name, email and second phone as the name,
 * email and phones form fields. doNext returns false, which ends a request list after it.
 */
package taxi.step.client.serverapi;

import taxi.step.client.data.AuthData;

/**
 * Profile update request; the three profile strings are sent URL-encoded.
 */
public abstract class ServerRequestUpdateProfile implements IServerRequest {

	private static final String ACTION = "?action=update_profile";

	private String userName = null;
	private String email = null;
	private String secondPhone = null;
	private String appVersion = null;

	public ServerRequestUpdateProfile(String userName, String email, String secondPhone, AuthData authData) {
		this.userName = userName;
		this.email = email;
		this.secondPhone = secondPhone;
		this.appVersion = authData.appVersion;
	}

	@Override
	public String getUrl() {
        return SERVER_ADDRESS + ACTION;
	}

	@Override
	public String getPostParameters() {
		return "&name=" + ServerCommunications.encode(userName)  + "&email=" + ServerCommunications.encode(email)  + "&phones=" + ServerCommunications.encode(secondPhone);
	}

	/**
	 * there are no requests to perform after profile update 
	 */
	@Override
	public boolean doNext() {
		return false;
	}

}
