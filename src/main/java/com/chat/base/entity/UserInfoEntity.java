package com.chat.base.entity;

/**
 * The signed-in user as the server returns it; field names match the server's keys.
 */
public class UserInfoEntity {
    public String uid;
    public String name;
    public String token;
    public String im_token;
    public String phone;
}
