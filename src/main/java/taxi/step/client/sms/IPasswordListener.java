/*
 * Callback contract for code that receives a password and supplies a Context.
 */
package taxi.step.client.sms;

import android.content.Context;

public interface IPasswordListener {
    void onPasswordReceived(String password);
    Context getContext();
}
