/*
 * Activity that signs a user in through a two-page ViewPager holding an authorization fragment and
 * a password fragment. Entered values arrive through the public setters, and sign-in or a password
 * by SMS or by call is started through the public methods. Stored credentials from the
 * authorization manager prefill both pages. Server callbacks show their messages through
 * runOnUiThread helpers. The sign-in result comes back as an event to the AsyncWork handler, which
 * finishes the activity with RESULT_OK on success or shows an alert on failure.
 */
package taxi.step.client.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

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

public class InitialActivities extends AppCompatActivity {
    private static final String LOG_TAG = "AuthorizationActivity";
    /**
     * Receives authorization events; authorize passes it to the authorization manager.
     */
    private AsyncWorker<IInternalEvent> internalEventHandler = null;
    private AuthorizationFragment authorizationFragment = null;
    private PasswordFragment passwordFragment = null;
    public ViewPager viewPager = null;
    /**
     * Credentials loaded in onCreate, or null when none are stored. The login and password fields
     * below hold the values currently entered and start empty.
     */
    private AuthData authData = null;
    private String login = "";
    private String password = "";

    /**
     * Serves the two fragment instances prepared in onCreate at positions 0 and 1 instead of
     * creating new ones.
     */
    class PagerAdapter extends FragmentPagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: {
                    return authorizationFragment; //ChildFragment1 at position 0
                }
                case 1: {
                    return passwordFragment; //ChildFragment2 at position 1
                }
            }
            return null; //does not happen
        }

        /**
         * saveState returns an empty Bundle and restoreState ignores what it gets, so the adapter
         * keeps nothing across recreation; onCreate recovers the fragments by their tags instead.
         */
        @Override
        public Parcelable saveState() {
            Bundle bundle = new Bundle();
            return bundle;
        }
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            Bundle bundle = (Bundle) state;
        }
        @Override
        public int getCount() {
            return 2; //two fragments
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial);

        // The fragments must exist before the adapter is set, because getItem returns these
        // instances. After a recreate the fragment manager has already put the old ones back
        // under the pager's tags, and the adapter shows those.
        Fragment shown = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPagerContent + ":0");
        authorizationFragment = shown != null ? (AuthorizationFragment) shown : new AuthorizationFragment();
        shown = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPagerContent + ":1");
        passwordFragment = shown != null ? (PasswordFragment) shown : new PasswordFragment();

        authData = STClientApp.getAuthorizationManager().getAuthData();
        // When credentials are stored, both fragments get the same login and password as arguments
        // under keys read from string resources, and the activity's fields start from the same
        // values.
        if (authData != null) {
            Bundle bundle = new Bundle();
            login = authData.login;
            password = authData.password;
            bundle.putString(getResources().getString(R.string.login_extra_name), login);
            bundle.putString(getResources().getString(R.string.password_extra_name), password);
            authorizationFragment.setArguments(bundle);
            passwordFragment.setArguments(bundle);
        }

        internalEventHandler =  new AsyncWork(this);
        viewPager = (ViewPager) findViewById(R.id.viewPagerContent);
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Forwards the received password to the password fragment. this.password is not changed here;
     * only setPassword changes it.
     */
    public void setPasswordFromSMS(String password) {
        // authData, when onCreate loaded one, takes the login and the password.
        if (authData != null) {
            authData.login = login;
            authData.password = password;
        }
        passwordFragment.setPasswordFromSMS(password);
    }

    public void authorize() {
        // An empty password stops here with a toast, and no server call is made.
        if (this.password.isEmpty()) {
            Toast.makeText(this,
                    getResources().getString(R.string.enter_password),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // A new AuthData local to this method is sent; the authData field loaded in onCreate is
        // left as it is.
        AuthData authData = new AuthData();
        authData.login = this.login;
        authData.password = this.password;
        // The result arrives at internalEventHandler as an event.
        authData.appVersion = ((STClientApp) getApplication()).getAppVersion();
        STClientApp.getAuthorizationManager().authorize(internalEventHandler, authData);
    }

    /**
     * runOnUiThread lets the server callbacks below call this from whatever thread they run on.
     * Texts beginning with "ACCESS DENIED" are replaced by the localized wrong-login message, and
     * any other text is shown as received.
     */
    private void showAlertOnUiThread(String message) {
        final Context activities = this;
        final String messageToShow = message;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = messageToShow;
                if (messageToShow.startsWith("ACCESS DENIED")) {
                    message = activities.getString(R.string.Wrong_login_or_password);
                }
                AlertActivity.showAlert(activities, message);
            }
        });
    }

    private void showToastOnUiThread(String message) {
        final Context activities = this;
        final String messageToShow = message;
        //processing on ui thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activities,
                        messageToShow,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    //<editor-fold desc="Events processing">
    protected void successfullyAuthorized() {
        // RESULT_OK tells the activity that started this one that sign-in succeeded.
        setResult(RESULT_OK);
        finish();
    }

    protected void notAuthorized(ServerRequestResult serverRequestResult) {
        // A null result shows nothing, and the user stays on the current page.
        if (serverRequestResult != null) {
            showAlertOnUiThread(serverRequestResult.resultDescription);
        }
    }

    public void getPasswordBySMS() {
        // The SMS request is skipped when the login still equals the stored one and a password is
        // already entered.
        if (authData != null) {
            if ((login.compareTo(authData.login) == 0) && (password.length() > 0)) {
                return;
            }
        }

        final Context activities = this;
        // Success only shows a toast asking the user to wait for the SMS, and an error shows an
        // alert with the server's description.
        ServerCommunications.getInstance().doAsyncRequestToServer(
                new ServerRequestPasswordBySMS(login, ((STClientApp) getApplication()).getAppVersion()) {
                    @Override
                    public void onSuccess(ServerRequestResult serverRequestResult) {
                        showToastOnUiThread(activities.getResources().getString(R.string.Wait_for_sms_with_password));
                    }

                    @Override
                    public void onError(ServerRequestResult serverRequestResult) {
                        showAlertOnUiThread(serverRequestResult.resultDescription);
                    }
                });
    }

    public void getPasswordByCall() {
        // Two requests are put in the list in order: first a call with a password, then creating a
        // password and calling.
        ArrayList<IServerRequest> getPasswordByCallRequests = new ArrayList<>();
        final Context activities = this;
        getPasswordByCallRequests.add(new ServerRequestPasswordByCall(login, ((STClientApp) getApplication()).getAppVersion()) {
            // doNext starts false and becomes true only when the first request fails with a
            // description starting with PASSWORD_TIMED_OUT. In that case no alert is shown, and
            // doNext() returns the flag.
            boolean doNext = false;
            @Override
            public void onSuccess(ServerRequestResult serverRequestResult) {
                showToastOnUiThread(activities.getResources().getString(R.string.Wait_for_call_with_password));
            }
            @Override
            public void onError(ServerRequestResult serverRequestResult) {
                if (serverRequestResult.resultDescription.startsWith("PASSWORD_TIMED_OUT")) {
                    doNext = true;
                } else {
                    showAlertOnUiThread(serverRequestResult.resultDescription);
                }
            }
            @Override
            public boolean doNext() {
                return doNext;
            }
        });

        getPasswordByCallRequests.add(new ServerRequestCreatePassAndCall(login, ((STClientApp) getApplication()).getAppVersion()) {
                    @Override
                    public void onSuccess(ServerRequestResult serverRequestResult) {
                        showToastOnUiThread(activities.getResources().getString(R.string.Wait_for_call_with_password));
                    }

                    @Override
                    public void onError(ServerRequestResult serverRequestResult) {
                        showAlertOnUiThread(serverRequestResult.resultDescription);
                    }
                });

        // Both requests go out through one call, which receives the list with the create-and-call
        // request second.
        ServerCommunications.getInstance().doAsyncRequestsToServer(getPasswordByCallRequests);
    }

    /**
     * Passes events from the authorization manager to the activity; any other event type is
     * ignored.
     */
    private class AsyncWork extends AsyncWorker<IInternalEvent> {
        private InitialActivities initialActivities;
        public AsyncWork (InitialActivities initialActivities) {
            this.initialActivities = initialActivities;
        }

        @Override
        public void execute(IInternalEvent event) {
            Object object = event.getObject();
            //<editor-fold desc="Processing message">
            //здесь происходит распределение обработки сообщений по методам
            if (event instanceof AuthorizationSuccessEvent) {
                initialActivities.successfullyAuthorized();
            } else if (event instanceof NotAuthorizedEvent ||
                    event instanceof AccessDeniedEvent) {
                // For both failure events the payload is cast to a ServerRequestResult.
                initialActivities.notAuthorized((ServerRequestResult)object);
            }
            //</editor-fold>
        }
    }

    //</editor-fold>
}
