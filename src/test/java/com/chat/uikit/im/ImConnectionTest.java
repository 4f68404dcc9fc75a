/*
 * Checks the IM connection against a local ApiServer by counting diagnostic log lines tagged
 * GalbeDexConnection that end in " event=<name>". Each test signs in a fresh user and starts the
 * connection through ImConnectionInitializer or the login actions. It then advances time on the
 * main looper to check the reconnect after a rejected IM token and the retry rules after failed
 * token refreshes.
 */
package com.chat.uikit.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.await;

import android.os.Looper;

import com.chat.base.config.ConfigManager;
import com.xinbida.wukongim.WKIM;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.UUID;

import actions.ActionRunnable;
import endpoint.EndpointManager;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ImConnectionTest {
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        // Tests that want refreshes to fail set an HTTP status here; 0 is what the passing refresh
        // test runs with.
        server.im.refreshFailure = 0;
    }

    /** Signs in a new user; with imToken null, with an IM token the server issued. */
    private void signIn(String imToken) {
        String uid = UUID.randomUUID().toString();
        ConfigManager.getInstance().setToken(server.openSession(uid));
        ConfigManager.getInstance().setUid(uid);
        // With null, a session the server opened becomes the IM token, so the connection can
        // authenticate.
        ConfigManager.getInstance().setImToken(imToken != null ? imToken : server.openSession(uid));
    }

    /** What the login screen does on success: runs every login action. */
    private static void loginSucceeded() {
        // Every object under login_menus is cast to ActionRunnable and run, in the order returned.
        for (Object action : EndpointManager.getInstance().invokes("login_menus", null)) {
            ((ActionRunnable) action).run();
        }
    }

    private static long lines(String event) {
        return ShadowLog.getLogsForTag("GalbeDexConnection").stream()
                .filter(line -> line.msg.endsWith(" event=" + event)).count();
    }

    private static void passTime(Duration time) {
        // Advances the main looper's clock, running the tasks delayed within that time.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void startConnectsAStoredSessionAndLogsOnlyWithASink() throws Exception {
        signIn(null);
        new ImConnectionInitializer().create(RuntimeEnvironment.getApplication());
        await(() -> lines("connected") == 1);
        assertEquals(1, lines("connect_requested"));

        // With no sink a disconnect writes no transport_failed line; with a sink answering true it
        // writes one.
        ImConnectionDiagnosticLog.setSink(null);
        WKIM.getInstance().getConnectionManager().disconnect(false);
        assertEquals(0, lines("transport_failed"));
        ImConnectionDiagnosticLog.setSink(() -> true);
        WKIM.getInstance().getConnectionManager().disconnect(false);
        assertEquals(1, lines("transport_failed"));
    }

    @Test
    public void rejectedImTokenIsRefreshedAndTheConnectionComesBack() throws Exception {
        // A token the server never issued, so the first connect is rejected and a refresh must
        // follow.
        signIn("never-issued");
        loginSucceeded();
        await(() -> lines("connected") == 1);
        assertEquals(1, lines("authentication_rejected"));
        assertEquals(1, lines("token_refresh_succeeded"));
        // The refreshed token replaced the rejected one in ConfigManager.
        assertNotEquals("never-issued", ConfigManager.getInstance().getImToken());
    }

    @Test
    public void unauthorizedRefreshStopsWithoutRetry() throws Exception {
        server.im.refreshFailure = 401;
        signIn("never-issued");
        loginSucceeded();
        await(() -> lines("token_refresh_failed") == 1);
        // Five minutes pass with still one attempt, so a 401 is not retried.
        passTime(Duration.ofMinutes(5));
        assertEquals(1, lines("token_refresh_attempted"));
        assertEquals(0, lines("connected"));
    }

    @Test
    public void thirdFailureGivesUpAfterTheControllersBackoff() throws Exception {
        server.im.refreshFailure = 429;
        signIn("never-issued");
        loginSucceeded();
        await(() -> lines("token_refresh_failed") == 1);
        // 429 waits 60 s before the next try.
        passTime(Duration.ofSeconds(59));
        // After 59 seconds only the first attempt was made; the second follows at 60.
        assertEquals(1, lines("token_refresh_attempted"));
        passTime(Duration.ofSeconds(1));
        await(() -> lines("token_refresh_failed") == 2);
        passTime(Duration.ofSeconds(60));
        await(() -> lines("token_refresh_failed") == 3);
        // Three failures then five quiet minutes: no fourth attempt and no connection.
        passTime(Duration.ofMinutes(5));
        assertEquals(3, lines("token_refresh_attempted"));
        assertEquals(0, lines("connected"));
    }
}
