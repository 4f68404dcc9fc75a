/*
 * Drives the route system end to end against ApiServer's route hosts. Each test builds its own
 * RouteHealthTracker through reflection, starts it with the RouteConfig that RouteInitializer
 * creates, and waits on its executor before reading the private snapshot for status and reason.
 * The cases cover manifest verification, reuse of the cached manifest, refusal of a rollback,
 * client binding through ApiClientFactory, GET retry and fallback, and reselection after a network
 * change. setUp and tearDown reset the route hosts, so faults set by one test do not carry into
 * the next.
 */
package com.chat.base.net.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.chat.base.config.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import app.net.route.NetworkCallbackRegistrar;
import app.net.route.RouteConfig;
import app.net.route.RouteInitializer;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import server.ApiServer;
import server.RouteEndpoints;

/**
 * The route system as the start wires it, on fresh trackers: the process-wide one starts once per
 * JVM, with whatever server was up then.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteManifestSystemTest {
    /**
     * Probe's three calls show which route answered. The GET and POST of appconfig are compared to
     * see which one is retried on another route.
     */
    interface Probe {
        @GET("checkin/overview")
        Call<ResponseBody> overview();

        @GET("common/appconfig")
        Call<ResponseBody> appConfig();

        @POST("common/appconfig")
        Call<ResponseBody> postAppConfig();
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private RouteConfig config;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        // Each test starts from the route hosts' default manifest with no outages.
        server.routeHosts.reset();
        // The config is built the way the start builds it, so the trackers below verify with the
        // same keys.
        config = (RouteConfig) new RouteInitializer().create(context);
    }

    @After
    public void tearDown() {
        server.routeHosts.reset();
    }

    /** A new tracker started with the settings' config, once its start-up work is done. */
    private RouteHealthTracker started() throws Exception {
        // Reflection gets past the non-public constructor, so each test has a tracker of its own
        // instead of shared process state.
        Constructor<RouteHealthTracker> constructor = RouteHealthTracker.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        RouteHealthTracker tracker = constructor.newInstance();
        tracker.initialize(context, config);
        ((ExecutorService) field(tracker, "executor")).submit(() -> { }).get();
        return tracker;
    }

    private static RouteStatusSnapshot status(RouteHealthTracker tracker) throws Exception {
        return (RouteStatusSnapshot) field(tracker, "snapshot");
    }

    /**
     * executor and snapshot are private to the tracker, so they are read by reflection.
     */
    private static Object field(RouteHealthTracker tracker, String name) throws Exception {
        Field field = RouteHealthTracker.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(tracker);
    }

    @Test
    public void startReachesAFreshVerifiedManifestAndSelectsTheLowestPriorityRoute() throws Exception {
        assertTrue(config.isValid());
        RouteHealthTracker tracker = started();
        assertEquals(RouteStatusSnapshot.Status.USING_FRESH_MANIFEST, status(tracker).status);
        RouteSnapshot handle = tracker.getRouteHandle();
        // The default manifest has version 1 and two routes; api-a is preferred as the route with
        // the lowest priority value.
        assertEquals(1, handle.version);
        assertEquals("api-a", handle.preferredRoute.id);
        assertEquals(2, handle.routes.size());
    }

    @Test
    public void badSignatureExpiredAndTooNewManifestsAreRefusedWithTheirReason() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        // Each fault breaks one check. The first signs with a freshly generated EC key the config
        // does not know. The second sets the issue time ten days back. The third raises the
        // minimum app version to 2, above the 1 passed to the validator below.
        Runnable[] faults = {
                () -> server.routeHosts.signer = generator.generateKeyPair().getPrivate(),
                () -> server.routeHosts.issuedAt = Instant.now().minus(Duration.ofDays(10)),
                () -> server.routeHosts.minAppVersion = 2,
        };
        // Reasons are index-aligned with faults.
        String[] reasons = {
                "route manifest signature verification failed",
                "route manifest is not currently valid",
                "route manifest requires a newer app version",
        };
        for (int i = 0; i < faults.length; i++) {
            server.routeHosts.reset();
            faults[i].run();
            RouteHealthTracker tracker = started();
            assertEquals(RouteStatusSnapshot.Status.UNAVAILABLE, status(tracker).status);
            // For all three faults the tracker reports only the coarse reason
            // SIGNATURE_OR_POLICY_REJECTED and gives no route handle.
            assertEquals("SIGNATURE_OR_POLICY_REJECTED", status(tracker).reason);
            assertNull(tracker.getRouteHandle());
            // To see the specific error, the manifest is fetched and parsed directly, then checked
            // with app version 1 and the current time.
            RouteFetcher.FetchResult fetched = new RouteFetcher().fetch("https://routes-b.galbedex.test");
            RouteManifest manifest = RouteManifestParser.parse(fetched.routesJson).manifest;
            assertEquals(reasons[i], RouteManifestValidator.verifyManifest(manifest,
                    config.getPublicKey(manifest.keyId), 1, System.currentTimeMillis()).error);
        }
    }

    @Test
    public void nextStartUsesTheCachedManifestAndRefusesAnOlderOneAsRollback() throws Exception {
        server.routeHosts.version = 3;
        // A cached manifest that has expired is renewed by a fresh one of the same version.
        server.routeHosts.lifetime = Duration.ofSeconds(62);
        // The first start caches a version-3 manifest with a 62-second lifetime.
        started();
        Thread.sleep(2500);
        server.routeHosts.lifetime = Duration.ofDays(7);
        // After the wait, the next start fetches a 7-day manifest of the same version, and the
        // handle still reads version 3.
        assertEquals(3, started().getRouteHandle().version);
        // Every bootstrap host now answers 503, so the next start cannot fetch a manifest. It
        // falls back to the cached one and records HTTP_503 as the reason.
        for (String host : RouteEndpoints.BOOTSTRAP_HOSTS) {
            server.routeHosts.outages.put(host, 503);
        }
        RouteHealthTracker offline = started();
        assertEquals(RouteStatusSnapshot.Status.USING_VERIFIED_CACHE, status(offline).status);
        assertEquals("HTTP_503", status(offline).reason);
        assertEquals(3, offline.getRouteHandle().version);
        long now = System.currentTimeMillis();
        // The cached manifest is the renewed 7-day one, so it is not expired; a time one second in
        // the past counts as expired.
        assertFalse(RouteManifestValidator.isExpired(offline.getCachedRouteManifest().expiresAt, now));
        assertTrue(RouteManifestValidator.isExpired(Instant.ofEpochMilli(now - 1000).toString(), now));

        server.routeHosts.outages.clear();
        // The hosts are back but serve version 2, lower than the cached 3. The tracker refuses it
        // as a rollback and keeps version 3.
        server.routeHosts.version = 2;
        RouteHealthTracker rolledBack = started();
        assertEquals("VERSION_ROLLBACK_REJECTED", status(rolledBack).reason);
        assertEquals(3, rolledBack.getRouteHandle().version);
    }

    @Test
    public void routedClientsBindTheSelectedRouteOrAnAlternate() throws Exception {
        // The app's token is set to a session opened on the server for a new random user.
        ConfigManager.getInstance().setToken(server.openSession(UUID.randomUUID().toString()));
        server.routeHosts.outages.put("routes-a.galbedex.test", 503);
        server.routeHosts.outages.put("routes-b.galbedex.test", 503);
        // With both route hosts down, the tracker starts without a manifest and the factory
        // returns null instead of a binding.
        assertNull(new ApiClientFactory(started()).createApiService(Probe.class));
        server.routeHosts.outages.clear();

        ApiClientFactory factory = new ApiClientFactory(started());
        ApiClientFactory.ServiceBinding<Probe> binding = factory.createApiService(Probe.class);
        assertEquals("api-a", binding.route.id);
        assertEquals(200, binding.service.overview().execute().code());
        assertTrue(factory.isFailoverActive());
        // Given the current route's URL, createServiceFor binds another route from the same
        // selection, api-b, which also serves overview.
        ApiClientFactory.ServiceBinding<Probe> alternate =
                factory.createServiceFor(Probe.class, binding.selection, binding.route.url);
        assertEquals("api-b", alternate.route.id);
        assertEquals(200, alternate.service.overview().execute().code());

        // Setting the base URL makes later bindings use the route with that URL.
        factory.setApiBaseUrl("https://api-b.galbedex.test");
        assertEquals("api-b", factory.createApiService(Probe.class).route.id);
    }

    @Test
    public void whitelistedGetIsRetriedOnceOnTheOtherRouteAndPostIsNot() throws Exception {
        RouteHealthTracker tracker = started();
        ApiClientFactory.ServiceBinding<Probe> binding = new ApiClientFactory(tracker).createApiService(Probe.class);
        // api-a fails only after the binding is made, so the failure is met while the call is
        // running.
        server.routeHosts.outages.put("api-a.galbedex.test", 503);
        // api-b has no such endpoint: its 404 shows that it, not api-a, answered.
        assertEquals(404, binding.service.appConfig().execute().code());
        // The failure also moves the tracker's preferred route to api-b.
        assertEquals("api-b", tracker.getRouteHandle().preferredRoute.id);
        // The POST is not retried, so api-a's 503 comes back as it is.
        assertEquals(503, binding.service.postAppConfig().execute().code());
    }

    @Test
    public void fallbackIsOneAttemptOnTheDefaultPortOfItsScheme() throws Exception {
        RouteHealthTracker tracker = started();
        // The selection is built by hand from three routes, and the second uses plain http.
        RouteEntry primary = new RouteEntry("api-a", "https://api-a.galbedex.test", 1, "/");
        RouteSnapshot selection = new RouteSnapshot(tracker.getRouteHandle().version, Arrays.asList(primary,
                new RouteEntry("api-b", "http://api-b.galbedex.test", 2, "/"),
                new RouteEntry("api-c", "https://api-c.galbedex.test", 3, "/")), primary);
        List<String> sent = new ArrayList<>();
        // The inner interceptor records each URL it is sent. It answers 503 the first time and
        // throws a timeout on every later attempt.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new RouteFallbackInterceptor(tracker, selection, primary))
                .addInterceptor(chain -> {
                    sent.add(chain.request().url().toString());
                    if (sent.size() > 1) {
                        throw new SocketTimeoutException("timeout");
                    }
                    return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                            .code(503).message("Service Unavailable").body(ResponseBody.create("", null)).build();
                })
                .build();
        Request request = new Request.Builder().url("https://api-a.galbedex.test/v1/common/appconfig").build();
        // The fallback's timeout reaches the caller. Exactly two requests were sent: the original,
        // then the same path on api-b's http origin with no port given. api-c is never tried.
        assertThrows(SocketTimeoutException.class, () -> client.newCall(request).execute());
        assertEquals(Arrays.asList("https://api-a.galbedex.test/v1/common/appconfig",
                "http://api-b.galbedex.test/v1/common/appconfig"), sent);
    }

    @Test
    public void networkChangeReselectsTheStoredPreference() throws Exception {
        // The start registers one default-network callback per process; this test's start is made
        // the first one.
        Field registered = NetworkCallbackRegistrar.class.getDeclaredField("registered");
        registered.setAccessible(true);
        // Resetting the static flag lets this create register again, so exactly one callback
        // exists afterwards.
        registered.set(null, false);
        new RouteInitializer().create(context);
        assertEquals(1, shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkCallbacks().size());

        RouteHealthTracker tracker = started();
        tracker.clearRouteFailure("api-b");
        // Marking api-b as failed leaves api-a preferred until the reevaluation brings back the
        // stored preference, api-b.
        tracker.onRouteFailed("api-b");
        assertEquals("api-a", tracker.getRouteHandle().preferredRoute.id);
        tracker.scheduleReevaluation();
        // Reevaluation runs asynchronously. The loop polls the snapshot's reason every 50 ms for
        // up to 5 seconds before asserting.
        long end = System.currentTimeMillis() + 5000;
        while (!"NETWORK_REEVALUATED".equals(status(tracker).reason) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("NETWORK_REEVALUATED", status(tracker).reason);
        assertEquals("api-b", tracker.getRouteHandle().preferredRoute.id);
    }
}
