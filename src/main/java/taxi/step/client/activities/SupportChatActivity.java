/*
 * Shows a support conversation in a RecyclerView, filled with fixed sample ChatMessage entries and
 * drawn by MessageAdapter. The layout manager is reversed, so the first list entry sits at the
 * bottom and the list is written newest first. ticketClosed is passed to the adapter and also
 * hides the message input box.
 */
package taxi.step.client.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import taxi.step.client.R;

public class SupportChatActivity extends AppCompatActivity {
    RecyclerView chatView = null;
    /**
     * Always true here, so the input box is always hidden and the adapter always gets true.
     */
    boolean ticketClosed = true;
    List<ChatMessage> messageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_chat);

        chatView = (RecyclerView)findViewById(R.id.chat);
        LinearLayoutManager chatLayoutManager = new LinearLayoutManager(this);
        // Reverse layout puts index 0 at the bottom and starts the view scrolled there, which is
        // why the newest messages are added first.
        chatLayoutManager.setReverseLayout(true);
        chatView.setLayoutManager(chatLayoutManager);
        messageList = new ArrayList<>();
        messageList.add(new ChatMessage("Lorem ipsum dolor sed amet, \nLorem ipsum dolor sed amet, Lorem ipsum dolor sed amet, Lorem ipsum dolor sed amet, Lorem ipsum dolor sed amet, Lorem ipsum dolor sed amet, Lorem ipsum dolor sed amet, Lorem ipsum dolor sed amet, Lorem ipsum dolor sed amet, ",
                new Date(118, 2, 26, 7, 0), 1));
        messageList.add(new ChatMessage("Lorem ipsum dolor sed amet, Lorem ipsum dolor sed amet, Lorem ipsum dolor sed amet, Lorem ipsum dolor sed amet, Lorem ipsum dolor sed amet, Lorem ipsum dolor sed amet, Lorem ipsum dolor sed amet, Lorem ipsum dolor sed amet, Lorem ipsum dolor sed amet, ",
                new Date(118, 2, 26, 7, 0), 2));
        messageList.add(new ChatMessage("Все в порядке!",
                new Date(118, 2, 25, 7, 0), 2, 1));
        messageList.add(new ChatMessage("Добрый день! Выслал.",
                new Date(118, 2, 25, 7, 0), 1, 1));
        messageList.add(new ChatMessage("Ок, завтра вышлю.",
                new Date(118, 2, 24, 7, 0), 1, 1));
        messageList.add(new ChatMessage("Вы не выслали водительские права.",
                new Date(118, 2, 24, 7, 0, 1), 2, 1));
        messageList.add(new ChatMessage("Когда одобрят мои документы?",
                new Date(118, 2, 24, 7, 0), 1, 1));
        messageList.add(new ChatMessage("Здравствуйте! Чем могу Вам помочь?",
                new Date(118, 2, 24, 7, 0), 2, 1));
        messageList.add(new ChatMessage("Добрый день!",
                new Date(118, 2, 24, 7, 0), 1, 1));
        RecyclerView.Adapter adapter = new MessageAdapter(SupportChatActivity.this, messageList, ticketClosed);
        chatView.setAdapter(adapter);

        // A closed ticket gets no chat box, so the screen can only be read.
        if (ticketClosed) {
            View layoutChatbox = findViewById(R.id.layout_chatbox);
            layoutChatbox.setVisibility(View.GONE);
        }
    }
}
