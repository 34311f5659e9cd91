/*
 * Pulls a password out of an incoming SMS and hands it to an IPasswordListener. onReceive joins
 * the bodies of all the message parts in the broadcast into one text. It checks that text against
 * a fixed prefix and passes whatever follows the prefix to the listener.
 */
package taxi.step.client.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

public class SMSReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "SMSReceiver";

    /**
     * The action the system uses to broadcast received SMS messages; any other action is only
     * logged.
     */
    private static final String SMS_REC_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    private IPasswordListener passwordListener = null;

    public SMSReceiver(IPasswordListener passwordListener){
        this.passwordListener = passwordListener;
    }


    /*
        "Ваш пароль в системе Step.taxi: 1234567890"
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.i(LOG_TAG, "onReceive");
        if(intent.getAction().equals(SMS_REC_ACTION)){
            StringBuilder sb = new StringBuilder();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Object[] pdus = (Object[]) bundle.get("pdus");
                // A long message arrives split over several PDUs, and appending them in order
                // rebuilds the whole body before the prefix test.
                for (Object pdu : pdus) {
                    SmsMessage smsMessage = SmsMessage.createFromPdu((byte[])pdu);
                    sb.append(smsMessage.getMessageBody());
                }
                String smsBeginning = "Ваш пароль в системе Step.taxi: ";
                // Everything after the prefix becomes the password, including any trailing text. A
                // null listener, or text without the prefix, is ignored.
                if(passwordListener != null && sb.toString().startsWith(smsBeginning)) {
                    String password = sb.toString().substring(smsBeginning.length());
                    passwordListener.onPasswordReceived(password);
                }
            }
        } else {
            Log.e(LOG_TAG, "onReceive wrong action");
        }
    }
}
