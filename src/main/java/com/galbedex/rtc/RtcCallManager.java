/*
 * Holds at most one call in its fields and drives it from the call screen's taps, IM messages
 * parsed as RtcEvent signals, and the app returning to the foreground. Each call starts in begin,
 * which bumps attempt and makes a fresh terminal gate, and is forgotten in endLocally, which bumps
 * attempt again. API replies keep the call id or attempt they began with and are dropped once
 * those no longer match. A call counts as answered only after join finds its fetched session
 * authorised. The attached Screen is redrawn by setState and closed by endLocally.
 */
package com.galbedex.rtc;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKMsg;

import java.util.List;

import app.util.ToastHelper;

import com.galbedex.rtc.RtcTerminalActionPolicy.Action;
import com.galbedex.rtc.RtcTerminalActionPolicy.CallState;
import com.galbedex.rtc.RtcTerminalActionPolicy.CloseSource;
import com.galbedex.rtc.RtcTerminalActionPolicy.Role;
import com.galbedex.rtc.RtcDiagnosticTrace.Event;
import com.galbedex.rtc.RtcTerminationTrace.Source;

/**
 * Drives one call at a time: places it, takes the IM signalling (RtcEvent, de-duplicated by
 * RtcSignalLedger), launches an incoming call once (RtcIncomingLaunchGate) with a notification,
 * ends an unanswered ring at its deadline (RtcRingDeadlineGate), accepts, rejects and hangs up as
 * RtcTerminalActionPolicy decides, joins only an authorised session, and recovers the active call
 * when the app comes to the foreground. The call screen shows what it holds.
 */
final class RtcCallManager implements Application.ActivityLifecycleCallbacks {
    /** What shows the call: show() after each change, close() once it is over. */
    interface Screen {
        void show();

        void close();
    }

    static final String CHANNEL_ID = "rtc_incoming";
    static final int NOTIFICATION_ID = 1301;
    /**
     * One ring lasts 60 000 ms; the same value is given to the launch gate and the ring deadline
     * gate.
     */
    static final long RING_TIMEOUT_MS = 60_000L;

    private static RtcCallManager instance;

    private final Context context;
    /**
     * Ring deadlines are posted to the main looper, so they run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RtcCallApi api = RtcCallApi.getInstance();
    private final RtcSignalLedger ledger = new RtcSignalLedger();
    private final RtcIncomingLaunchGate launchGate = new RtcIncomingLaunchGate(10_000L, RING_TIMEOUT_MS);
    private final RtcRingDeadlineGate ringGate = new RtcRingDeadlineGate(RING_TIMEOUT_MS, 32);
    /**
     * Started minus stopped activities; recovery runs only when it goes from 0 to 1.
     */
    private int startedActivities;
    private Screen screen;

    /** The call shown; peerUid is null when there is none, callId until the server created it. */
    Role role;
    String peerUid;
    String callId;
    boolean video;
    /** True once this device holds an authorised session for the call. */
    boolean answered;
    String state = "";
    /**
     * A new gate per call from begin; close asks it whether the policy's action may still be sent
     * to the server.
     */
    private RtcTerminalActionGate terminalGate;
    /** Bumped by each call begun or closed, so a late answer knows its call is gone. */
    private long attempt;

    private RtcCallManager(Context context) {
        this.context = context;
    }

    /**
     * Must run before getInstance is used, which returns null until then. From here the manager
     * sees every activity's lifecycle and every new IM message.
     */
    static RtcCallManager start(Application application) {
        instance = new RtcCallManager(application);
        application.registerActivityLifecycleCallbacks(instance);
        WKIM.getInstance().getMsgManager().addOnNewMsgListener("rtc_calls", instance::onMessages);
        return instance;
    }

    static RtcCallManager getInstance() {
        return instance;
    }

    boolean isIdle() {
        // begin sets peerUid and endLocally clears it, so a call is held exactly between those two
        // calls.
        return peerUid == null;
    }

    String callType() {
        return video ? "video" : "voice";
    }

