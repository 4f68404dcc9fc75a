package com.galbedex.wallet;

import app.chat.ui.WalletMessageProvider;

/**
 * The chat card of a red packet (message type 21).
 */
public class RedPacketMessageProvider extends WalletMessageProvider {
    public RedPacketMessageProvider() {
        super(21);
    }
}
