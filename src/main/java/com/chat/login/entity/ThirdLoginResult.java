package com.chat.login.entity;

import com.chat.base.entity.UserInfoEntity;

/**
 * The state of an auth code: status 1 once approved, with the signed-in user.
 */
public class ThirdLoginResult {
    public int status;
    public UserInfoEntity result;

    public int getStatus() {
        return status;
    }

    public UserInfoEntity getResult() {
        return result;
    }
}
