package com.galbedex.rtc;

import android.app.Application;
import android.content.Context;

import com.chat.base.config.ConfigManager;

import java.util.Collections;
import java.util.List;

import actions.ActionRunnable;
import app.module.ComponentInitializer;
import endpoint.EndpointManager;

/**
 * Starts the call logic: the install identity, the diagnostic trace, the session snapshot (now
 * when a session is stored, after each login, dropped when the session ends) and the call driver.
 * Returns the driver.
 */
public final class RtcInitializer implements ComponentInitializer {
    @Override
    public List<Class<? extends ComponentInitializer>> dependencies() {
        return Collections.emptyList();
    }

    @Override
    public Object create(Context context) {
        ClientIdentity.initialize(context);
        RtcDiagnosticTrace.install(context);
        RtcCallManager manager = RtcCallManager.start((Application) context.getApplicationContext());
        EndpointManager.getInstance().registerInCategory("rtc_session", "login_menus", 0,
                activity -> new ActionRunnable(RtcSessionSnapshot::refresh));
        EndpointManager.getInstance().register("user_session_invalidated", payload -> {
            manager.onSessionEnded();
            RtcSessionSnapshot.invalidate();
            return null;
        });
        if (!ConfigManager.getInstance().getToken().isEmpty()) {
            RtcSessionSnapshot.refresh();
        }
        return manager;
    }
}
