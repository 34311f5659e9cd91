package taxi.step.client.activities;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Formats a card number as groups of four characters separated by one space, e.g.
 * "4111 1111 1111 1111". Existing spaces are dropped and put back in the right places.
 */
public class FourDigitCardFormatWatcher implements TextWatcher {
    private static final char SEPARATOR = ' ';
    // set while afterTextChanged rewrites the text, whose replace calls this watcher again
    private boolean formatting = false;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting)
            return;
        StringBuilder formatted = new StringBuilder();
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isSpaceChar(c))
                continue;
            if (n > 0 && n % 4 == 0)
                formatted.append(SEPARATOR);
            formatted.append(c);
            n++;
        }
        if (formatted.toString().equals(s.toString()))
            return;
        formatting = true;
        s.replace(0, s.length(), formatted.toString());
        formatting = false;
    }
}
