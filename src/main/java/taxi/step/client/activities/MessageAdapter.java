/*
 * RecyclerView adapter for a chat. Each message is shown with a sent or a received layout, and a
 * footer shows either a close button or a closed label. Adapter position 0 is always the footer,
 * and position p shows list index p - 1, so the count is one more than the list size. A message's
 * sender value is its view type, which picks the holder. Binding decides whether a row shows a
 * date header by comparing the message's day with that of the next list entry. The footer button
 * opens a dialog built from a layout.
 */
package taxi.step.client.activities;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import taxi.step.client.R;

public class MessageAdapter extends RecyclerView.Adapter {
    /**
     * The sent and received values match the sender values that getItemViewType returns; 0 is
     * reserved for the footer at position 0.
     */
    private static final              int VIEW_TYPE_MESSAGE_SENT     = 1;
    private static final              int VIEW_TYPE_MESSAGE_RECEIVED = 2;
    private static final              int VIEW_FOOTER = 0;
    private Context           context;
    private List<ChatMessage> messageList;
    /**
     * Set at construction; the shorter constructor passes false, so the footer then shows the
     * close button.
     */
    private boolean ticketClosed = false;

    public MessageAdapter(Context context, List<ChatMessage> messageList, boolean ticketClosed) {
        this.context = context;
        this.messageList = messageList;
        this.ticketClosed = ticketClosed;
    }

    public MessageAdapter(Context context, List<ChatMessage> messageList) {
        this(context, messageList, false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            view = LayoutInflater.from(parent.getContext())
                                 .inflate(R.layout.chat_message_sent, parent, false);
            return new SentMessageHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
            view = LayoutInflater.from(parent.getContext())
                                 .inflate(R.layout.chat_message_received, parent, false);
            return new ReceivedMessageHolder(view);
        } else if (viewType == VIEW_FOOTER) {
            view = LayoutInflater.from(parent.getContext())
                                 .inflate(R.layout.chat_footer, parent, false);
            return new FooterHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int holderType = holder.getItemViewType();
        if (holderType == VIEW_TYPE_MESSAGE_SENT ||
            holderType == VIEW_TYPE_MESSAGE_RECEIVED) {
            ChatMessage message = messageList.get(position-1);
            boolean newDate = false;
            // The position equal to the list size holds the last list entry, which always gets a
            // header. With three messages that is position 3, index 2.
            if (position == messageList.size()) {//first message
                newDate = true;
            } else {
                // messageList.get(position) is the list entry after this one, shown at the next
                // adapter position. A header appears when the calendar day differs, and the Date
                // getters compare days in the device's time zone.
                ChatMessage prevMessage = messageList.get(position);
                Date date = new Date(message.time);
                Date prevDate = new Date(prevMessage.time);
                if (date.getDate() == prevDate.getDate() &&
                    date.getMonth() == prevDate.getMonth() &&
                    date.getYear() == prevDate.getYear()) {
                    newDate = false;
                } else {
                    newDate = true;
                }
            }
            switch (holderType) {
                case VIEW_TYPE_MESSAGE_SENT:
                    ((SentMessageHolder) holder).bind(message, newDate);
                    break;
                case VIEW_TYPE_MESSAGE_RECEIVED:
                    ((ReceivedMessageHolder) holder).bind(message, newDate);
                    break;
            }
        }
        else if (holderType == VIEW_FOOTER) {
            ((FooterHolder) holder).bind(ticketClosed);
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives no rows, not even the footer, and an empty list gives only the footer.
        if (messageList == null) return 0; else return messageList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_FOOTER;
        }
        // The sender field is returned unchanged, so values 1 and 2 select the sent and received
        // layouts.
        ChatMessage chatMessage = messageList.get(position-1);
        return chatMessage.sender;
    }

    private class SentMessageHolder extends RecyclerView.ViewHolder {
        TextView  messageText, timeText, dateText;
        LinearLayout dateTextLayout;
        ImageView stateView;

        SentMessageHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(R.id.message_text);
            timeText = (TextView) itemView.findViewById(R.id.message_time);
            dateText = (TextView) itemView.findViewById(R.id.message_date);
            dateTextLayout = (LinearLayout) itemView.findViewById(R.id.message_date_layout);
            stateView = (ImageView) itemView.findViewById(R.id.state);
        }

        void bind(ChatMessage message, boolean newDate) {
            messageText.setText(message.message);
            Date date = new Date(message.time);
            // Minutes are padded to two digits but hours are not, so 9 hours 5 minutes reads 9:05.
            // The date adds 1 to getMonth and 1900 to getYear, because Date counts months from 0
            // and years from 1900, which gives day.MM.yyyy with an unpadded day.
            String minutes = Integer.toString(date.getMinutes());
            if (minutes.length()==1) minutes = "0"+minutes;
            timeText.setText(date.getHours()+":"+minutes);
            if (newDate) {
                String month = Integer.toString(date.getMonth()+1);
                if (month.length()==1) month = "0"+month;
                dateText.setText(date.getDate()+"."+month+"."+(date.getYear()+1900));
                dateTextLayout.setVisibility(View.VISIBLE);
            } else {
                dateTextLayout.setVisibility(View.GONE);
            }
            // State 1 shows the green check, and any other value shows the gray one.
            if (message.state == 1) {
                stateView.setImageResource(R.drawable.icon_check_green);
            } else {
                stateView.setImageResource(R.drawable.icon_check_gray);
            }
        }
    }

