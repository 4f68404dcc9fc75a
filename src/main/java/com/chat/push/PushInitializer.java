package com.chat.push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.module.ComponentInitializer;
import vendor.push.PushServices;

/**
 * Picks the push provider from the phone's ROM and the push settings, and registers with it.
 * Returns the provider, NONE when there is none.
 */
public final class PushInitializer implements ComponentInitializer {
    @Override
    public List<Class<? extends ComponentInitializer>> dependencies() {
        return Collections.emptyList();
    }

    @Override
    public Object create(Context context) {
        PushProviderSelector.Provider provider = PushProviderSelector.selectProvider(isPlayServicesReady(context),
                PushConfig.isFirebaseEnabled(context), PushConfig.isVendorEnabled(context), romOf(Build.MANUFACTURER));
        if (provider != PushProviderSelector.Provider.NONE) {
            PushServices.register(context, provider.name());
        }
        return provider;
    }

    /** The ROM that the phone's maker ships. */
    static PushProviderSelector.Rom romOf(String manufacturer) {
        switch (String.valueOf(manufacturer).toLowerCase(Locale.ROOT)) {
            case "huawei":
            case "honor":
                return PushProviderSelector.Rom.EMUI;
            case "xiaomi":
                return PushProviderSelector.Rom.MIUI;
            case "oppo":
                return PushProviderSelector.Rom.OPPO;
            case "vivo":
                return PushProviderSelector.Rom.VIVO;
            default:
                return PushProviderSelector.Rom.OTHER;
        }
    }

    /** Whether Google Play services is installed and enabled. */
    private static boolean isPlayServicesReady(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