    void attach(Screen screen) {
        this.screen = screen;
        screen.show();
    }

    /** The screen went away: a call it still shows ends as its close source says. */
    void detach(Screen gone) {
        // Only the screen currently attached ends the call; a screen already released by
        // endLocally or replaced by a later attach does nothing here.
        if (screen == gone) {
            screen = null;
            close(CloseSource.ACTIVITY_FINISHING, Source.ACTIVITY_FINISHING);
        }
    }

    void placeCall(String peer, boolean isVideo) {
        // mine is this call's attempt; any end bumps attempt, so the reply can tell whether the
        // call it created is still the one held.
        long mine = begin(Role.CALLER, peer, isVideo, null);
        setState("正在呼叫…");
        RtcSessionSnapshot snapshot = RtcSessionSnapshot.current();
        api.createCall(peer, isVideo, snapshot, new Reply() {
            @Override
            public void onSuccess(Object object) {
                RtcCallSession created = (RtcCallSession) object;
                if (mine != attempt) {
                    // Closed while the server created it: the caller cancels it there.
                    RtcTerminationTrace.logWithoutCode(Source.LATE_START_COMPENSATION);
                    // The policy decides whether a caller's ringing call whose creation came back
                    // late is ended globally; only then is endCall sent, with the snapshot taken
                    // when the call was placed.
                    if (RtcTerminalActionPolicy.resolveAction(Role.CALLER, CallState.RINGING, false,
                            CloseSource.LATE_START_SUCCESS, true, false) == Action.END_GLOBAL) {
                        api.endCall(created.callId, snapshot, new Reply());
                    }
                    return;
                }
                callId = created.callId;
                // The ring deadline starts only now, because it is keyed by the server's callId.
                scheduleRingDeadline();
                setState("等待对方接听");
            }

            @Override
            public void onError(String message) {
                // An error for a call already ended or replaced is ignored, so it neither shows a
                // toast nor ends a newer call.
                if (mine == attempt) {
                    ToastHelper.getInstance().show(message);
                    endLocally(Source.CALL_STATE_CHANGED);
                }
            }
        });
    }

    void accept() {
        // The id and snapshot are taken now; resolveAccept drops the reply if callId has changed
        // since.
        String id = callId;
        RtcSessionSnapshot snapshot = RtcSessionSnapshot.current();
        setState("正在接听…");
        api.acceptCall(id, snapshot, new Reply() {
            @Override
            public void onSuccess(Object object) {
                resolveAccept(id, (RtcCallInfo) object, snapshot, false);
            }

            @Override
            public void onError(String message) {
                // A failed request still goes through resolution with a null fact rather than
                // ending the call directly.
                resolveAccept(id, null, snapshot, false);
            }
        });
    }

    /** Decides from the server's fact whether this device won the accept; asks for it when unsure. */
    private void resolveAccept(String id, RtcCallInfo fact, RtcSessionSnapshot snapshot, boolean asked) {
        if (!id.equals(callId)) {
            return;
        }
        // A winner joins; answered elsewhere or terminal ends here. Any other outcome asks the
        // server once with getCall, and if the second pass, with asked true, is still unsure, the
        // call ends as an accept race. So one accept leads to at most two resolutions.
        switch (RtcAcceptResolution.resolve(fact, id, snapshot.uid, snapshot.clientInstanceId)) {
            case MATCHED_WINNER:
                join();
                return;
            case ANSWERED_ELSEWHERE:
                endLocally(Source.ANSWERED_ELSEWHERE);
                return;
            case TERMINAL:
                endLocally(Source.CALL_STATE_CHANGED);
                return;
            default:
                if (asked) {
                    endLocally(Source.ACCEPT_RACE_COMPENSATION);
                    return;
                }
                api.getCall(id, snapshot, new Reply() {
                    @Override
                    public void onSuccess(Object object) {
                        resolveAccept(id, (RtcCallInfo) object, snapshot, true);
                    }

                    @Override
                    public void onError(String message) {
                        resolveAccept(id, null, snapshot, true);
                    }
                });
        }
    }

