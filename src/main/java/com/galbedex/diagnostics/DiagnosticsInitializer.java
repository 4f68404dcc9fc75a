/*
 * Initialises the diagnostics manager with the privacy policy version and url from resources, the
 * package name and, from Android P, the process name. It then tracks started activities so the
 * manager's foreground flag is true while at least one is started, and finally starts monitoring.
 */
package com.galbedex.diagnostics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.galbedex.app.R;

import java.util.Collections;
import java.util.List;

import app.module.ComponentInitializer;

/**
 * Starts crash diagnostics with the privacy policy from the settings, and keeps its foreground flag
 * in step with the app's started activities.
 */
public class DiagnosticsInitializer implements ComponentInitializer {
    @Override
    public List<Class<? extends ComponentInitializer>> dependencies() {
        return Collections.emptyList();
    }

    @Override
    public Object create(Context context) {
        Application application = (Application) context.getApplicationContext();
        DiagnosticsManager manager = DiagnosticsManager.getInstance();
        manager.init(application,
                application.getString(R.string.privacy_policy_version),
                application.getString(R.string.privacy_policy_url),
                application.getPackageName(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : null);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Starts minus stops of the app's activities. Two starts then two stops report true,
            // true, true, false: the flag drops only when the last started activity stops.
            private int started;

            @Override
            public void onActivityStarted(Activity activity) {
                manager.setForeground(++started > 0);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                manager.setForeground(--started > 0);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // Monitoring starts after the lifecycle callbacks are registered, so the foreground flag
        // is kept from then on.
        manager.startMonitoring();
        return manager;
    }
}
