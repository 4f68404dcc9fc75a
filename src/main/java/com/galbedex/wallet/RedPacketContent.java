package com.galbedex.wallet;

/**
 * The chat message of a red packet (message type 21).
 */
public class RedPacketContent extends WalletMessageContent {
    public RedPacketContent() {
        type = 21;
    }
}
