/*
 * Drives the call screen under Robolectric against an in-process test server. Each test signs in a
 * fresh user with audio and notification permissions granted. It then either places a call from
 * the app or has the server ring this user, and checks the state text, whether the screen
 * finishes, and the server call record's status and action history. Incoming calls are expected to
 * reach the app through the IM and start RtcCallActivity, which openStarted builds from that
 * captured intent. The last tests cover the session snapshot's lifecycle and diagnostic endpoints
 * called by name through EndpointManager.
 */
package com.galbedex.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.await;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.chat.uikit.chat.ChatActivity;
import com.chat.uikit.chat.ChatActivityTest;
import com.galbedex.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import app.network.BaseObserver;
import endpoint.EndpointManager;
import server.ApiServer;
import server.RtcEndpoints;
import testing.Session;

@RunWith(RobolectricTestRunner.class)
public class RtcCallTest {
    /**
     * Device instance given to the server for the remote side, both when it places a call and when
     * the peer accepts one.
     */
    private static final String PEER_DEVICE = "peer-device-instance-0001";

    private ApiServer server;
    private Application app;
    /**
     * The signed-in user; calls are placed from or to this uid.
     */
    private String uid;

    /** Signs in as the login screen does, with the call permissions granted. */
    @Before
    public void signIn() throws Exception {
        // Started before signing in, because Session.signIn is handed this server.
        server = ApiServer.start();
        app = RuntimeEnvironment.getApplication();
        uid = Session.signIn(server, UUID.randomUUID().toString());
        // The incoming-call test counts one posted notification, so posting must be permitted
        // before any call arrives.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Consumes the next queued start on the application, asserts it targets the call screen and
     * builds that screen from the same intent so its extras drive setup. With nothing queued,
     * started is null and the getComponent call throws.
     */
    private RtcCallActivity openStarted() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RtcCallActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(RtcCallActivity.class, started).setup().get();
    }

    /** Another user calls this one; the invite arrives through the IM and opens the call screen. */
    private RtcEndpoints.Call ringing() throws InterruptedException {
        // peekNextStartedActivity only looks, leaving the start queued for openStarted to consume
        // afterwards.
        RtcEndpoints.Call call = server.rtc.place(UUID.randomUUID().toString(), uid, false, PEER_DEVICE);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return call;
    }

    private static String state(Activity screen) {
        // The call screen's single state label, compared against its Chinese state strings by
        // every call test.
        return ((TextView) screen.findViewById(R.id.rtc_state)).getText().toString();
    }

