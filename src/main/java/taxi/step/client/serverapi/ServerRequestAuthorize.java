/*
 * Builds the login request: the stored login, password and app version, plus a JSON of device
 * details, URL-encoded into one form body for the login action. doNext returns false, so a request
 * list stops after it.
 */
package taxi.step.client.serverapi;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import taxi.step.client.data.AuthData;

public abstract class ServerRequestAuthorize implements IServerRequest {

	private static final String ACTION = "?action=login";
	private String login = null;
	private String password = null;
	private String appVersion = null;
	
	public ServerRequestAuthorize(AuthData authData) {
		login = authData.login;
		password = authData.password;
		appVersion = authData.appVersion;
	}

	@Override
	public String getUrl() {
        return SERVER_ADDRESS + ACTION;
	}

	@Override
	public String getPostParameters() {
		// Values are URL-encoded, e.g. "login=%2B79001112233&password=a%26b&app_version=1.0".
		String postParameters = "login=" + ServerCommunications.encode(login) + "&password=" + ServerCommunications.encode(password) + "&app_version=" + ServerCommunications.encode(appVersion);

		// The device fields are optional: if building the JSON throws, device_properties is left
		// out and the login is still sent.
		JSONObject properties = new JSONObject();
		try {
			properties.put("android_sdk", Build.VERSION.SDK_INT);
			properties.put("brand", Build.BRAND);
			properties.put("model", Build.MODEL);
		} catch (JSONException e) {
			properties = null;
			e.printStackTrace();
		}
		
		if (properties != null) {
			postParameters += "&device_properties=" + ServerCommunications.encode(properties.toString());
		}
		
		return postParameters;
	}

	/**
	 * there are no requests to perform after success authorize 
	 */
	@Override
	public boolean doNext() {
		return false;
	}

}
