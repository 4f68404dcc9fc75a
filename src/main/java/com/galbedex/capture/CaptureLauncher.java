package com.galbedex.capture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import capture.CaptureResult;

/**
 * Process-wide singleton holding one pending callback. Calling start again replaces any earlier
 * callback.
 */
public final class CaptureLauncher {

    public interface CaptureCallback {
        void onResult(CaptureResult result);

        void onCancelled();
    }

    private static CaptureLauncher instance;

    private CaptureCallback callback;

    private CaptureLauncher() {
    }

    public static synchronized CaptureLauncher getInstance() {
        if (instance == null) {
            instance = new CaptureLauncher();
        }
        return instance;
    }

    public void start(Activity activity, CaptureCallback captureCallback) {
        callback = captureCallback;
        Intent intent = new Intent(activity, EnterpriseCaptureActivity.class);
        activity.startActivity(intent);
    }

    public void release(Context context) {
    }

    /**
     * The callback is cleared before it is invoked, so each start delivers at most one result or
     * cancel.
     */
    void notifyResult(CaptureResult result) {
        CaptureCallback current = callback;
        callback = null;
        if (current != null) {
            current.onResult(result);
        }
    }

    void notifyCancelled() {
        CaptureCallback current = callback;
        callback = null;
        if (current != null) {
            current.onCancelled();
        }
    }
}