    @Test
    public void aOneToOneChatPanelPlacesVoiceAndVideoCallsToThePeer() {
        String peer = UUID.randomUUID().toString();
        // A group panel (channel type 2) must not offer the voice-call entry, while a one-to-one
        // panel (type 1) offers voice and video.
        assertNull(ChatActivityTest.panelEntry(ChatActivityTest.openPanel(peer, (byte) 2), "语音通话"));
        ChatActivity chat = ChatActivityTest.openPanel(peer, (byte) 1);
        for (boolean video : new boolean[]{false, true}) {
            ChatActivityTest.panelEntry(chat, video ? "视频通话" : "语音通话").performClick();
            Intent started = shadowOf(chat).getNextStartedActivity();
            assertEquals(RtcCallActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(peer, started.getStringExtra("peer_uid"));
            // The default is the opposite of the expected flag, so a missing extra fails the check
            // instead of passing by chance.
            assertEquals(video, started.getBooleanExtra("video", !video));
        }
    }

    @Test
    public void placedCallIsCreatedAuthorisedAndEndedOnTheServer() throws Exception {
        String peer = UUID.randomUUID().toString();
        // Launched from a throwaway activity; the start it queues on the application is then read
        // by openStarted.
        RtcCallActivity.placeCall(Robolectric.buildActivity(Activity.class).setup().get(), peer, false);
        RtcCallActivity screen = openStarted();
        await(() -> state(screen).equals("等待对方接听"));
        // The id comes from the manager singleton, which holds the call the screen just created.
        RtcEndpoints.Call call = server.rtc.call(RtcCallManager.getInstance().callId);
        assertEquals(uid, call.caller);
        assertEquals("ringing", call.status);

        // The peer accepts from PEER_DEVICE; null is the expected reply, after which the caller's
        // screen should switch to the in-call text.
        assertNull(server.rtc.accept(call, peer, PEER_DEVICE));
        await(() -> state(screen).equals("通话中"));

        screen.findViewById(R.id.rtc_hang_up).performClick();
        await(() -> "ended".equals(call.status));
        assertEquals(uid, call.endedBy);
        // The server must see exactly this order: accept, then a token request, then the end.
        assertEquals(Arrays.asList("accept", "token", "end"), call.history);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void incomingCallLaunchesOnceAndAcceptingMakesThisDeviceTheWinner() throws Exception {
        RtcEndpoints.Call call = ringing();
        RtcCallActivity screen = openStarted();
        // A second queued start here would mean the invite launched the screen twice.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals("来电", state(screen));

        screen.findViewById(R.id.rtc_accept).performClick();
        await(() -> state(screen).equals("通话中"));
        // The fingerprint is derived from the call id, this user and this device's client id, and
        // marks this device as the one that answered.
        assertEquals(ClientIdentity.fingerprint(call.id, uid, ClientIdentity.requireId()), call.calleeFingerprint);
        // This device's own acceptance comes back through the IM and keeps the call.
        Thread.sleep(300);
        // The real sleep lets the IM echo arrive on its thread; idling the main looper then runs
        // what it posted, and the screen must still be open.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void callAcceptedOnAnotherDeviceClosesTheScreen() throws Exception {
        RtcEndpoints.Call call = ringing();
        RtcCallActivity screen = openStarted();
        // Same user, different device instance: the answer happened elsewhere, so this ringing
        // screen should close.
        assertNull(server.rtc.accept(call, uid, "other-device-instance-01"));
        await(screen::isFinishing);
        assertEquals("termination source=answered_elsewhere", ShadowLog.getLogsForTag("EnterpriseRtcTerm").get(0).msg);
        // Closing for that reason must also remove the incoming-call notification.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void callerCancellingClosesTheRingingScreen() throws Exception {
        RtcEndpoints.Call call = ringing();
        RtcCallActivity screen = openStarted();
        assertEquals("来电", state(screen));
        // The caller ending a call that is still ringing should close the callee's screen.
        server.rtc.end(call, call.caller);
        await(screen::isFinishing);
        assertEquals("ended", call.status);
    }

    @Test
    public void unansweredRingEndsAtTheDeadlineHereOnly() throws Exception {
        RtcEndpoints.Call call = ringing();
        RtcCallActivity screen = openStarted();
        // The looper clock is moved to one second short of RING_TIMEOUT_MS, then past it; the
        // screen must close only on the second step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RtcCallManager.RING_TIMEOUT_MS - 1000));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(screen.isFinishing());
        // The timeout acts locally only: the server history stays empty and the call keeps its
        // ringing status.
        assertTrue(call.history.isEmpty());
        assertEquals("ringing", call.status);
    }

    @Test
    public void rejectingSendsRejectNotEnd() throws Exception {
        RtcEndpoints.Call call = ringing();
        RtcCallActivity screen = openStarted();
        screen.findViewById(R.id.rtc_reject).performClick();
        await(() -> "rejected".equals(call.status));
        // A short real wait plus idle gives any extra end request time to reach the server before
        // the history is checked.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("reject"), call.history);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void ringingCallIsRecoveredWhenTheAppComesToTheForeground() throws Exception {
        // The call is placed before any activity exists; creating a plain activity below brings
        // the app to the foreground, which should make the manager pick the call up.
        server.rtc.place(UUID.randomUUID().toString(), uid, true, PEER_DEVICE);
        Robolectric.buildActivity(Activity.class).setup();
        await(() -> !RtcCallManager.getInstance().isIdle());
        assertEquals("来电", state(openStarted()));
    }

    @Test
    public void logOutInvalidatesTheSessionSnapshot() {
        RtcSessionSnapshot signedIn = RtcSessionSnapshot.current();
        assertTrue(signedIn.isComplete());
        // Ending the session must mark a snapshot taken earlier as no longer current.
        BaseObserver.endSession();
        assertFalse(signedIn.isCurrent());
    }

    @Test
    public void aSessionInvalidatedTwiceIsNotRestoredByARefresh() {
        assertTrue(RtcSessionSnapshot.current().isComplete());
        // Two invalidations followed by one refresh must still leave the current snapshot
        // incomplete.
        RtcSessionSnapshot.invalidate();
        RtcSessionSnapshot.invalidate();
        RtcSessionSnapshot.refresh();
        assertFalse(RtcSessionSnapshot.current().isComplete());
    }

    @Test
    public void diagnosticTraceEndpointsAnswerThroughTheRegistry() {
        EndpointManager registry = EndpointManager.getInstance();
        assertEquals(true, registry.invoke("enterprise_rtc_diagnostics_available", null));
        // Recording returns true for push_firebase_available and false for local_hangup; the
        // snapshot is text whose header is followed by event lines, and clearing removes them.
        assertEquals(true, registry.invoke("enterprise_rtc_diagnostics_record", "push_firebase_available"));
        assertEquals(false, registry.invoke("enterprise_rtc_diagnostics_record", "local_hangup"));
        String snapshot = (String) registry.invoke("enterprise_rtc_diagnostics_snapshot", null);
        assertTrue(snapshot.startsWith("enterprise_rtc_diagnostics_v1\nlocal_only=true"));
        assertTrue(snapshot.contains(" event=push_firebase_available\n"));
        assertEquals(true, registry.invoke("enterprise_rtc_diagnostics_clear", null));
        assertFalse(((String) registry.invoke("enterprise_rtc_diagnostics_snapshot", null)).contains("event="));
    }
}
