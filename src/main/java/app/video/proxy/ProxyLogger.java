/*
 * Static logging helpers for the video proxy that write to Android's Log only while DEBUG is set,
 * using a fixed default tag or a given tag. Null or empty messages are dropped, except that
 * exception still prints its stack trace.
 */
package app.video.proxy;

import android.text.TextUtils;
import android.util.Log;

public abstract class ProxyLogger {
    /**
     * Non-final and package-private, so code in this package can switch logging off. It starts on.
     */
    static boolean DEBUG = true;

    public static void error(final String message) {
        if (DEBUG && !TextUtils.isEmpty(message)) {
            Log.e("HttpProxyCacheDebuger", message);
        }
    }

    /**
     * The stack trace is printed even when the message is empty, so e must not be null while DEBUG
     * is set.
     */
    public static void exception(final String message, final Exception e) {
        if (DEBUG) {
            if (!TextUtils.isEmpty(message)) {
                Log.e("HttpProxyCacheDebuger", message);
            }
            e.printStackTrace();
        }
    }

    public static void errorWithTag(final String tag, final String message) {
        if (DEBUG && !TextUtils.isEmpty(message)) {
            Log.e(tag, message);
        }
    }

    public static void info(final String message) {
        infoWithTag("HttpProxyCacheDebuger", message);
    }

    public static void infoWithTag(final String tag, final String message) {
        if (DEBUG && message != null && !TextUtils.isEmpty(message)) {
            Log.i(tag, message);
        }
    }

    public static void warn(final String message) {
        warnWithTag("HttpProxyCacheDebuger", message);
    }

    public static void warnWithTag(final String tag, final String message) {
        if (DEBUG && message != null && !TextUtils.isEmpty(message)) {
            Log.w(tag, message);
        }
    }
}
