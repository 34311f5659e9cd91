/*
 * Performs authorization as queued events on its own `AsyncWorker`. The public `authorize`
 * overloads wrap each call in an `AuthorizeEvent`; `execute` unwraps it and either reports access
 * denied without contacting the server, sends a server request, or reports that the user is
 * already authorized. Outcomes go back as events to the handler stored from the most recent
 * `authorize` or `logOut`. `loggedIn` lives only in memory, while the login, password and
 * show-on-start flag persist in the given preferences and the profile in "ProfilePrefs".
 * Construction needs `STClientApp`'s instance already set.
 */
package taxi.step.client.authorization;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import taxi.step.client.R;
import taxi.step.client.application.STClientApp;
import taxi.step.client.async.AsyncWorker;
import taxi.step.client.async.IInternalEvent;
import taxi.step.client.data.AuthData;
import taxi.step.client.data.Profile;
import taxi.step.client.serverapi.JsonResponseHelper;
import taxi.step.client.serverapi.ServerCommunications;
import taxi.step.client.serverapi.ServerRequestAuthorize;
import taxi.step.client.serverapi.ServerRequestResult;

public class AuthorizationManager extends AsyncWorker<IInternalEvent>
{
    private static final String LOG_TAG = "AuthorizationManager";

    /**
     * Read in the constructor; `readAuthData` calls it for the version, so it must be non-null by
     * then.
     */
    private STClientApp app = null;
    private Resources resources = null;
    /**
     * Every result event goes to the handler stored last, so a later call replaces where results
     * of an earlier pending request are sent.
     */
    private AsyncWorker<IInternalEvent> authorizationEventHandler = null;
    /**
     * Credentials loaded at startup, replaced after each successful authorization; the no-argument
     * `authorize` uses these.
     */
    private AuthData authData = null;
    /**
     * Defaults to true when nothing is stored, so a fresh install reports access denied instead of
     * sending a request.
     */
    private boolean showOnStartAuthorizationActivity = false;
    private String passwordFromSMS = "";
    /**
     * Not persisted, so every process start begins logged out.
     */
    private boolean loggedIn = false;
    private SharedPreferences preferences;

    public AuthorizationManager(Resources resources, SharedPreferences preferences)
    {
        this.resources = resources;
        this.preferences = preferences;
        // get link to application object
        app = STClientApp.getInstance();
        // try to read last saved auth data from shared preferences
        authData = readAuthData(preferences);
        // try to read showOnStartAuthorizationActivity flag form shared preferences
        showOnStartAuthorizationActivity = preferences.getBoolean(resources.getString(R.string.show_on_start_auth_activity_extra_name), true);
        // try to read password extracted earlier from SMS
        passwordFromSMS = readStoredPasswordFromSMS(preferences);
    }

    /**
     * Runs on this worker for each queued event. Events other than `AuthorizeEvent` are ignored.
     */
    @Override
    public void execute(IInternalEvent event)
    {
        // process authorization requests queued by authorize()
        if (event instanceof AuthorizeEvent)
        {
            AuthorizeEvent authorizeEvent = (AuthorizeEvent)event;
            authorize(authorizeEvent.getAuthorizationEventHandler(), authorizeEvent.getObject(), authorizeEvent.getIsFromAuthActivity());
        }
    }

    /**
     * Marks the request as coming from the authorization activity, so it reaches the server unless
     * already logged in.
     */
    public void authorize(AsyncWorker<IInternalEvent> authorizationEventHandler, AuthData authData)
    {
        handleEventAsync(new AuthorizeEvent(authorizationEventHandler, authData, true));
    }

    /**
     * Uses the stored credentials. While the show-on-start flag is set, this path reports access
     * denied without a request.
     */
    public void authorize(AsyncWorker<IInternalEvent> authorizationEventHandler)
    {
        handleEventAsync(new AuthorizeEvent(authorizationEventHandler, authData, false));
    }

    /**
     * Runs immediately instead of being queued. Only the flag is persisted; stored credentials
     * stay in place.
     */
    public void logOut(AsyncWorker<IInternalEvent> authorizationEventHandler)
    {
        Log.i(LOG_TAG, "logOut");
        loggedIn = false;
        // the next start asks for the login again instead of signing in with the stored one
        showOnStartAuthorizationActivity = true;
        storeShowOnStartAuthorizationActivity(preferences, showOnStartAuthorizationActivity);
        this.authorizationEventHandler = authorizationEventHandler;
        authorizationEventHandler.handleEventAsync(new LoggedOutEvent());
    }

    public AuthData getAuthData()
    {
        return authData;
    }

    /**
     * Decision order: already logged in gives `AlreadyAuthorizedEvent`; otherwise flag set and not
     * from the activity gives a local access denial; otherwise a server request. For example, on
     * first launch with the flag true, `authorize(handler)` yields `AccessDeniedEvent`; the
     * activity's `authorize(handler, data)` then sends the request.
     */
    private void authorize(AsyncWorker<IInternalEvent> authorizationEventHandler, AuthData authData, boolean isFromAuthActivity)
    {
        this.authorizationEventHandler = authorizationEventHandler;
        if (!loggedIn)
        {
            if ((showOnStartAuthorizationActivity && !isFromAuthActivity))
            {
                Log.i(LOG_TAG, "authorize: calling handleNotAuthorized");
                // The made-up result starts with "ACCESS DENIED" so `handleNotAuthorized` takes
                // the access-denied branch. Null credentials means nothing is stored.
                handleNotAuthorized(new ServerRequestResult(false, "ACCESS DENIED"), null);
            } else
            {
                Log.i(LOG_TAG, "authorize: calling sendAuthorizationRequest");
                sendAuthorizationRequest(authData);
            }
        } else
        {
            handleSuccessfulAuthorization(null, authData);
        }
    }

