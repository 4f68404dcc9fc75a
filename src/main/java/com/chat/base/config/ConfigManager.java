/*
 * Keeps the session in the private "session" SharedPreferences of the AccountManager context:
 * token, IM token, uid, user name, and user info as a fastjson string. Each setter uses apply(),
 * which updates the in-memory values at once and writes to disk later, so a getter right after
 * sees the new value. Getters default to "", so callers test isEmpty rather than null.
 */
package com.chat.base.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.chat.base.entity.UserInfoEntity;

import core.AccountManager;

/**
 * The signed-in session, kept in SharedPreferences.
 */
public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * Looked up on every call, so AccountManager must hold a context before any method here runs.
     */
    private SharedPreferences prefs() {
        return AccountManager.getInstance().getContext().getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public void setUserInfo(UserInfoEntity userInfo) {
        prefs().edit().putString("user_info", JSON.toJSONString(userInfo)).apply();
    }

    public void setToken(String token) {
        prefs().edit().putString("token", token).apply();
    }

    public String getToken() {
        return prefs().getString("token", "");
    }

    public void setImToken(String imToken) {
        prefs().edit().putString("im_token", imToken).apply();
    }

    public String getImToken() {
        return prefs().getString("im_token", "");
    }

    public void setUid(String uid) {
        prefs().edit().putString("uid", uid).apply();
    }

    public String getUid() {
        return prefs().getString("uid", "");
    }

    public void setUserName(String name) {
        prefs().edit().putString("user_name", name).apply();
    }

    /**
     * Removes every key in this file, not only the token, so each getter falls back to "".
     */
    public void clear() {
        prefs().edit().clear().apply();
    }
}
