/*
 * Signs the user in with a phone number and password, or asks the server to send a password by SMS
 * or by a phone call. The fields are filled first from the AuthorizationManager's AuthData and
 * otherwise from saved instance state. A button click strips separators from the phone number,
 * then either sends requests through ServerCommunications or passes a new AuthData to the manager
 * together with the AsyncWork handler. Server callbacks post their toasts and alerts with
 * runOnUiThread, and AsyncWork turns authorization events into finishing with RESULT_OK or showing
 * an alert.
 */
package taxi.step.client.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.hbb20.CountryCodePicker;

import java.util.ArrayList;

import taxi.step.client.R;
import taxi.step.client.application.STClientApp;
import taxi.step.client.async.AsyncWorker;
import taxi.step.client.async.IInternalEvent;
import taxi.step.client.authorization.AccessDeniedEvent;
import taxi.step.client.authorization.AuthorizationSuccessEvent;
import taxi.step.client.authorization.NotAuthorizedEvent;
import taxi.step.client.data.AuthData;
import taxi.step.client.serverapi.IServerRequest;
import taxi.step.client.serverapi.ServerCommunications;
import taxi.step.client.serverapi.ServerRequestCreatePassAndCall;
import taxi.step.client.serverapi.ServerRequestPasswordByCall;
import taxi.step.client.serverapi.ServerRequestPasswordBySMS;
import taxi.step.client.serverapi.ServerRequestResult;

public class AuthorizationActivity extends AppCompatActivity
{
    private static final String LOG_TAG = "AuthorizationActivity";

    /**
     * Receives the outcome of authorize; it is created in onCreate before any button can trigger a
     * login.
     */
    private AsyncWorker<IInternalEvent> internalEventHandler = null;

    private CountryCodePicker countryCodePicker = null;
    private EditText phoneNumEditText = null;
    private EditText passwordEditText = null;

    /**
     * Credentials held by the manager; this may be null, and onBackPressed writes the typed values
     * into this same object.
     */
    private AuthData authData = null;

    /**
     * Phone number without separators, refreshed on every click and whenever state is saved;
     * authorize uses the value captured at the last click.
     */
    private String login = "";
    private String password = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i(LOG_TAG, "onCreate");

        internalEventHandler = new AsyncWork(this);

        setContentView(R.layout.activity_authorization_linear);

        countryCodePicker = (CountryCodePicker) findViewById(R.id.ccp);
        passwordEditText = (EditText) findViewById(R.id.authActivityEditTextPassword);
        phoneNumEditText = (EditText) findViewById(R.id.authActivityEditTextPhone);
        // Links the country picker to the phone field, so the picker works with the number typed
        // there.
        countryCodePicker.registerCarrierNumberEditText(phoneNumEditText);

