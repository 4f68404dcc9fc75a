/*
 * Picks a single push provider from three flags and the phone's ROM: Firebase when Play services
 * are ready and Firebase is enabled, otherwise the vendor service matching the ROM, else NONE.
 */
package com.chat.push;

abstract class PushProviderSelector {

    enum Rom {
        EMUI,
        MIUI,
        OPPO,
        VIVO,
        OTHER
    }

    enum Provider {
        FIREBASE,
        HMS,
        MI,
        OPPO,
        VIVO,
        NONE
    }

    /**
     * FIREBASE and NONE are the only providers reported as non-vendor.
     */
    static boolean isVendorProvider(Provider provider) {
        return provider == Provider.HMS || provider == Provider.MI || provider == Provider.OPPO
                || provider == Provider.VIVO;
    }

    static Provider selectProvider(boolean playServicesReady,
                                   boolean firebaseEnabled,
                                   boolean vendorEnabled,
                                   Rom rom) {
        if (playServicesReady && firebaseEnabled) {
            return Provider.FIREBASE;
        }
        // A null ROM is caught here, before the switch would throw on it.
        if (!vendorEnabled || rom == null) {
            return Provider.NONE;
        }
        switch (rom) {
            case EMUI:
                return Provider.HMS;
            case MIUI:
                return Provider.MI;
            case OPPO:
                return Provider.OPPO;
            case VIVO:
                return Provider.VIVO;
            default:
                return Provider.NONE;
        }
    }
}
