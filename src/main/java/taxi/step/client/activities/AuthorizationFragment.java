/*
 * Collects the phone number on one page of the InitialActivities pager and asks that activity to
 * send a password by SMS. The number comes from saved state or, on first creation, from the
 * fragment arguments under login_extra_name. After its separators are stripped, it is pushed to
 * the host with setLogin when the view is created and on Next. On save, the host gets it only when
 * it is not empty. Next with a non-empty number also calls getPasswordBySMS and moves the pager to
 * index 1.
 */
package taxi.step.client.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.hbb20.CountryCodePicker;

import taxi.step.client.R;

public class AuthorizationFragment extends Fragment
        implements View.OnClickListener {
    private static final String LOG_TAG = "AuthorizationActivity";

    private Button buttonNext = null;
    private CountryCodePicker countryCodePicker = null;
    private EditText phoneNumEditText = null;

    private String phoneNum;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_enter_phone, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        buttonNext = (Button)view.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(this);
        countryCodePicker = (CountryCodePicker) view.findViewById(R.id.ccp);
        phoneNumEditText = (EditText) view.findViewById(R.id.authActivityEditTextPhone);
        countryCodePicker.registerCarrierNumberEditText(phoneNumEditText);
        phoneNumEditText.requestFocus();

        // Saved text wins over the arguments; without saved state, the fragment must have been
        // given arguments, or bundle is null.
        if (savedInstanceState != null)
        {
            phoneNum = savedInstanceState.getString(getResources().
                    getString(R.string.login_extra_name), "");
            phoneNumEditText.setText(phoneNum);
        }
        else
        {
            Bundle bundle = getArguments();
            phoneNum = bundle.getString(getResources().
                    getString(R.string.login_extra_name), "");
            phoneNumEditText.setText(phoneNum);
        }
        // The host must be an InitialActivities; the null check covers the case where the fragment
        // is not attached.
        InitialActivities initialActivities = (InitialActivities) this.getActivity();
        if (initialActivities != null) {
            phoneNum = PhoneNumberUtils.stripSeparators(phoneNum);
            initialActivities.setLogin(phoneNum);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outInstanceState)
    {
        super.onSaveInstanceState(outInstanceState);
        // The raw text, separators included, goes into the bundle; the host receives only the
        // stripped form, and only when it is not empty.
        phoneNum = phoneNumEditText.getText().toString();
        outInstanceState.putString(getResources()
                        .getString(R.string.login_extra_name),
                phoneNum);
        phoneNum = PhoneNumberUtils.stripSeparators(phoneNum);
        InitialActivities initialActivities = (InitialActivities) this.getActivity();
        if (phoneNum.length() > 0) {
            initialActivities.setLogin(phoneNum);
        }
     }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.buttonNext: {
                Log.i(LOG_TAG, "onClick buttonNext");
                phoneNum = phoneNumEditText.getText().toString();
                // For example, "+1 555-0100" becomes "+15550100"; digits and dialable characters
                // such as + are kept.
                phoneNum = PhoneNumberUtils.stripSeparators(phoneNum);
                InitialActivities initialActivities = (InitialActivities) this.getActivity();
                if (phoneNum.length() > 0) {
                    initialActivities.setLogin(phoneNum);
                    Log.i(LOG_TAG, "onClick calling getPasswordBySMS");
                    initialActivities.getPasswordBySMS();
                    // Switches the pager to index 1 right after asking for the SMS.
                    initialActivities.viewPager.setCurrentItem(1);
                } else {
                   Toast.makeText(initialActivities, getResources().getString(R.string.enter_phone_number),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Needs the view to have been created, since phoneNumEditText is set in onViewCreated.
     */
    public void setLogin(String login)
    {
        phoneNumEditText.setText(login);
    }
}