    /** Fetches the call's session and shows the call only when the session is authorised for it. */
    private void join() {
        // The id and snapshot are taken now; a reply for a call no longer held is dropped.
        String id = callId;
        RtcSessionSnapshot snapshot = RtcSessionSnapshot.current();
        api.fetchCallToken(id, snapshot, new Reply() {
            @Override
            public void onSuccess(Object object) {
                if (!id.equals(callId)) {
                    return;
                }
                RtcCallSession.AuthorizationContextCheck check =
                        ((RtcCallSession) object).checkAuthorization(id, snapshot.uid, callType());
                if (check != RtcCallSession.AuthorizationContextCheck.MATCH) {
                    close(CloseSource.MEDIA_FAILURE, mismatchSource(check));
                    return;
                }
                // answered is set only after the session matches call id, uid and call type; close
                // then treats the call as accepted and the ring deadline no longer ends it.
                answered = true;
                ringGate.cancel(id);
                setState("通话中");
            }

            @Override
            public void onError(String message) {
                if (id.equals(callId)) {
                    close(CloseSource.MEDIA_FAILURE, Source.TOKEN_REQUEST_FAILED);
                }
            }
        });
    }

    private static Source mismatchSource(RtcCallSession.AuthorizationContextCheck check) {
        switch (check) {
            case CALL_ID:
                return Source.SESSION_CALL_ID_MISMATCH;
            case USER_ID_MISSING:
                return Source.SESSION_USER_MISSING;
            case USER_ID:
                return Source.SESSION_USER_MISMATCH;
            case CALL_TYPE:
                return Source.SESSION_CALL_TYPE_MISMATCH;
            case STATUS:
                return Source.SESSION_STATUS_MISMATCH;
            default:
                return Source.SESSION_PROVIDER_MISMATCH;
        }
    }

    /** Ends the call as the policy says for that close: reject or end it on the server at most once. */
    void close(CloseSource source, Source trace) {
        // With no call held there is nothing to end, so a second close, such as detach after a
        // hang-up, does nothing.
        if (isIdle()) {
            return;
        }
        RtcSessionSnapshot snapshot = RtcSessionSnapshot.current();
        // No callId means the server has not created the call yet, for example a caller before
        // createCall answers; otherwise answered chooses ACCEPTED over RINGING.
        CallState callState = callId == null ? CallState.NO_SERVER_CALL
                : answered ? CallState.ACCEPTED : CallState.RINGING;
        // The fifth argument tells the policy whether the session snapshot is complete and
        // current; answered is passed both as the accepted flag and as the last argument.
        Action action = RtcTerminalActionPolicy.resolveAction(role, callState, answered, source,
                snapshot.isComplete() && snapshot.isCurrent(), answered);
        // A server request goes out only when the gate lets the action through: rejectCall for
        // REJECT_GLOBAL, endCall for any other.
        if (terminalGate.transition(action)) {
            if (action == Action.REJECT_GLOBAL) {
                api.rejectCall(callId, snapshot, new Reply());
            } else {
                api.endCall(callId, snapshot, new Reply());
            }
        }
        // Whatever was sent to the server, the call is forgotten here.
        endLocally(trace);
    }

    /** Forgets the call here: logs why, stops its ring and notification, closes the screen. */
    private void endLocally(Source trace) {
        RtcTerminationTrace.logWithoutCode(trace);
        if (callId != null) {
            ringGate.cancel(callId);
        }
        // Cancelled for every call, including outgoing ones that never posted a notification;
        // cancelling one that is not shown has no effect.
        context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
        RtcDiagnosticTrace.logEvent(Event.NOTIFICATION_CANCELLED);
        peerUid = null;
        callId = null;
        // Bumping attempt makes a pending placeCall reply see its call as gone.
        attempt++;
        Screen shown = screen;
        // Cleared before close, so the screen's onDestroy and detach find no match and do not
        // close again.
        screen = null;
        if (shown != null) {
            shown.close();
        }
    }

