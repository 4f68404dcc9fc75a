package d5;

import com.galbedex.app.R;

/**
 * Public constant aliases for the chat rows' backgrounds: the sent (F) and received (B) text
 * bubbles, and the invalid (a), red packet (b) and transfer (c) wallet cards.
 */
public abstract class FontSupport {
    public static final int F = R.drawable.chat_bubble_send;
    public static final int B = R.drawable.chat_bubble_received;
    public static final int a = R.drawable.wallet_card_invalid;
    public static final int b = R.drawable.wallet_card_red_packet;
    public static final int c = R.drawable.wallet_card_transfer;
}
