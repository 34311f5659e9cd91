/*
 * Shows a password field for the sign-in flow and passes whatever is entered to the hosting
 * activity, which does the actual authorization. When the view is created, the fragment looks up
 * the host as InitialActivities, makes itself the click listener for both buttons, and fills the
 * field from saved state or from the fragment arguments. The Next button hands the typed text to
 * the host's setPassword and then calls authorize. The other button asks the host to deliver the
 * password by call. setPasswordFromSMS lets outside code push a password in, which is shown and
 * submitted at once.
 */
package taxi.step.client.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import taxi.step.client.R;

public class PasswordFragment extends Fragment implements View.OnClickListener {

    private static final String LOG_TAG = "AuthorizationActivity";

    private InitialActivities initialActivities = null;

    private Button buttonNext = null;
    private Button buttonPasswordByPhone = null;

    private EditText passwordEditText = null;
    private String password;

    private boolean smsRequested = false;

    public PasswordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password, container, false);

        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host activity must be an InitialActivities, or this cast throws ClassCastException;
        // every click path below relies on this reference.
        initialActivities = (InitialActivities)getActivity();

        buttonNext = (Button) view.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(this);

        buttonPasswordByPhone = (Button)view.findViewById(R.id.buttonGetPasswordByPhone);
        buttonPasswordByPhone.setOnClickListener(this);

        passwordEditText = (EditText)view.findViewById(R.id.authActivityEditTextPassword);

        // Restored state wins over the arguments, so text the user edited before recreation is
        // shown again instead of the original argument value.
        if( savedInstanceState != null ) {
            password = savedInstanceState.getString(getResources().getString(R.string.password_extra_name), "");
            smsRequested = savedInstanceState.getBoolean(getResources().getString(R.string.sms_requested_extra_name), false);

            passwordEditText.setText(password);
        } else {
            // On a fresh start the fragment must have been given an arguments bundle; a missing
            // password key just yields an empty field.
            Bundle bundle = getArguments();
            password = bundle.getString(getResources().getString(R.string.password_extra_name), "");
            passwordEditText.setText(password);

        }
    }
    @Override
    public void onSaveInstanceState(Bundle outInstanceState) {
        super.onSaveInstanceState(outInstanceState);

        // The live field text is saved, not the password field, so text that was typed but never
        // submitted survives recreation.
        String password = passwordEditText.getText().toString();
        outInstanceState.putString(getResources().getString(R.string.password_extra_name), password);
        outInstanceState.putBoolean(getResources().getString(R.string.sms_requested_extra_name), smsRequested);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonNext:

                // setPassword must come before authorize so that authorization sees the text just
                // typed.
                initialActivities.setPassword(passwordEditText.getText().toString());
                initialActivities.authorize();

                break;
            case R.id.buttonGetPasswordByPhone:
                initialActivities.getPasswordByCall();

                break;
        }
    }

    /**
     * Fills the field and authorizes immediately only once the view exists; if called before
     * onViewCreated, the value is only stored and no authorization is started.
     */
    public void setPasswordFromSMS(String password) {
        this.password = password;
        if (passwordEditText != null) {
            passwordEditText.setText(password);
            initialActivities.setPassword(password);
            initialActivities.authorize();
        }
    }
}
