package app.net.route;

import android.content.Context;

import com.chat.base.net.route.RouteHealthTracker;
import com.galbedex.app.R;

import java.util.Collections;
import java.util.List;

import app.module.ComponentInitializer;

/**
 * Starts the route manifest system with the bootstrap origins and public keys of the settings,
 * and re-evaluates the route on network changes. Returns the config it used.
 */
public final class RouteInitializer implements ComponentInitializer {
    @Override
    public List<Class<? extends ComponentInitializer>> dependencies() {
        return Collections.emptyList();
    }

    @Override
    public Object create(Context context) {
        RouteConfig config = RouteConfig.parse(context.getString(R.string.route_bootstrap_urls),
                context.getString(R.string.route_public_keys));
        RouteHealthTracker.getInstance().initialize(context, config);
        NetworkCallbackRegistrar.registerNetworkCallback(context);
        return config;
    }
}
