package d5;

import com.galbedex.app.R;

/**
 * Public constant aliases for the text colours of sent (i) and received (p) rows.
 */
public abstract class UiColors {
    public static final int i = R.color.chat_send_text;
    public static final int p = R.color.chat_received_text;
}
