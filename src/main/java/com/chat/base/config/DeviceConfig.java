/*
 * Gives a per-install id: a random UUID without its dashes, made on the first call and kept in the
 * "device" preferences.
 */
package com.chat.base.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import core.AccountManager;

/**
 * A random id for this install, made once and kept.
 */
public abstract class DeviceConfig {
    /**
     * synchronized so that two first calls cannot each make and store a different id.
     */
    public static synchronized String getDeviceId() {
        SharedPreferences prefs = AccountManager.getInstance().getContext()
                .getSharedPreferences("device", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
