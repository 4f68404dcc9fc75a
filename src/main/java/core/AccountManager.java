package core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the application context and a main-looper handler, set once by the Application at start.
 */
public class AccountManager {
    public static Handler handler;

    private static final AccountManager INSTANCE = new AccountManager();

    private Context context;

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
    }

    public Context getContext() {
        return context;
    }
}
