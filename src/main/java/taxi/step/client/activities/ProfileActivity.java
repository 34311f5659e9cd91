/*
 * Lets the user edit a name, an email and a second phone number, checks them, sends them to the
 * server, and caches the accepted values in the "ProfilePrefs" shared preferences. onCreate loads
 * the cached values into the three fields. The save button goes through onClick to
 * sendProfileToServer, which checks the phone first and then the email. If both pass, it starts an
 * asynchronous ServerRequestUpdateProfile with the current authorization data. On success the
 * values are written to preferences and a toast is shown. An access-denied error closes the screen
 * with RESULT_ACCESS_DENIED, and any other error is shown as a toast.
 */
package taxi.step.client.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import taxi.step.client.R;
import taxi.step.client.application.STClientApp;
import taxi.step.client.serverapi.ServerCommunications;
import taxi.step.client.serverapi.ServerRequestResult;
import taxi.step.client.serverapi.ServerRequestUpdateProfile;

/**
 * Activity that allows user to change user's profile.
 */

public class ProfileActivity extends AppCompatActivity {
    private static final String LOG_TAG = "ProfileActivity";

    private String login;
    private String userName;
    private String email;
    private String secondPhone;

    private EditText userNameEditText;
    private EditText emailEditText;
    private EditText secondPhoneEditText;

    private SharedPreferences preferences;

    /**
     * This is the public name of the preferences file, so other classes can open the same profile
     * cache.
     */
    public static final String PROFILE_PREFS = "ProfilePrefs";

    /**
     * The value 2 stays clear of the platform's RESULT_OK (-1) and RESULT_CANCELED (0), so the
     * caller can tell an authorization failure apart from them.
     */
    public static final int RESULT_ACCESS_DENIED = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_linear);
        preferences = getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE);

        userName = preferences.getString(getResources().getString(R.string.user_name_extra_name), "");
        email = preferences.getString(getResources().getString(R.string.email_extra_name), "");
        secondPhone = preferences.getString(getResources().getString(R.string.second_phone_extra_name), "");

        userNameEditText = (EditText)findViewById(R.id.editTextUserName);
        secondPhoneEditText = (EditText)findViewById(R.id.editTextSecondPhone);
        emailEditText = (EditText)findViewById(R.id.editTextEmail);

        userNameEditText.setText(userName);
        // Stored numbers carry the leading "7" that sendProfileToServer adds, so only the last ten
        // digits go into the field: "71234567890" shows as "1234567890". A stored value of any
        // other length leaves the field empty.
        if (secondPhone.length() == 11){
            String secondPhoneCut = secondPhone.substring(secondPhone.length() - 10, secondPhone.length());
            secondPhoneEditText.setText(secondPhoneCut);
        }

        // The watcher adds formatting while typing; sendProfileToServer strips those separators
        // again before checking the length.
        secondPhoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        emailEditText.setText(email);

        Intent intent = getIntent();
        if (intent != null) {
            login = intent.getStringExtra(getResources().getString(R.string.login_extra_name));
        }
    }

    /**
     * Only the save button is handled; clicks from any other view are ignored.
     */
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.buttonSave:
                sendProfileToServer();
                break;
        }
    }

    /**
     * Returns the activity itself so the anonymous request class below can reach it, since inside
     * that class "this" means the request.
     */
    public Context getContext() {
        return this;
    }

    private void sendProfileToServer() {
        Log.i(LOG_TAG, "sendProfileToServer");

        userName = userNameEditText.getText().toString();

        // Removes the watcher's formatting and adds the country digit, so the check below passes
        // only for exactly ten entered digits: "(123) 456-7890" becomes "1234567890" and then
        // "71234567890". Empty input becomes "7" and is rejected.
        secondPhone = PhoneNumberUtils.stripSeparators(secondPhoneEditText.getText().toString());
        secondPhone = "7" + secondPhone;

        if (secondPhone.length() != 11){
            Toast.makeText(this, getResources().getString(R.string.Enter_valid_phone_number),Toast.LENGTH_LONG).show();
            return;
        }

        // The email is checked only after the phone passes; the first failed check shows a toast
        // and returns, and nothing is sent.
        email = emailEditText.getText().toString();

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, getResources().getString(R.string.Enter_valid_email),Toast.LENGTH_LONG).show();
            return;
        }

        // The request runs asynchronously; toasts from its callbacks go through runOnUiThread so
        // they run on the main thread whatever thread delivers the result.
        ServerCommunications.getInstance().doAsyncRequestToServer(
                new ServerRequestUpdateProfile( userName, email, secondPhone, STClientApp.getAuthorizationManager().getAuthData()) {
                    @Override
                    public void onSuccess(ServerRequestResult result) {
                        // Preferences are written only after the server accepts the values, from
                        // the fields set during the checks, so the cache holds what was sent.
                        saveSharedPreferences();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), R.string.Successfully_saved, Toast.LENGTH_LONG).show();

                            }
                        });
                    }

                    @Override
                    public void onError(final ServerRequestResult result) {
                        // "ACCESS DENIED" errors close the screen with RESULT_ACCESS_DENIED; all
                        // other errors are shown, and the profile stays unsaved.
                        if( result.resultDescription.startsWith("ACCESS DENIED") ) {
                            // The server text is replaced with a localized message, and setResult
                            // comes before finish so the caller receives code 2.
                            result.resultDescription = getContext().getString(R.string.Wrong_login_or_password);
                            setResult(RESULT_ACCESS_DENIED);
                            finish();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), result.resultDescription, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * commit writes synchronously and its boolean result is not checked; nothing is written if
     * preferences was never set.
     */
    private void saveSharedPreferences() {
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString(getResources().getString(R.string.user_name_extra_name), userName);
            editor.putString(getResources().getString(R.string.email_extra_name), email);
            editor.putString(getResources().getString(R.string.second_phone_extra_name), secondPhone);

            editor.commit();
        }
    }
}
