package com.galbedex.rtc;

import android.app.Application;
import android.content.Context;

import com.chat.base.config.ConfigManager;
import com.galbedex.app.R;

import java.util.Collections;
import java.util.List;

import actions.ActionRunnable;
import app.module.ComponentInitializer;
import chat.ChatFunctionEntry;
import chat.ChatViewRequest;
import endpoint.EndpointManager;

/**
 * Starts the call logic: the install identity, the diagnostic trace, the session snapshot (now
 * when a session is stored, after each login, dropped when the session ends), the call driver and
 * the voice and video call entries of a one-to-one chat's function panel.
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
        call("rtc_voice_call", 30, R.drawable.rtc_voice_call, "语音通话", false);
        call("rtc_video_call", 31, R.drawable.rtc_video_call, "视频通话", true);
        if (!ConfigManager.getInstance().getToken().isEmpty()) {
            RtcSessionSnapshot.refresh();
        }
        return manager;
    }

    /** A chat function panel entry that calls the peer of a one-to-one chat. */
    private static void call(String name, int sort, int icon, String title, boolean video) {
        EndpointManager.getInstance().registerInCategory(name, ChatFunctionEntry.CATEGORY, sort, param -> {
            ChatViewRequest chat = (ChatViewRequest) param;
            return chat.channelType != 1 ? null : new ChatFunctionEntry(icon, title,
                    new ActionRunnable(() -> RtcCallActivity.placeCall(chat.activity, chat.channelId, video)));
        });
    }
}
