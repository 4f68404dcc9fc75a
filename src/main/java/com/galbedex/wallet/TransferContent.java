package com.galbedex.wallet;

/**
 * The chat message of a transfer (message type 22).
 */
public class TransferContent extends WalletMessageContent {
    public TransferContent() {
        type = 22;
    }
}
