// Stand-in for the outside push services (Firebase Cloud Messaging and the phone makers' push
// SDKs), which are not to be had here: it records which service the app registered with, nothing more.
package vendor.push;

import android.content.Context;

public final class PushServices {
    private static volatile String registered;

    /** Registers the app with the named service (a PushProviderSelector.Provider name). */
    public static void register(Context context, String service) {
        registered = service;
    }

    /** The service last registered with, or null. */
    public static String registered() {
        return registered;
    }
}
