package com.chat.push;

import android.content.Context;

import com.galbedex.app.R;

/**
 * The push settings, from the settings resources: whether Firebase and the phone makers' push may
 * be used. Being abstract, it cannot be instantiated directly.
 */
public abstract class PushConfig {
    public static boolean isFirebaseEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.push_firebase_enabled);
    }

    public static boolean isVendorEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.push_vendor_enabled);
    }
}
