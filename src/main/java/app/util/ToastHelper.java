package app.util;

import android.widget.Toast;

import core.AccountManager;

/**
 * Shows short toasts with the application context, from any thread.
 */
public class ToastHelper {
    private static final ToastHelper INSTANCE = new ToastHelper();

    public static ToastHelper getInstance() {
        return INSTANCE;
    }

    public void show(String msg) {
        ViewUtils.post(() ->
                Toast.makeText(AccountManager.getInstance().getContext(), msg, Toast.LENGTH_SHORT).show());
    }
}
