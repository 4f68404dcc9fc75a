// Stand-in server's route manifest origins and API routes, told apart by the request's Host: the
// bootstrap origins serve the manifest built from the fields below, signed at request time with
// the stand-in signer key (stubs/server/route-signer.pem); the API routes serve the same /v1/ API
// as api.galbedex.test unless a test puts them in outages.
package server;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

public final class RouteEndpoints {
    /** An outage code: the host reads the request and never answers. */
    public static final int SILENT = -1;
    public static final List<String> BOOTSTRAP_HOSTS = Arrays.asList("routes-a.galbedex.test", "routes-b.galbedex.test");
    /** The manifest's API routes: id, origin, priority. */
    private static final String[][] API_ROUTES = {
            {"api-a", "https://api-a.galbedex.test", "1"},
            {"api-b", "https://api-b.galbedex.test", "2"},
    };
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    /** Host name → the HTTP code it answers every request with (502, 503, ...), or SILENT. */
    public final Map<String, Integer> outages = new ConcurrentHashMap<>();
    private final PrivateKey signerKey;
    public volatile long version;
    public volatile long minAppVersion;
    /** Null: a minute before the request. */
    public volatile Instant issuedAt;
    public volatile Duration lifetime;
    /** The key that signs; another key gives a signature that does not verify. */
    public volatile PrivateKey signer;

    RouteEndpoints() {
        try {
            StringBuilder pem = new StringBuilder();
            boolean inKey = false;
            for (String line : Files.readAllLines(Paths.get("stubs/server/route-signer.pem"))) {
                if (line.startsWith("-----")) {
                    inKey = line.startsWith("-----BEGIN");
                } else if (inKey) {
                    pem.append(line.trim());
                }
            }
            signerKey = KeyFactory.getInstance("EC")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem.toString())));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in route signer key", e);
        }
        reset();
    }

    /** Every host answers; version 1 for app version 1, valid for 7 days, signed with the key. */
    public void reset() {
        outages.clear();
        version = 1;
        minAppVersion = 1;
        issuedAt = null;
        lifetime = Duration.ofDays(7);
        signer = signerKey;
    }

    /** The answer for a route host, or null: the API tables answer it. */
    MockResponse answer(RecordedRequest request) throws Exception {
        // HTTP/2 carries the host as ":authority".
        String authority = request.getHeader("Host") != null ? request.getHeader("Host") : request.getHeader(":authority");
        String host = String.valueOf(authority).replaceFirst(":\\d+$", "");
        Integer outage = outages.get(host);
        if (outage != null) {
            return outage == SILENT
                    ? new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
                    : ApiServer.error(outage, outage, "服务暂不可用");
        }
        if (!BOOTSTRAP_HOSTS.contains(host)) {
            return null;
        }
        if (!"GET".equals(request.getMethod())
                || !"/route-manifest.json".equals(request.getRequestUrl().encodedPath())) {
            return ApiServer.error(404, 404, "接口不存在");
        }
        return ApiServer.json(manifest());
    }

    private JSONObject manifest() throws Exception {
        Instant issued = issuedAt != null ? issuedAt : Instant.now().minusSeconds(60);
        JSONObject body = new JSONObject(true);
        body.put("version", version);
        body.put("issued_at", TIME.format(issued));
        body.put("expires_at", TIME.format(issued.plus(lifetime)));
        body.put("min_app_version", minAppVersion);
        body.put("key_id", "k1");
        JSONObject policy = new JSONObject(true);
        policy.put("enabled", true);
        policy.put("mode", "on");
        policy.put("rollout_percent", 100);
        policy.put("login_failover_enabled", true);
        policy.put("login_rollout_percent", 100);
        body.put("api_failover_policy", policy);
        List<JSONObject> apiRoutes = new ArrayList<>();
        for (String[] route : API_ROUTES) {
            JSONObject entry = new JSONObject(true);
            entry.put("id", route[0]);
            entry.put("url", route[1]);
            entry.put("priority", Integer.parseInt(route[2]));
            entry.put("health_path", "");
            apiRoutes.add(entry);
        }
        body.put("api_routes", apiRoutes);
        body.put("im_routes", new ArrayList<>());

        // The signed text: one "key=value" line per field in this order, a policy or a route as
        // "|"-joined values.
        StringBuilder text = new StringBuilder();
        for (String key : Arrays.asList("version", "issued_at", "expires_at", "min_app_version", "key_id")) {
            text.append(key).append('=').append(body.get(key)).append('\n');
        }
        text.append("api_failover_policy=").append(String.join("|", values(policy))).append('\n');
        for (JSONObject route : apiRoutes) {
            text.append("api_route=").append(String.join("|", values(route))).append('\n');
        }
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(signer);
        signature.update(text.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject signed = new JSONObject(true);
        signed.put("algorithm", "SHA256withECDSA");
        signed.put("value", Base64.getEncoder().encodeToString(signature.sign()));
        body.put("signature", signed);
        return body;
    }

    private static List<String> values(JSONObject object) {
        List<String> values = new ArrayList<>();
        for (Object value : object.values()) {
            values.add(String.valueOf(value));
        }
        return values;
    }
}