    private void sendAuthorizationRequest(final AuthData authData)
    {
        // send authentication request to server
        Log.i(LOG_TAG, "sending authorization request to server");
        // The success and error callbacks carry the same credentials that were sent, so what gets
        // stored matches what was accepted or rejected.
        ServerCommunications.getInstance().doAsyncRequestToServer(new ServerRequestAuthorize(authData) {
            @Override
            public void onSuccess(ServerRequestResult result) {
                handleSuccessfulAuthorization(result, authData);
            }

            @Override
            public void onError(ServerRequestResult result) {
                handleNotAuthorized(result, authData);
            }
        });
    }

    private void handleSuccessfulAuthorization(ServerRequestResult result, AuthData authData)
    {
        loggedIn = true;
        this.authData = authData;
        // Cleared before `storeAuthData`, which also writes the flag, so false is persisted
        // together with the credentials.
        showOnStartAuthorizationActivity = false;
        // remember login/password
        storeAuthData(preferences, authData);
        // A null result means this was reached from the logged-in path with no server response, so
        // there is no profile to save.
        if (result != null)
        {
            // extract user properties
            Profile profile = JsonResponseHelper.extractProfile(result.resultDescription);
            // save user properties
            saveProfileSharedPreferences(profile);
            Log.i(LOG_TAG, "handleSuccessfulAuthorization: sending AuthorizationSuccessEvent");
            authorizationEventHandler.handleEventAsync(new AuthorizationSuccessEvent());
        } else
        {
                Log.i(LOG_TAG, "handleSuccessfulAuthorization: sending AlreadyAuthorizedEvent");
                authorizationEventHandler.handleEventAsync(new AlreadyAuthorizedEvent());
        }
    }

    private void handleNotAuthorized(ServerRequestResult result, AuthData authData)
    {
        loggedIn = false;
        // Only a description starting with "ACCESS DENIED" sets the flag. Any other failure leaves
        // the flag unchanged and becomes `NotAuthorizedEvent`.
        if ((result != null) && result.resultDescription.startsWith("ACCESS DENIED"))
        {
            Log.i(LOG_TAG, "handleNotAuthorized, sending event AccessDeniedEvent");
            // set flag indicating that authorization will be checked on start of application
            showOnStartAuthorizationActivity = true;
            // save this flag
            storeShowOnStartAuthorizationActivity(preferences, showOnStartAuthorizationActivity);
            authorizationEventHandler.handleEventAsync(new AccessDeniedEvent(result));
        } else
        {
            // remember last login/password
            if (authData != null)
                storeAuthData(preferences, authData);
            Log.i(LOG_TAG, "handleNotAuthorized, sending event NotAuthorizedEvent with result = " + ((result != null) ? result.resultDescription : "null"));
            authorizationEventHandler.handleEventAsync(new NotAuthorizedEvent(result));
        }
    }

    /**
     * Writes the user name, email and second phone into "ProfilePrefs".
     */
    private void saveProfileSharedPreferences(Profile profile)
    {
        SharedPreferences prefsProfile = STClientApp.getInstance().getSharedPreferences("ProfilePrefs", Context.MODE_PRIVATE);
        if (prefsProfile != null)
        {
            SharedPreferences.Editor editor = prefsProfile.edit();
            editor.putString(resources.getString(R.string.user_name_extra_name), profile.userName);
            editor.putString(resources.getString(R.string.email_extra_name), profile.email);
            editor.putString(resources.getString(R.string.second_phone_extra_name), profile.secondPhone);
            editor.commit();
        }
    }

    /**
     * Missing keys read as empty strings.
     */
    private AuthData readAuthData(SharedPreferences preferences)
    {
        AuthData authData = new AuthData();
        authData.login = preferences.getString(resources.getString(R.string.login_extra_name), "");
        authData.password = preferences.getString(resources.getString(R.string.password_extra_name), "");
        // append app version to login data
        authData.appVersion = app.getAppVersion();
        return authData;
    }

    /**
     * Also writes the current show-on-start flag, so callers must set the field first.
     */
    private void storeAuthData(SharedPreferences preferences, AuthData authData)
    {
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(resources.getString(R.string.login_extra_name), authData.login);
            editor.putString(resources.getString(R.string.password_extra_name), authData.password);
            editor.putBoolean(resources.getString(R.string.show_on_start_auth_activity_extra_name),
                    showOnStartAuthorizationActivity);
            editor.commit();
        }
    }

    /**
     * Writes only the flag, leaving the stored credentials as they are.
     */
    private void storeShowOnStartAuthorizationActivity(SharedPreferences preferences,
                                                       boolean showOnStartAuthorizationActivity)
    {
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(resources.getString(R.string.show_on_start_auth_activity_extra_name),
                    showOnStartAuthorizationActivity);
            editor.commit();
        }
    }

    /**
     * Empty string when no SMS password has been saved.
     */
    private String readStoredPasswordFromSMS(SharedPreferences preferences)
    {
        return preferences.getString(resources.getString(R.string.password_from_sms_extra_name), "");
    }
}