        authData =  STClientApp.getAuthorizationManager().getAuthData();
        // A non-empty stored login takes precedence; the saved bundle is read only when there is
        // no AuthData or its login is empty.
        if(authData != null && authData.login.length() > 0)
        {
            login = authData.login;
            phoneNumEditText.setText(authData.login);
        }
        else
        {
            if (savedInstanceState != null)
            {
                login = savedInstanceState.getString(getResources().
                        getString(R.string.login_extra_name), "");
                phoneNumEditText.setText(login);
            }
        }
        // The password uses the same order of sources, decided separately from the login.
        if(authData != null && authData.password.length() > 0)
        {
            passwordEditText.setText(authData.password);
        }
        else
        {
            if (savedInstanceState != null) {
                password = savedInstanceState.getString(getResources().
                        getString(R.string.password_extra_name), "");
                passwordEditText.setText(password);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        String ph = phoneNumEditText.getText().toString();
        // Only non-empty values are saved; an empty field comes back as "" through the default in
        // getString.
        if (!ph.isEmpty()) {
            login = PhoneNumberUtils.stripSeparators(ph);
            outState.putString(getResources().
                    getString(R.string.login_extra_name), login);
        }

        String psw = passwordEditText.getText().toString();
        if (!psw.isEmpty()) {
            outState.putString(getResources().
                    getString(R.string.password_extra_name), psw);
        }

        Log.i(LOG_TAG, "onSaveInstanceState: saved login = " +
            login);
    }

    /**
     * Writes the typed phone (without separators) and password into authData, when there is one,
     * before cancelling.
     */
    @Override
    public void onBackPressed() {
        String ph = phoneNumEditText.getText().toString();
        if (authData != null) {
            authData.login = PhoneNumberUtils.stripSeparators(ph);
            authData.password = passwordEditText.getText().toString();
        }

        // Back always cancels, even after copying the typed credentials into authData.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Every button needs a non-empty phone number first; otherwise a toast is shown and nothing
     * else runs. Any other view id throws UnsupportedOperationException, so only these three
     * buttons may use this handler.
     */
    public void onClick(View view)
    {
        String ph = phoneNumEditText.getText().toString();
        if(ph.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.enter_phone_number),
                    Toast.LENGTH_LONG).show();
            return;
        } else {
            login = PhoneNumberUtils.stripSeparators(ph);
        }

        switch (view.getId())
        {
            case R.id.authActivityButtonGetPasswordBySMS: {
                getPasswordBySMS(login);
                break;
            }
            case R.id.authActivityButtonGetPasswordByPhone: {
                getPasswordByCall(login);
                break;
            }
            case R.id.authActivityButtonEnter: {
                authorize();
                break;
            }
            default: {
                throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * Fills in the password and logs in at once; an empty value ends at the toast in authorize.
     */
    public void setPasswordInEditText(String password) {
        passwordEditText.setText(password);
        authorize();
    }
    
    private void getPasswordBySMS(String login)
    {
        // A single request: success shows a toast telling the user to wait for the SMS, and an
        // error shows the server's description as an alert.
        ServerCommunications.getInstance().doAsyncRequestToServer(
                new ServerRequestPasswordBySMS(login, ((STClientApp) getApplication()).getAppVersion()) {
                    @Override
                    public void onSuccess(ServerRequestResult result) {
                        showToastOnUiThread(getResources().getString(R.string.Wait_for_sms_with_password));
                    }

                    @Override
                    public void onError(ServerRequestResult result) {
                        showAlertOnUiThread(result.resultDescription);
                    }
                });
    }

    /**
     * Queues two requests in order. The first asks for a call with the existing password. The
     * second creates a new password and calls. Both go to doAsyncRequestsToServer, whose handling
     * of doNext decides whether the second one runs.
     */
    private void getPasswordByCall(String login)
    {
        ArrayList<IServerRequest> getPasswordByCallRequests = new ArrayList<>();
        getPasswordByCallRequests.add(new ServerRequestPasswordByCall(login, ((STClientApp) getApplication()).getAppVersion()) {
            // Per-request flag that stays false until the timed-out error below.
            boolean doNext = false;
            @Override
            public void onSuccess(ServerRequestResult result){
                showToastOnUiThread(getResources().getString(R.string.Wait_for_call_with_password));
            }
            @Override
            public void onError(ServerRequestResult result) {
                // A description starting with "PASSWORD_TIMED_OUT" shows nothing and only sets
                // doNext; any other error becomes an alert.
                if(result.resultDescription.startsWith("PASSWORD_TIMED_OUT"))
                    doNext = true;
                else
                    showAlertOnUiThread(result.resultDescription);
            }
            @Override
            public boolean doNext(){
                return doNext;
            }
        });

        getPasswordByCallRequests.add(new ServerRequestCreatePassAndCall(login, ((STClientApp) getApplication()).getAppVersion()) {
            @Override
            public void onSuccess(ServerRequestResult result){
                showToastOnUiThread(getResources().getString(R.string.Wait_for_call_with_password));
            }
            @Override
            public void onError(ServerRequestResult result) {
                showAlertOnUiThread(result.resultDescription);
            }
        });

        ServerCommunications.getInstance().doAsyncRequestsToServer(getPasswordByCallRequests);
    }

    /**
     * An empty password stops here with a toast. appVersion is the installed app's version.
     */
    private void authorize()
    {
        password = passwordEditText.getText().toString();
        if(password.isEmpty())
        {
            Toast.makeText(this, getResources().getString(R.string.enter_password),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // A new AuthData is built from the login taken at the last click and the typed password.
        // The result comes back through internalEventHandler, not as a return value.
        AuthData newAuthData = new AuthData();
        newAuthData.login = login;
        newAuthData.password = password;
        newAuthData.appVersion = ((STClientApp) getApplication()).getAppVersion();
        STClientApp.getAuthorizationManager().authorize(internalEventHandler, newAuthData);
    }

    private void showAlertOnUiThread(final String message)
    {
        final AuthorizationActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = message;
                // A server message starting with "ACCESS DENIED" is replaced by the localized
                // wrong-login-or-password text; other messages are shown as they are.
                if(message.startsWith("ACCESS DENIED"))
                    msg = activity.getString(R.string.Wrong_login_or_password);
                AlertActivity.showAlert(activity, msg);
            }
        });
    }


    private void showToastOnUiThread(final String message)
    {
        final AuthorizationActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }
    /**
     * Handles the events that AsyncWorker delivers. Success finishes the activity;
     * NotAuthorizedEvent or AccessDeniedEvent passes the event's object, cast to
     * ServerRequestResult, to notAuthorized. Any other event type is ignored.
     */
    private class AsyncWork extends AsyncWorker<IInternalEvent>
    {
        private AuthorizationActivity authorizationActivity;
        public AsyncWork(AuthorizationActivity ac){
            super();
            authorizationActivity = ac;
        }
        @Override
        public void execute(IInternalEvent event) {
            Object obj = event.getObject();
            if (event instanceof AuthorizationSuccessEvent) {
                authorizationActivity.successfullyAuthorized();
            }
            else if(event instanceof NotAuthorizedEvent ||
                    event instanceof AccessDeniedEvent)
                authorizationActivity.notAuthorized((ServerRequestResult)obj);
        }
    }

    protected void successfullyAuthorized()
    {
        // RESULT_OK tells the launching activity that the login succeeded.
        setResult(RESULT_OK);
        finish();
    }
    protected void notAuthorized(ServerRequestResult serverRequestResult) {
        // A null result shows no alert.
        if(serverRequestResult != null)
            showAlertOnUiThread(serverRequestResult.resultDescription);
    }
}
