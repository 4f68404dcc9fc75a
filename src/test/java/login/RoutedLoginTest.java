/*
 * Checks that a password login which fails on the selected route is retried once on the other
 * route. The test restarts route setup against its own ApiServer, waits until ApiClientFactory
 * builds a LoginApi on api-a, and registers an account. It then makes api-a answer 503 and
 * requires loginByAccount to succeed anyway. Route outages are cleared after each test.
 */
package login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static testing.MainLooper.await;

import android.content.Context;
import android.os.Looper;

import com.chat.base.config.ConfigManager;
import com.chat.base.net.route.ApiClientFactory;
import com.chat.base.net.route.RouteHealthTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import app.net.route.RouteInitializer;
import server.ApiServer;

/** The password login through the selected route, retried once on the other route. */
@RunWith(RobolectricTestRunner.class)
public class RoutedLoginTest {
    private ApiServer server;

    @After
    public void reset() {
        if (server != null) {
            server.routeHosts.reset();
        }
    }

    @Test
    public void routeFailureOfTheLoginIsRetriedOnTheOtherRoute() throws Exception {
        server = ApiServer.start();
        // The shared tracker started with the Application, maybe before this server: start it again.
        Field started = RouteHealthTracker.class.getDeclaredField("initStarted");
        started.setAccessible(true);
        ((AtomicBoolean) started.get(RouteHealthTracker.getInstance())).set(false);
        Context context = RuntimeEnvironment.getApplication();
        new RouteInitializer().create(context);
        // createApiService returns null until route setup has finished.
        await(() -> ApiClientFactory.getInstance().createApiService(LoginApi.class) != null);
        assertEquals("https://api-a.galbedex.test",
                ApiClientFactory.getInstance().createApiService(LoginApi.class).route.url);

        String account = UUID.randomUUID().toString().substring(0, 11);
        List<Object> results = new ArrayList<>();
        LoginModel.getInstance().register(account, "Routed", "secret1", "", (code, msg, user) -> results.add(code));
        await(() -> results.size() == 1);
        // From here on, every request to api-a gets a 503.
        server.routeHosts.outages.put("api-a.galbedex.test", 503);
        LoginModel.getInstance().loginByAccount(account, "secret1", "", "",
                (code, msg, user, errorJson) -> results.add(code + " " + msg));
        await(() -> results.size() == 2);
        // Code 200 with an empty message means the retry on the other route succeeded.
        assertEquals("200 ", results.get(1));
        assertNotNull(ConfigManager.getInstance().getToken());
    }
}
