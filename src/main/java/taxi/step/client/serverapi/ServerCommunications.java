/*
 * Sends each server request as an HTTPS form POST and turns the JSON answer into a
 * ServerRequestResult. The async methods start a thread that calls doRequestWithSessionRecovery.
 * That method calls doRequestToServer, which runs connect, writes the body, then readAnswer and
 * JsonResponseHelper.extractResult. On a "NO SESSION" answer it clears cookies, logs in again
 * through restartSession and retries. The connection and its streams are instance fields shared by
 * every call, so doRequestToServer holds lock for the whole exchange. A process-wide
 * CookieManager, created on the first connect, carries the session cookie from one request to the
 * next.
 */
package taxi.step.client.serverapi;

import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

import taxi.step.client.R;
import taxi.step.client.application.STClientApp;
import taxi.step.client.data.AuthData;

public class ServerCommunications implements IServerCommunications {

    private static final String LOG_TAG = "ServerCommunications";

	/** single shared instance of ServerCommunications */
	private static IServerCommunications instance = null;
	/**
	 * Created lazily in connect and installed as the default CookieHandler, so every
	 * HttpURLConnection stores and resends the session cookie; the recovery loop empties its store
	 * before logging in again.
	 */
	static CookieManager cookieManager = null;

	private Resources resources = null;
	/**
	 * The connection and its two streams belong to the exchange in progress; connect,
	 * doRequestToServer and readAnswer pass them along through these fields, which lock guards.
	 */
	private HttpsURLConnection serverConnection = null;
	private DataOutputStream output = null;
    private BufferedReader br = null;
	private Object lock = new Object();

