package com.chat.uikit.im;

import android.content.Context;

import com.chat.base.config.ConfigManager;
import com.galbedex.app.R;

import java.util.Collections;
import java.util.List;

import actions.ActionRunnable;
import app.module.ComponentInitializer;
import endpoint.EndpointManager;

/**
 * Sets the IM diagnostic log's sink from the settings, has the login screen connect the IM after
 * signing in, and connects at once when a session is stored. Returns the connection manager.
 */
public final class ImConnectionInitializer implements ComponentInitializer {
    @Override
    public List<Class<? extends ComponentInitializer>> dependencies() {
        return Collections.emptyList();
    }

    @Override
    public Object create(Context context) {
        ImConnectionDiagnosticLog.setSink(() -> context.getResources().getBoolean(R.bool.im_connection_log));
        ImConnectionManager manager = ImConnectionManager.getInstance();
        EndpointManager.getInstance().registerInCategory("im_connect", "login_menus", 0,
                activity -> new ActionRunnable(manager::connectNewSession));
        if (!ConfigManager.getInstance().getToken().isEmpty()) {
            manager.connect();
        }
        return manager;
    }
}
