/*
 * Calls CheckinModel against the local API server and checks where and how its answers arrive. A
 * shared callback records each answer along with whether it ran on the main thread, and
 * awaitAnswer pumps the main looper until one appears. One test uses a valid session and expects a
 * parsed overview. The other uses an unknown token and expects the unauthorized answer to clear
 * the whole session and send the app back to its home screen.
 */
package com.galbedex.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.chat.base.config.ConfigManager;
import com.xinbida.wukongim.WKIM;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.HomeActivity;
import endpoint.EndpointManager;
import login.LoginActivity;
import server.ApiServer;

/** Requests through WKBaseModel (by way of CheckinModel) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BaseRequestTest {
    /**
     * Started before each test; its sessions supply the tokens.
     */
    private ApiServer server;
    private final List<Object> answers = new ArrayList<>();
    private final List<Boolean> onMainThread = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
    }

    /**
     * Both branches log the thread before the answer, so the two lists stay aligned by index.
     */
    private final CheckinModel.CheckinCallback callback = new CheckinModel.CheckinCallback() {
        @Override
        public void onResult(Object object) {
            onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            answers.add(object);
        }

        @Override
        public void onError(String message) {
            onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            answers.add(message);
        }
    };

    /**
     * Idles the main looper every 10 ms for at most 10 seconds, since answers are posted there. It
     * then requires exactly one answer, delivered on the main thread.
     */
    private Object awaitAnswer() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (answers.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, answers.size());
        assertTrue(onMainThread.get(0));
        return answers.get(0);
    }

    @Test
    public void signedInRequestAnswersOnMainThread() throws Exception {
        ConfigManager.getInstance().setToken(server.openSession("u1"));
        CheckinModel.getInstance().loadOverview(callback);
        CheckinOverview overview = (CheckinOverview) awaitAnswer();
        // A seven-day cycle comes back with one entry per day.
        assertEquals(7, overview.cycle_days);
        assertEquals(7, overview.days.size());
    }

    @Test
    public void unauthorizedRequestTearsTheSessionDown() throws Exception {
        // A token the server never issued, so the request is answered as unauthorized.
        ConfigManager.getInstance().setToken("stale-token");
        ConfigManager.getInstance().setUid("u1");
        List<String> events = new ArrayList<>();
        EndpointManager.getInstance().register("user_session_invalidated", p -> events.add("invalidated"));
        WKIM.getInstance().getConnectionManager().addOnConnectionStatusListener("test",
                (status, reason) -> events.add("im " + status + " " + reason));
        // A file in the cache directory, which the session teardown must delete.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.jpg");
        assertTrue(cached.createNewFile());

        CheckinModel.getInstance().loadOverview(callback);

        // The error callback receives the login-expired message.
        assertEquals("登录已失效，请重新登录", awaitAnswer());
        // The invalidation event fires before the IM connection reports status 0 with reason
        // Logout.
        assertEquals(List.of("invalidated", "im 0 Logout"), events);
        assertEquals("", ConfigManager.getInstance().getToken());
        assertEquals("", ConfigManager.getInstance().getUid());
        assertFalse(cached.exists());
        // Back to the home screen as a new task, which without a session opens the login screen.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Intent login = shadowOf(Robolectric.buildActivity(HomeActivity.class, home).setup().get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }
}