	/** A form value URL-encoded as UTF-8, as the requests' bodies carry their values. */
	static String encode(String value) {
		try {
			// The Java platform requires every implementation to support UTF-8, so the catch only
			// turns the checked exception into an unchecked one.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private ServerCommunications(Resources resources) {
		this.resources = resources;
	}

	/** 
	 * Create one and only instance
	 * @param resources for translation purpose to return local specific error strings 
	 * @return the shared instance
	 */
	public static IServerCommunications createInstance(Resources resources) {
		// Only the first call builds the object and keeps its Resources; later calls ignore their
		// argument and return that same instance.
		if (instance == null) {
			instance = new ServerCommunications(resources);
		}
		return instance;
	}

	/**
	 * If instance was earlier created then return it otherwise return null.
	 */
	public static IServerCommunications getInstance() { return instance; }

	/**
	 * run request in separate thread
	 */
	@Override
	public void doAsyncRequestToServer(final IServerRequest serverRequest) {
        // A new thread per call, so onSuccess and onError run on that background thread, not on
        // the caller's thread.
        new Thread(new Runnable() {
            public void run() {
                doRequestWithSessionRecovery(serverRequest);
            }
        }).start();
	}

	/**
	 * run requests one after another in separate thread
	 */
	@Override
	public void doAsyncRequestsToServer(final ArrayList <IServerRequest> serverRequests) {
		new Thread(new Runnable() {
			public void run() {
				// Requests run in list order on one thread, and doNext is asked after each request
				// whether it succeeded or failed; false stops the rest of the list.
				for (int i = 0; i < serverRequests.size(); i++) {
					IServerRequest serverRequest = serverRequests.get(i);
                    doRequestWithSessionRecovery(serverRequest);
					if (!serverRequest.doNext()) {
						break;
					}
				}
			}
		}).start();
	}

    /**
     * Makes up to three attempts and calls exactly one of onSuccess or onError. Example: attempt 1
     * gets "NO SESSION" (tries left 2), the re-login succeeds, and attempt 2 succeeds, which gives
     * onSuccess. If the third attempt still gets "NO SESSION", tries left is 0, so the last branch
     * reports onError.
     */
    private void doRequestWithSessionRecovery(IServerRequest serverRequest) {
        // result for request
        boolean success = false;
        // we can't restart session and complete process fail
        boolean completeFail = false;
        int numberOfTries = 3;

        while (!success && !completeFail && numberOfTries > 0) {
            // for debugging only
            if (cookieManager != null) {
                List<HttpCookie> cookieList = cookieManager.getCookieStore().getCookies();
                for (HttpCookie cookie : cookieList) {
                }
            }

            ServerRequestResult result = doRequestToServer(serverRequest.getUrl(), serverRequest.getPostParameters());

            // Decremented before the checks, so "numberOfTries > 0" below means another attempt is
            // still allowed.
            --numberOfTries;

            if (result.result) {
                serverRequest.onSuccess(result);
                Log.i(LOG_TAG, "success");
                success = true;
            } else if (result.resultDescription.startsWith("NO SESSION") && numberOfTries > 0) {
                // session timed out. Let's restart
                // for debugging only
                List<HttpCookie> cookieList = cookieManager.getCookieStore().getCookies();
                for (HttpCookie cookie : cookieList) {
                }

                // before restarting session we should delete all cookies
                cookieManager.getCookieStore().removeAll();
                // The cookies were cleared just above, so the login receives a new session cookie
                // instead of resending the expired one.
                Log.i(LOG_TAG, "Session closed, let's try to restart it");
                // The login goes straight to doRequestToServer, so a failed login, including one
                // answered "NO SESSION", ends the loop with onError.
                result = restartSession(STClientApp.getAuthorizationManager().getAuthData());
                if (!result.result) {
                    completeFail = true;
                    serverRequest.onError(result);
                    Log.e(LOG_TAG, "can't restart session, complete fail");
                } else {
                    Log.i(LOG_TAG, "session restored trying again");
                }
            } else {
                // error not to recover from. Request failed.
                serverRequest.onError(result);
                Log.e(LOG_TAG, "complete fail");
                completeFail = true;
            }
        }
    }

    /**
     * Do POST request to server
     * @param urlString URL server address with or without parameters
     * @param postRequest parameters if passed in URL there should be empty string
     * @return Result of request
     */
	private ServerRequestResult doRequestToServer(String urlString, String postRequest) {
        ServerRequestResult result = new ServerRequestResult();

		// Concurrent async threads queue here, because the shared connection fields must not be
		// replaced mid-exchange.
		synchronized (lock) {
            Log.i(LOG_TAG, "POST Request length: " + postRequest.length());
			try {
				// Content-Length must be the UTF-8 byte count, not the character count: "a=й" is 3
				// characters but 4 bytes.
				byte[] bParams = postRequest.getBytes("UTF-8");
                // A malformed URL or a failure to open the connection reaches the caller as the
                // localized Network_error text.
                if (!connect(urlString, bParams.length)) {
                    result.resultDescription = resources.getString(R.string.Network_error);
                    return result;
                }

				// Requesting the output stream opens the connection and sends the headers; the
				// body is written and closed before the response is read.
				output = new DataOutputStream(serverConnection.getOutputStream());
				output.write(bParams);
		        output.flush();
		        output.close();
                JSONObject jsonResult = readAnswer();

				result = JsonResponseHelper.extractResult(jsonResult);
			} catch (IOException e) {
                Log.e(LOG_TAG, "doRequestToServer: exception = " + e.getClass() + " = " + e.getMessage());
                e.printStackTrace();
                // Any I/O failure while sending or reading gives the localized network error text.
                result.resultDescription = resources.getString(R.string.Network_error);
            } catch (Exception e) {
                // todo perhaps we should add error handling for network only
                Log.e(LOG_TAG, "doRequestToServer: exception = " + e.getClass() + " = " + e.getMessage());
                e.printStackTrace();
                // Other exceptions leave the default result (false, empty description), so the
                // retry loop calls onError with an empty description; only this one message is
                // also sent to ACRA.
                if (e instanceof IllegalArgumentException && e.getMessage().startsWith("Illegal character in query")) {
                    ACRA.getErrorReporter().handleException(e);
                }
			}
			serverConnection.disconnect();
		}

		return result;
	}

    /**
     * Initialize request as POST
     * @param urlString server address
     * @param postRequestLength have to know in advance the length of request
     * @return if success connect
     */
	private boolean connect(String urlString, int postRequestLength) {
		boolean result = false;
		try {
            Log.i(LOG_TAG, "connect() Url: " + urlString);
			// The first connect installs the manager as the process default; ACCEPT_ALL keeps
			// cookies from any host.
			if (cookieManager == null) {
				cookieManager = new CookieManager();
				cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
				CookieHandler.setDefault(cookieManager);
			}

			URL url = new URL(urlString);
			// The cast holds only for https URLs.
			serverConnection = (HttpsURLConnection) url.openConnection();
			serverConnection.setRequestMethod("POST");
			serverConnection.setRequestProperty("Content-Length", String.valueOf(postRequestLength));
			serverConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			serverConnection.setRequestProperty("User-Agent", "Ride Client");
			serverConnection.setRequestProperty("Connection", "Keep-Alive");
			serverConnection.setDoOutput(true);
			serverConnection.setDoInput(true);
			result = true;
		} catch (MalformedURLException e) {
            Log.e(LOG_TAG, "connect: exception = " + e.getClass() + " = " + e.getMessage());
            e.printStackTrace();
		} catch (IOException e) {
            Log.e(LOG_TAG, "connect: exception = " + e.getClass() + " = " + e.getMessage());
            e.printStackTrace();
		}

		return result;
	}

	private JSONObject readAnswer() {
		JSONObject jsonResponse = null;
        try {
			// Any status other than 200 yields null without reading the body.
			if (serverConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                String line;
                br = new BufferedReader(new InputStreamReader(serverConnection.getInputStream(), "utf-8"));
                while ((line = br.readLine()) != null) {
                    Log.i(LOG_TAG, "line length " + line.length());
                    // readLine drops line terminators, so they are put back before the text is
                    // parsed.
                    sb.append(line + "\n");
                }
                br.close();

                // The whole body must be one JSON object; a parse error is logged and null is
                // returned.
                jsonResponse = new JSONObject(sb.toString());
                Log.i(LOG_TAG, "answer: " + jsonResponse.toString());
			} else {
				jsonResponse = null;
			}
		} catch (IOException e) {
            Log.e(LOG_TAG, "readAnswer: exception = " + e.getClass() + " = " + e.getMessage());
            e.printStackTrace();
		} catch (JSONException e) {
            Log.e(LOG_TAG, "readAnswer: exception = " + e.getClass() + " = " + e.getMessage());
            e.printStackTrace();
		} catch (OutOfMemoryError e) {
            Log.e(LOG_TAG, "readAnswer: exception = " + e.getClass() + " = " + e.getMessage());
            e.printStackTrace();
            try {
                br.close();
            } catch (IOException e2) {
                Log.e(LOG_TAG, "readAnswer: exception in OutOfMemory handling = " + e2.getClass() + " = " + e2.getMessage());
                e2.printStackTrace();
            }
            ACRA.getErrorReporter().handleException(e);
        }

        return  jsonResponse;
	}

	/**
	 * Synchronous on the caller's thread; only the login request's URL and body are used, none of
	 * its callbacks are invoked, and the result goes straight back to the caller.
	 */
	public ServerRequestResult restartSession(AuthData authData) {
        // put fake onSuccess and onError callbacks to avoid exceptions on nulls
		IServerRequest authRequest = new ServerRequestAuthorize(authData) {
			@Override
			public void onSuccess(ServerRequestResult result) {}
			@Override
			public void onError(ServerRequestResult result) {}
		};

		return doRequestToServer(authRequest.getUrl(), authRequest.getPostParameters());
	}


    /**
     * Kill last user session on server
     */
	public ServerRequestResult killSession() {
		// Same pattern as restartSession: it blocks the calling thread and returns the server's
		// result directly.
		IServerRequest killSessionRequest = new ServerRequestKillSession() {
			@Override
			public void onSuccess(ServerRequestResult result) {}
			@Override
			public void onError(ServerRequestResult result) {}
			
		};
		
		return doRequestToServer(killSessionRequest.getUrl(), killSessionRequest.getPostParameters());
	}
}
