/*
 * Shows the close-ticket screen from its layout, with no code-driven behaviour.
 */
package taxi.step.client.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import taxi.step.client.R;

public class SupportCloseTicketActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_close_ticket);
    }
}