    private long begin(Role role, String peer, boolean isVideo, String id) {
        this.role = role;
        peerUid = peer;
        video = isVideo;
        callId = id;
        answered = false;
        terminalGate = new RtcTerminalActionGate();
        // The new attempt is returned so placeCall can match its reply against it.
        return ++attempt;
    }

    private void setState(String text) {
        state = text;
        if (screen != null) {
            screen.show();
        }
    }

    private void onMessages(List<WKMsg> messages) {
        for (WKMsg msg : messages) {
            onSignal(RtcEvent.parse(msg.content));
        }
    }

    private void onSignal(RtcEvent event) {
        RtcSessionSnapshot snapshot = RtcSessionSnapshot.current();
        // Drops unparsed messages, signals while the session is incomplete or not targeted at this
        // uid, and signals the ledger does not accept.
        if (event == null || !snapshot.isComplete() || !event.isTargetedTo(snapshot.uid)
                || !ledger.acceptSignal(event)) {
            return;
        }
        if ("invite".equals(event.action)) {
            RtcDiagnosticTrace.logEvent(Event.INVITE_RECEIVED);
            // An invite whose call info names another callee is ignored; one without call info
            // rings.
            if (event.callInfo == null || snapshot.uid.equals(event.callInfo.calleeUid)) {
                ring(event.callId, event.resolvePeerUid(snapshot.uid), "video".equals(event.callType), snapshot);
            }
            return;
        }
        // Every other action concerns only the call held; signals for another call id, or while
        // callId is null, are dropped.
        if (!event.callId.equals(callId)) {
            return;
        }
        // Tested first, so another device of the same user accepting ends the call here before the
        // caller branch is reached.
        if (event.isAcceptedByOtherDevice(snapshot.uid, snapshot.clientInstanceId)) {
            endLocally(Source.ANSWERED_ELSEWHERE);
        } else if ("accepted".equals(event.action) && role == Role.CALLER && !answered) {
            join();
        } else if ("rejected".equals(event.action)) {
            endLocally(Source.REMOTE_REJECTED);
        } else if ("ended".equals(event.action)) {
            endLocally(Source.REMOTE_ENDED);
        } else if ("expired".equals(event.action)) {
            endLocally(Source.REMOTE_EXPIRED);
        }
    }

