package com.galbedex.wallet;

import app.chat.ui.WalletMessageProvider;

/**
 * The chat card of a transfer (message type 22).
 */
public class TransferMessageProvider extends WalletMessageProvider {
    public TransferMessageProvider() {
        super(22);
    }
}
