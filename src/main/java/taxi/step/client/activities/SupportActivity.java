/*
 * Lists the user's support tickets in a ListView through TicketAdapter, which builds each row from
 * a Ticket and switches between a "processing" style (new-message badge) and a "solved" style
 * (star rating). Tapping any row opens SupportChatActivity, and the button opens
 * SupportNewTicketActivity; neither intent carries ticket data.
 */
package taxi.step.client.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import taxi.step.client.R;

public class SupportActivity extends AppCompatActivity {
    ListView ticketsListView = null;
    Button newTicketButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        ticketsListView = (ListView)findViewById(R.id.tickets_list);
        // The list is filled with fixed sample tickets; their positions are the indexes getView
        // reads through data.
        ArrayList<Ticket> tickets = new ArrayList<>();
        tickets.add(new Ticket("Как отменить поездку?", "Сегодня", 0, 0, 0));
        tickets.add(new Ticket("Как вернуть деньги за отмененную поездку?", "Вчера", 0, 2, 0));
        tickets.add(new Ticket("Как отменить поездку?", "Сегодня", 1, 2, 5));
        tickets.add(new Ticket("Как вернуть деньги за отмененную поездку?", "Вчера", 1, 2, 4));
        tickets.add(new Ticket("Как отменить поездку?", "Сегодня", 1, 0, 3));
        tickets.add(new Ticket("Как вернуть деньги за отмененную поездку?", "Вчера", 1, 2, 2));
        tickets.add(new Ticket("Как отменить поездку?", "Сегодня", 1, 2, 1));
        tickets.add(new Ticket("Как вернуть деньги за отмененную поездку?", "Вчера", 1, 2, 0));
        tickets.add(new Ticket("Как отменить поездку?", "Сегодня", 1, 0, 1));
        tickets.add(new Ticket("Как вернуть деньги за отмененную поездку?", "Вчера", 1, 2, 2));
        tickets.add(new Ticket("Как отменить поездку?", "Сегодня", 1, 2, 3));
        tickets.add(new Ticket("Как вернуть деньги за отмененную поездку?", "Вчера", 1, 2, 4));
        TicketAdapter adapter = new TicketAdapter(SupportActivity.this, R.layout.list_item_ticket, tickets);
        ticketsListView.setAdapter(adapter);
        // The intent has no extras, so every row opens the same chat screen whatever the position.
        ticketsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), SupportChatActivity.class);
                startActivity(intent);
            }
        });

        newTicketButton = (Button)findViewById(R.id.new_ticket);
        newTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), SupportNewTicketActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Plain holder for one row's values; it has no logic and is only read by
     * TicketAdapter.getView.
     */
    private class Ticket {
        public String title;
        public String dateTime;
        public int state; // 0 - processing, 1 - solved
        /**
         * Number shown in the badge of a processing ticket; the badge appears only when it is
         * above zero.
         */
        public int numNewMessages;
        /**
         * Count of filled stars on a solved ticket; getView indexes the first five children of the
         * evaluation layout, so the value should lie in 0..5.
         */
        public int stars;

        public Ticket(String title, String dateTime, int state, int numNewMessages, int stars) {
            this.title = title;
            this.dateTime = dateTime;
            this.state = state;
            this.numNewMessages = numNewMessages;
            this.stars = stars;
        }
    }

    private class TicketAdapter extends ArrayAdapter<Ticket> {
        /**
         * Kept so getView can read Ticket fields by position; it refers to the same list handed to
         * ArrayAdapter.
         */
        private ArrayList<Ticket> data;

        TicketAdapter(Context context, int textViewResourceId, ArrayList<Ticket> objects) {
            super(context, textViewResourceId, objects);
            this.data = objects;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            LayoutInflater ltInflater = getLayoutInflater();

            // A new row is inflated on every call and convertView is not reused, so no state from
            // a previous row carries over.
            convertView = ltInflater.inflate(R.layout.list_item_ticket, parent, false);

            TextView title = (TextView)convertView.findViewById(R.id.title);
            title.setText(data.get(position).title);
            TextView datetime = (TextView)convertView.findViewById(R.id.datetime);
            datetime.setText(data.get(position).dateTime);
            TextView state = (TextView)convertView.findViewById(R.id.state);
            RelativeLayout messageIconLayout = (RelativeLayout)convertView.findViewById(R.id.message_icon_layout);
            // The badge and the star row both start hidden and are shown only by the branch that
            // needs them.
            messageIconLayout.setVisibility(View.GONE);
            LinearLayout evaluation = (LinearLayout)convertView.findViewById(R.id.evaluation);
            evaluation.setVisibility(View.GONE);
            // Only state 0 gets the processing style; any other value is drawn as solved.
            if (data.get(position).state == 0) {
                state.setText(getString(R.string.processing));
                state.setTextColor(0xff1c94f7);
                RelativeLayout ticketLayout = (RelativeLayout)convertView.findViewById(R.id.ticket_layout);
                ticketLayout.setBackgroundColor(0xffffffff);
                if (data.get(position).numNewMessages > 0) {
                    messageIconLayout.setVisibility(View.VISIBLE);
                    TextView numMessages = (TextView)convertView.findViewById(R.id.num_messages);
                    numMessages.setText(Integer.toString(data.get(position).numNewMessages));
                }
            } else {
                // The solved style removes the title's right margin so the title can use the width
                // the badge would take.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)title.getLayoutParams();
                layoutParams.rightMargin = 0;
                title.setLayoutParams(layoutParams);
                title.requestLayout();
                state.setText(getString(R.string.solved));
                state.setTextColor(0xff009a07);
                evaluation.setVisibility(View.VISIBLE);
                int numStars = data.get(position).stars;
                // Children before numStars get a filled star and the rest up to index 4 get an
                // outline. For example, stars = 3 fills children 0–2 and outlines 3 and 4.
                for (int i = 0; i < numStars; i++) {
                    ImageView star = (ImageView) evaluation.getChildAt(i);
                    star.setImageResource(R.drawable.ic_star);
                }
                for (int i = numStars; i < 5; i++) {
                    ImageView star = (ImageView) evaluation.getChildAt(i);
                    star.setImageResource(R.drawable.ic_star_border);
                }
            }

            return convertView;
        }
    }
}
