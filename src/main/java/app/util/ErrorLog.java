package app.util;

import android.util.Log;

/**
 * Logs errors and diagnostic lines to the platform log.
 */
public abstract class ErrorLog {
    private static final String TAG = "ErrorLog";

    public static void log(String msg) {
        Log.e(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
