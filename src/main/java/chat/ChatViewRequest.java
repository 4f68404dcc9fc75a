package chat;

import android.app.Activity;

/**
 * Opens a chat: the channel, the order seq of the message to show (0 for the latest), and whether
 * the chat starts in a new task. Also names the chat that a function panel entry acts in.
 */
public class ChatViewRequest {
    public final Activity activity;
    public final String channelId;
    public final byte channelType;
    public final long orderSeq;
    public final boolean isNewTask;

    public ChatViewRequest(Activity activity, String channelId, byte channelType, long orderSeq, boolean isNewTask) {
        this.activity = activity;
        this.channelId = channelId;
        this.channelType = channelType;
        this.orderSeq = orderSeq;
        this.isNewTask = isNewTask;
    }
}
