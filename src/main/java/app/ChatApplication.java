/*
 * Sets up the application-wide context, the display density and a handler that reopens the home
 * screen as a fresh task, then starts each listed start-up component. Starting is a depth-first
 * walk. start() makes a component, first starts every class its dependencies() names, then calls
 * create(). A set of visited classes, shared by the whole walk, makes each class start at most
 * once, however many components name it. The list order only decides which independent component
 * goes first.
 */
package app;

import android.app.Application;
import android.content.Intent;

import com.chat.push.PushInitializer;
import com.chat.uikit.im.ImConnectionInitializer;
import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.chat.uikit.chat.ChatInitializer;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.galbedex.capture.CaptureInitializer;
import com.galbedex.diagnostics.DiagnosticsInitializer;
import com.galbedex.rtc.RtcInitializer;
import com.galbedex.wallet.WalletInitializer;

import app.module.ComponentInitializer;
import app.net.route.RouteInitializer;
import app.util.ViewUtils;
import core.AccountManager;
import endpoint.EndpointManager;

/**
 * The application: sets up the shared context and display values, has "main_show_home_view" open
 * the home screen as a new task, then runs each start-up component once, after the components it
 * depends on.
 */
public class ChatApplication extends Application implements Configuration.Provider {
    /** The start-up components, in no particular order: dependencies() orders them. */
    static final List<Class<? extends ComponentInitializer>> COMPONENTS = Arrays.asList(
            RouteInitializer.class, DiagnosticsInitializer.class, ImConnectionInitializer.class,
            PushInitializer.class, RtcInitializer.class, ChatInitializer.class, CaptureInitializer.class,
            WalletInitializer.class);

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any component starts, because ConfigManager and DeviceConfig reach their
        // context through AccountManager.getContext().
        AccountManager.getInstance().init(this);
        ViewUtils.initDisplay(getResources().getDisplayMetrics().density);
        EndpointManager.getInstance().register("main_show_home_view", index -> {
            // The application context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed
            // to start an activity from it. CLEAR_TASK drops whatever screens were already on that
            // task.
            startActivity(new Intent(this, HomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            // The handler has nothing to hand back to its caller.
            return null;
        });
        // Shared by every start() call of this loop, so a class named both in the list and as a
        // dependency starts once.
        Set<Class<? extends ComponentInitializer>> started = new HashSet<>();
        for (Class<? extends ComponentInitializer> component : COMPONENTS) {
            start(component, started);
        }
    }

    /** WorkManager starts on first use with these settings (the manifest names no initializer). */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    private void start(Class<? extends ComponentInitializer> type, Set<Class<? extends ComponentInitializer>> started) {
        // The class is marked before its dependencies run, so a dependency cycle stops here
        // instead of recursing without end.
        if (!started.add(type)) {
            return;
        }
        try {
            // Needs an accessible no-argument constructor. dependencies() is read from this
            // instance, so the constructor runs before any dependency is created.
            ComponentInitializer component = type.getDeclaredConstructor().newInstance();
            for (Class<? extends ComponentInitializer> dependency : component.dependencies()) {
                start(dependency, started);
            }
            // Runs only after each dependency has been started or was already marked.
            component.create(this);
        } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            // A reflective failure aborts application start. An unchecked exception thrown inside
            // create() is not caught here and passes through unwrapped.
            throw new IllegalStateException("Cannot start " + type.getName(), e);
        }
    }
}
