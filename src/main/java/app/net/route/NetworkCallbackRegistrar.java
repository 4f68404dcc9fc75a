/*
 * Registers a default-network callback that asks RouteHealthTracker to schedule a reevaluation
 * whenever the default network becomes available or is lost. A volatile flag and a class-level
 * lock give double-checked registration, so concurrent callers add only one callback.
 */
package app.net.route;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.chat.base.net.route.RouteHealthTracker;

public abstract class NetworkCallbackRegistrar {

    private static volatile boolean registered = false;

    public static void registerNetworkCallback(Context context) {
        // This unlocked check skips the service lookup and lock once registration has succeeded.
        if (registered) return;
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        synchronized (NetworkCallbackRegistrar.class) {
            if (registered) return;
            try {
                cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        RouteHealthTracker.getInstance().scheduleReevaluation();
                    }

                    @Override
                    public void onLost(Network network) {
                        RouteHealthTracker.getInstance().scheduleReevaluation();
                    }
                });
                // The flag is set only after registration returns, so after a SecurityException it
                // stays false and a later call tries again.
                registered = true;
            } catch (SecurityException ignored) {
            }
        }
    }
}
