/*
 * Holds one chat message: its text, its time as epoch milliseconds, a sender code and a state; the
 * three-argument constructor sets state to 0.
 */
package taxi.step.client.activities;

import java.util.Date;

public class ChatMessage{
    public String message = "";
    public long time = 0;
    public int sender = 0;

    // message state, 0 by default
    public int state = 0;

    public ChatMessage(String message, Date  time, int sender, int state)
    {
        this.message = message;
        // The Date is stored as its millisecond value, so time must not be null.
        this.time = time.getTime();
        this.sender = sender;
        this.state = state;
    }
    public ChatMessage(String message, Date  time, int sender)
    {
        this(message, time, sender, 0);
    }
}
