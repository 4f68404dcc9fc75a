package com.chat.base.msgitem;

/**
 * A bubble's place in a run of messages from one sender: alone, first, in between or last.
 */
public enum WKMsgBgType {
    single, top, middle, bottom
}