    /** An incoming call: launched once, with its notification and its ring deadline. */
    private void ring(String id, String peer, boolean isVideo, RtcSessionSnapshot snapshot) {
        long now = SystemClock.elapsedRealtime();
        // Rings only with no call held and when the launch gate returns a nonzero value for this
        // id at this time.
        if (!isIdle() || launchGate.tryAcquireIfReady(id, now, snapshot) == 0L) {
            return;
        }
        // The invite carries the call id, so the ring deadline can be scheduled at once.
        begin(Role.CALLEE, peer, isVideo, id);
        state = "来电";
        scheduleRingDeadline();
        // NEW_TASK is needed because context is the Application, not an Activity.
        Intent intent = new Intent(context, RtcCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notifyIncoming(intent);
        RtcDiagnosticTrace.logEvent(Event.INCOMING_ACTIVITY_REQUESTED);
        context.startActivity(intent);
        // The launch is marked with the same time the gate was asked with.
        launchGate.markLaunched(id, now);
    }

    private void notifyIncoming(Intent intent) {
        RtcDiagnosticTrace.logEvent(Event.INCOMING_NOTIFICATION_REQUESTED);
        // From API 33 posting needs POST_NOTIFICATIONS; without it only the notification is
        // skipped and the activity launch still goes ahead.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            RtcDiagnosticTrace.logEvent(Event.NOTIFICATION_PERMISSION_MISSING);
            return;
        }
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "来电", NotificationManager.IMPORTANCE_HIGH));
        // FLAG_IMMUTABLE is required for PendingIntents from API 31; UPDATE_CURRENT keeps one
        // pending intent for request code 0 and refreshes its extras.
        PendingIntent open = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Title and text read the fields begin has just set for this call.
        notifications.notify(NOTIFICATION_ID, NotificationBuilderFactory.createBuilder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(video ? "视频来电" : "语音来电")
                .setContentText(peerUid)
                .setCategory(android.app.Notification.CATEGORY_CALL)
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .build());
        RtcDiagnosticTrace.logEvent(Event.NOTIFICATION_POSTED);
    }

    /** An unanswered call ends here at its deadline (the first ask starts it). */
    private void scheduleRingDeadline() {
        // The id is taken now; when the timer fires, it ends only the same call, and only if still
        // unanswered.
        String id = callId;
        RtcDiagnosticTrace.logEvent(Event.RING_TIMER_SCHEDULED);
        handler.postDelayed(() -> {
            if (id.equals(callId) && !answered) {
                RtcDiagnosticTrace.logEvent(Event.RING_TIMER_FINISHED);
                close(CloseSource.RING_TIMEOUT, Source.RING_TIMEOUT);
            }
        }, ringGate.remainingMs(id, SystemClock.elapsedRealtime()));
    }

    /** Back in the foreground with no call shown: shows the server's active call, if any. */
    private void recover() {
        RtcDiagnosticTrace.logEvent(Event.APP_FOREGROUND);
        RtcSessionSnapshot snapshot = RtcSessionSnapshot.current();
        // Skipped while a call is held or the session is incomplete, so recovery never replaces a
        // call in progress.
        if (!isIdle() || !snapshot.isComplete()) {
            RtcDiagnosticTrace.logEvent(Event.ACTIVE_RECOVERY_SKIPPED);
            return;
        }
        RtcDiagnosticTrace.logEvent(Event.ACTIVE_RECOVERY_REQUESTED);
        api.fetchActiveCall(snapshot, new Reply() {
            @Override
            public void onSuccess(Object object) {
                RtcCallInfo call = (RtcCallInfo) object;
                if (call == null) {
                    RtcDiagnosticTrace.logEvent(Event.ACTIVE_RECOVERY_EMPTY);
                } else if (call.isRinging() && snapshot.uid.equals(call.calleeUid)) {
                    RtcDiagnosticTrace.logEvent(Event.ACTIVE_RECOVERY_RINGING);
                    ring(call.callId, call.getPeerUid(snapshot.uid), call.isVideo(), snapshot);
                } else if (call.isAccepted() && isIdle() && call.matchesLocalFingerprint(snapshot.uid, snapshot.clientInstanceId)) {
                    RtcDiagnosticTrace.logEvent(Event.ACTIVE_RECOVERY_ACCEPTED);
                    // The role follows from whether this uid is the call's caller.
                    begin(snapshot.uid.equals(call.callerUid) ? Role.CALLER : Role.CALLEE,
                            call.getPeerUid(snapshot.uid), call.isVideo(), call.callId);
                    state = "正在恢复通话…";
                    context.startActivity(new Intent(context, RtcCallActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    // The recovered call counts as answered only once join finds its session
                    // authorised; until then the screen shows the recovering state.
                    join();
                } else {
                    RtcDiagnosticTrace.logEvent(Event.ACTIVE_RECOVERY_SKIPPED);
                }
            }

            @Override
            public void onError(String message) {
                RtcDiagnosticTrace.logEvent(Event.ACTIVE_RECOVERY_FAILED);
            }
        });
    }

    /** The session ends (log-out or a 401): a call in progress closes as a log-out. */
    void onSessionEnded() {
        // The call ends first, then the ledger and both gates are cleared, so the next session's
        // signals and launches start from nothing.
        close(CloseSource.LOGOUT, Source.LOGOUT);
        ledger.clearAll();
        launchGate.reset();
        ringGate.clearAll();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment: recover runs only on the step from 0 to 1 started activities.
        if (startedActivities++ == 0) {
            recover();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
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

    /** An answer nobody waits for, and the base of the others. */
    private static class Reply implements RtcCallApi.RtcCallback {
        @Override
        public void onSuccess(Object object) {
        }

        @Override
        public void onError(String message) {
        }
    }
}
