package d5;

import com.galbedex.app.R;

/**
 * Public constant aliases for the text colours of sent and received rows.
 */
public abstract class UiColors {
    public static final int chat_send_text = R.color.chat_send_text;
    public static final int chat_received_text = R.color.chat_received_text;
}
