// Stand-in for the app's API server (a test-class-path stand-in): https on 127.0.0.1:443 with the
// certificate that build.sh makes for the galbedex.test names, in-memory state, the session
// token check and the app's error body {"status", "msg"}. Each area adds its endpoints.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class ApiServer extends Dispatcher {
    /** Handles one request; uid is the session's user, or null on a public route. */
    public interface Route {
        MockResponse handle(RecordedRequest request, String uid) throws Exception;
    }

    private static ApiServer running;

    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, Route> publicRoutes = new ConcurrentHashMap<>();
    final Map<String, String> sessions = new ConcurrentHashMap<>();

    public final CheckinEndpoints checkin = new CheckinEndpoints(this);
    public final LoginEndpoints login = new LoginEndpoints(this);
    public final DiagnosticsEndpoints diagnostics = new DiagnosticsEndpoints(this);
    public final RouteEndpoints routeHosts = new RouteEndpoints();
    public final ImEndpoints im = new ImEndpoints(this);
    public final UploadEndpoints uploads = new UploadEndpoints(this);
    public final IdentityEndpoints identity = new IdentityEndpoints(this);
    public final WalletEndpoints wallet = new WalletEndpoints(this, uploads);
    public final RtcEndpoints rtc = new RtcEndpoints(this);
    public final ChatEndpoints chat = new ChatEndpoints(this);

    /** Starts the one server of this JVM, with every area's endpoints, once. */
    public static synchronized ApiServer start() throws Exception {
        if (running == null) {
            ApiServer api = new ApiServer();
            MockWebServer server = new MockWebServer();
            server.setDispatcher(api);
            server.useHttps(tls().getSocketFactory(), false);
            server.start(InetAddress.getByName("127.0.0.1"), 443);
            running = api;
        }
        return running;
    }

    private static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.server.keystore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** Adds an endpoint that needs a session; path is under /v1/, e.g. "GET checkin/overview". */
    public void route(String method, String path, Route route) {
        routes.put(method + " /v1/" + path, route);
    }

    public void publicRoute(String method, String path, Route route) {
        publicRoutes.put(method + " /v1/" + path, route);
    }

    /** A new session for uid; its token goes in the "token" header. */
    public String openSession(String uid) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, uid);
        return token;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String key = request.getMethod() + " " + request.getRequestUrl().encodedPath();
        try {
            MockResponse byHost = routeHosts.answer(request);
            if (byHost == null) {
                byHost = im.answer(request);
            }
            if (byHost != null) {
                return byHost;
            }
            // The upload storage is another name on this server (HTTP/2 names it in :authority).
            String host = request.getHeader("Host") != null ? request.getHeader("Host") : request.getHeader(":authority");
            if (UploadEndpoints.STORAGE_HOST.equals(host)) {
                return uploads.storage(request);
            }
            Route open = find(publicRoutes, key);
            if (open != null) {
                return open.handle(request, null);
            }
            Route route = find(routes, key);
            if (route == null) {
                return error(404, 404, "接口不存在");
            }
            String token = request.getHeader("token");
            String uid = token == null ? null : sessions.get(token);
            if (uid == null) {
                return error(401, 401, "登录已失效，请重新登录");
            }
            return route.handle(request, uid);
        } catch (Exception e) {
            return error(500, 500, "服务器错误");
        }
    }

    /** The route for the key; a "{name}" segment of a route's path matches any one segment. */
    private static Route find(Map<String, Route> table, String key) {
        Route exact = table.get(key);
        if (exact != null) {
            return exact;
        }
        for (Map.Entry<String, Route> entry : table.entrySet()) {
            if (entry.getKey().contains("{") && key.matches(entry.getKey().replaceAll("\\{[^/]+}", "[^/]+"))) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(JSON.toJSONString(body));
    }

    /** The app's plain answer body: the business status and its message. */
    public static JSONObject status(int status, String msg) {
        JSONObject body = new JSONObject();
        body.put("status", status);
        body.put("msg", msg);
        return body;
    }

    public static MockResponse ok(String msg) {
        return json(status(200, msg));
    }

    public static MockResponse error(int httpCode, int status, String msg) {
        return json(status(status, msg)).setResponseCode(httpCode);
    }

    /** The request's JSON object body; an empty object when it has none. */
    public static JSONObject body(RecordedRequest request) {
        JSONObject body = JSON.parseObject(request.getBody().readUtf8());
        return body == null ? new JSONObject() : body;
    }
}
