package d5;

import com.galbedex.app.R;

/**
 * Public constant aliases for the chat rows' backgrounds: the sent and received text bubbles, and
 * the invalid, red packet and transfer wallet cards.
 */
public abstract class FontSupport {
    public static final int chat_bubble_send = R.drawable.chat_bubble_send;
    public static final int chat_bubble_received = R.drawable.chat_bubble_received;
    public static final int wallet_card_invalid = R.drawable.wallet_card_invalid;
    public static final int wallet_card_red_packet = R.drawable.wallet_card_red_packet;
    public static final int wallet_card_transfer = R.drawable.wallet_card_transfer;
}
