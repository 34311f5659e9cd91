// Plain stand-in for com.hbb20.CountryCodePicker (the "ccp" country code picker library), written for
// this project, with only the members the app calls. It shows the fixed code +7 (Russia) and
// formats the registered number field with Android's PhoneNumberFormattingTextWatcher.
package com.hbb20;

import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CountryCodePicker extends RelativeLayout {
    private static final String COUNTRY_NAME_CODE = "RU";
    private static final String PHONE_CODE = "+7";

    private EditText carrierNumberEditText;
    private PhoneNumberFormattingTextWatcher formattingTextWatcher;

    public CountryCodePicker(Context context) {
        super(context);
        init(context);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        TextView code = new TextView(context);
        code.setText(PHONE_CODE);
        code.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        code.setGravity(Gravity.CENTER_VERTICAL);
        addView(code, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** The number typed into editText is formatted as a Russian national number as it is typed. */
    public void registerCarrierNumberEditText(EditText editText) {
        if (carrierNumberEditText != null) {
            carrierNumberEditText.removeTextChangedListener(formattingTextWatcher);
        }
        carrierNumberEditText = editText;
        formattingTextWatcher = new PhoneNumberFormattingTextWatcher(COUNTRY_NAME_CODE);
        editText.addTextChangedListener(formattingTextWatcher);
    }
}
