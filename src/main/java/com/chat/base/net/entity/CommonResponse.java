package com.chat.base.net.entity;

/**
 * A plain answer: the business status and its message.
 */
public class CommonResponse {
    public int status;
    public String msg;
}