    private class ReceivedMessageHolder extends RecyclerView.ViewHolder {
        TextView  messageText, timeText, dateText;
        LinearLayout dateTextLayout;
        TextView stateView;

        ReceivedMessageHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(R.id.message_text);
            timeText = (TextView) itemView.findViewById(R.id.message_time);
            dateText = (TextView) itemView.findViewById(R.id.message_date);
            dateTextLayout = (LinearLayout) itemView.findViewById(R.id.message_date_layout);
            stateView = (TextView) itemView.findViewById(R.id.state);
        }

        void bind(ChatMessage message, boolean newDate) {
            messageText.setText(message.message);
            Date date = new Date(message.time);
            String minutes = Integer.toString(date.getMinutes());
            if (minutes.length()==1) minutes = "0"+minutes;
            timeText.setText(date.getHours()+":"+minutes);
            if (newDate) {
                String month = Integer.toString(date.getMonth()+1);
                if (month.length()==1) month = "0"+month;
                dateText.setText(date.getDate()+"."+month+"."+(date.getYear()+1900));
                dateTextLayout.setVisibility(View.VISIBLE);
            } else {
                dateTextLayout.setVisibility(View.GONE);
            }
            // The state view is hidden for state 1 and shown for any other value.
            if (message.state == 1) {
                stateView.setVisibility(View.GONE);
            } else {
                stateView.setVisibility(View.VISIBLE);
            }
        }
    }

    private class FooterHolder extends RecyclerView.ViewHolder {
        Button closeButton;
        TextView closeLabel;

        FooterHolder(View itemView) {
            super(itemView);
            closeButton = (Button) itemView.findViewById(R.id.button);
            closeLabel = (TextView) itemView.findViewById(R.id.label);
            // The listener is set once per holder; binding only switches whether the button or the
            // label is visible.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCloseTicketActivity(view.getContext());
                }
            });
        }

        void bind(boolean ticketClosed) {
            if (ticketClosed) {
                closeLabel.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.GONE);
            } else {
                closeLabel.setVisibility(View.GONE);
                closeButton.setVisibility(View.VISIBLE);
            }
        }

        void showCloseTicketActivity(Context context) {
            // The dialog uses the context of the clicked view and holds the inflated layout; its
            // cancel and close buttons each dismiss it.
            View dialogView = View.inflate(context, R.layout.activity_support_close_ticket, null);
            final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

            Button cancel = (Button) dialogView.findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            Button close = (Button) dialogView.findViewById(R.id.close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });

            alertDialog.setView(dialogView);
            alertDialog.show();
        }
    }
}
