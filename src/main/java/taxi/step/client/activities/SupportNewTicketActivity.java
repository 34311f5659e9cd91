/*
 * Shows the screen for starting a new support ticket. It fills a list with fixed topic strings,
 * and it has a text field for a topic and a microphone button that only shows an alert message.
 */
package taxi.step.client.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import taxi.step.client.R;

public class SupportNewTicketActivity extends AppCompatActivity {

    /**
     * These view references stay null until onCreate assigns them, after setContentView has
     * inflated the layout that holds these ids.
     */
    ListView topicsListView = null;
    EditText topicEditText = null;
    Button micButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_new_ticket);

        topicsListView  = (ListView) findViewById(R.id.topics);
        topicEditText   = (EditText) findViewById(R.id.topic);
        micButton       = (Button)   findViewById(R.id.mic);

        // The eleven strings are shown in the order they are added, and repeated strings appear as
        // separate rows.
        ArrayList<String> topics = new ArrayList<String>();
        topics.add("Отмена поездки");
        topics.add("Возврат средств за отмененную поездку");
        topics.add("Способы оплаты");
        topics.add("Отмена поездки");
        topics.add("Возврат средств за отмененную поездку");
        topics.add("Отмена поездки");
        topics.add("Возврат средств за отмененную поездку");
        topics.add("Отмена поездки");
        topics.add("Возврат средств за отмененную поездку");
        topics.add("Отмена поездки");
        topics.add("Возврат средств за отмененную поездку");

        // simple_list_item_1 puts each string into a single-line text row.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, topics);
        topicsListView.setAdapter(adapter);

        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside the anonymous listener, this refers to the listener, so the outer
                // activity is passed as the context.
                AlertActivity.showAlert(SupportNewTicketActivity.this, "Здесь будет микрофон");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ready, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
}
