// Stand-in server's crash-diagnostics endpoints: the diagnostics config with the current privacy
// policy, each account's consent with its revision, and the crash reports of consenting accounts.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class DiagnosticsEndpoints {
    private static final int MAX_REPORT_BYTES = 65536;

    /** The server's settings: whether diagnostics is open, and the policy a consent must name. */
    public volatile boolean enabled = true;
    public volatile String policyVersion = "2024-06";
    public volatile String policyUrl = "https://www.galbedex.test/privacy/2024-06";

    private final Map<String, JSONObject> consents = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> crashes = new ConcurrentHashMap<>();

    DiagnosticsEndpoints(ApiServer api) {
        api.publicRoute("GET", "diagnostics/config", (request, uid) -> {
            JSONObject body = new JSONObject();
            body.put("enabled", enabled);
            body.put("policy_version", policyVersion);
            body.put("policy_url", policyUrl);
            body.put("max_report_bytes", MAX_REPORT_BYTES);
            return ApiServer.json(body);
        });
        api.route("GET", "diagnostics/consent", (request, uid) -> {
            MockResponse refused = checkScope(request, uid);
            return refused != null ? refused : ApiServer.json(consent(uid));
        });
        api.route("POST", "diagnostics/consent", (request, uid) -> {
            MockResponse refused = checkScope(request, uid);
            if (refused != null) {
                return refused;
            }
            JSONObject body = JSON.parseObject(request.getBody().readUtf8());
            String version = body == null ? null : body.getString("policy_version");
            if (version == null || version.isEmpty() || !(body.get("accepted") instanceof Boolean)
                    || !(body.get("expected_revision") instanceof Number)) {
                return ApiServer.error(400, 400, "参数错误");
            }
            boolean accepted = body.getBooleanValue("accepted");
            // Only the current policy can be accepted; a withdrawal may name any version.
            if (accepted && !version.equals(policyVersion)) {
                return ApiServer.error(422, 422, "隐私政策版本已更新");
            }
            synchronized (this) {
                JSONObject current = consent(uid);
                if (body.getLongValue("expected_revision") != current.getLongValue("revision")) {
                    return ApiServer.error(409, 409, "同意状态已变更");
                }
                JSONObject next = new JSONObject();
                next.put("policy_version", version);
                next.put("accepted", accepted);
                next.put("decided_at_ms", System.currentTimeMillis());
                next.put("revision", current.getLongValue("revision") + 1);
                consents.put(uid, next);
                return ApiServer.json(next);
            }
        });
        api.route("POST", "diagnostics/crashes", (request, uid) -> {
            MockResponse refused = checkScope(request, uid);
            if (refused != null) {
                return refused;
            }
            if (request.getBodySize() > MAX_REPORT_BYTES) {
                return ApiServer.error(413, 413, "报告过大");
            }
            JSONObject current = consent(uid);
            if (!current.getBooleanValue("accepted") || !policyVersion.equals(current.getString("policy_version"))) {
                return ApiServer.error(403, 403, "未同意诊断数据收集");
            }
            JSONObject report = JSON.parseObject(request.getBody().readUtf8());
            if (report == null || report.getIntValue("schema_version") != 1 || report.getString("report_id") == null) {
                return ApiServer.error(400, 400, "报告格式错误");
            }
            crashes(uid).add(report);
            return new MockResponse().setResponseCode(204);
        });
    }

    /** The account's consent; before any decision, not accepted at revision 0 under the current policy. */
    public synchronized JSONObject consent(String uid) {
        JSONObject current = consents.get(uid);
        if (current == null) {
            current = new JSONObject();
            current.put("policy_version", policyVersion);
            current.put("accepted", false);
            current.put("decided_at_ms", 0L);
            current.put("revision", 0L);
        }
        return current;
    }

    /** The crash reports received from the account, in arrival order. */
    public List<JSONObject> crashes(String uid) {
        return crashes.computeIfAbsent(uid, key -> new CopyOnWriteArrayList<>());
    }

    /** The account-scope header must be the lowercase sha256 hex of the session's uid. */
    private static MockResponse checkScope(RecordedRequest request, String uid) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(uid.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equals(request.getHeader("X-GalbeDex-Account-Scope"))
                ? null : ApiServer.error(403, 403, "账号范围不符");
    }
}
