package com.chat.base.msgitem;

/**
 * Whether a chat row's message was sent by the signed-in user or received.
 */
public enum WKChatIteMsgFromType {
    SEND, RECEIVED
}
