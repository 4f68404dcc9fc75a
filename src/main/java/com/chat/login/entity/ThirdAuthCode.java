package com.chat.login.entity;

/**
 * A code that another, signed-in device approves to sign this one in.
 */
public class ThirdAuthCode {
    public String authcode;

    public String getAuthcode() {
        return authcode;
    }
}
