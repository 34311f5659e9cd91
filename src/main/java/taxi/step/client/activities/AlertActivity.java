/*
 * Shows one message on its own screen, with an Ok button that closes it. showAlert is the entry
 * point: it puts the text into an intent extra keyed by alert_message_extra_name and starts this
 * activity, and onCreate reads that extra back into the message view.
 */
package taxi.step.client.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import taxi.step.client.R;

public class AlertActivity extends AppCompatActivity {
    private TextView textViewMessage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        TextView tv = (TextView) findViewById(R.id.title);
        // The layout may not contain R.id.title, hence the null check; when the title is found it
        // is centered.
        if(tv != null)
            tv.setGravity(Gravity.CENTER);

        textViewMessage = (TextView) findViewById(R.id.textViewMessage);
        Intent intent = getIntent();
        if(intent != null)
            textViewMessage.setText(intent.getStringExtra
                    (getResources().getString(R.string.alert_message_extra_name)));
    }

    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.buttonOk: {
                finish();
                break;
            }
        }
    }

    /**
     * Can be called from any Context; the message travels under the same extra key that onCreate
     * reads.
     */
    public static void showAlert(Context context, String msg)
    {
        Intent intent = new Intent();
        intent.setClass(context, AlertActivity.class);
        Resources res = context.getResources();
        intent.putExtra(res.getString(R.string.alert_message_extra_name),
                msg);
        context.startActivity(intent);
    }

}
