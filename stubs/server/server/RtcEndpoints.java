// Stand-in server's one-to-one call control (rtc/calls): each call's state in memory, ringing ->
// accepted | rejected | expired (after RING_MS), ringing | accepted -> ended; the client-instance
// fingerprints the app checks; every change goes to both parties as an IM signalling message
// through the IM host (ImEndpoints.signal).
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class RtcEndpoints {
    static final long RING_MS = 60_000L;

    public static final class Call {
        public final String id;
        public final String caller;
        public final String callee;
        public final String type;
        public final long ringExpiresAt = System.currentTimeMillis() + RING_MS;
        public volatile String status = "ringing";
        public volatile long version = 1;
        public volatile String callerFingerprint = "";
        public volatile String calleeFingerprint = "";
        public volatile String endedBy = "";
        /** The requests made on the call, in order: "accept", "reject", "end", "token" (refused ones too). */
        public final List<String> history = new CopyOnWriteArrayList<>();

        Call(String caller, String callee, String type) {
            this.id = UUID.randomUUID().toString();
            this.caller = caller;
            this.callee = callee;
            this.type = type;
        }

        boolean live() {
            return "ringing".equals(status) || "accepted".equals(status);
        }
    }

    private final ApiServer api;
    private final Map<String, Call> calls = new ConcurrentHashMap<>();

    RtcEndpoints(ApiServer api) {
        this.api = api;
        api.route("POST", "rtc/calls", (request, uid) -> {
            JSONObject body = JSON.parseObject(request.getBody().readUtf8());
            String callee = body.getString("callee_uid");
            String instance = body.getString("client_instance_id");
            if (callee == null || callee.trim().isEmpty() || callee.equals(uid) || instance == null) {
                return ApiServer.error(400, 400, "参数错误");
            }
            if (active(uid) != null || active(callee) != null) {
                return ApiServer.error(409, 409, "对方忙线中");
            }
            return ApiServer.json(reply(place(uid, callee, "video".equals(body.getString("call_type")), instance)));
        });
        api.route("POST", "rtc/calls/{id}/token", this::session);
        api.route("GET", "rtc/calls/{id}/session", this::session);
        api.route("POST", "rtc/calls/{id}/accept", (request, uid) -> {
            Call call = find(request, uid);
            if (call == null || !call.callee.equals(uid)) {
                return ApiServer.error(404, 404, "通话不存在");
            }
            String refused = accept(call, uid, JSON.parseObject(request.getBody().readUtf8()).getString("client_instance_id"));
            return refused != null ? ApiServer.error(409, 409, refused) : session(call, uid);
        });
        api.route("POST", "rtc/calls/{id}/reject", (request, uid) -> {
            Call call = find(request, uid);
            if (call == null || !call.callee.equals(uid)) {
                return ApiServer.error(404, 404, "通话不存在");
            }
            return change(call, "reject", "ringing".equals(call.status), "rejected", uid);
        });
        api.route("POST", "rtc/calls/{id}/end", (request, uid) -> {
            Call call = find(request, uid);
            if (call == null) {
                return ApiServer.error(404, 404, "通话不存在");
            }
            return end(call, uid);
        });
        api.route("GET", "rtc/calls/active", (request, uid) -> {
            JSONObject body = new JSONObject();
            Call call = active(uid);
            body.put("call", call == null ? null : json(call));
            return ApiServer.json(body);
        });
        api.route("GET", "rtc/calls/{id}", (request, uid) -> {
            Call call = find(request, uid);
            return call == null ? ApiServer.error(404, 404, "通话不存在") : ApiServer.json(reply(call));
        });
    }

    public Call call(String id) {
        Call call = calls.get(id);
        expireIfDue(call);
        return call;
    }

    /** A new ringing call from caller's device (its client instance id); the callee is told. */
    public Call place(String caller, String callee, boolean video, String instance) {
        Call call = new Call(caller, callee, video ? "video" : "voice");
        call.callerFingerprint = fingerprint(call.id, caller, instance);
        calls.put(call.id, call);
        signal(call, "invite", caller, call.callerFingerprint);
        return call;
    }

    /** The callee's device (its client instance id) answers; null when accepted, else why not. */
    public String accept(Call call, String uid, String instance) {
        call.history.add("accept");
        expireIfDue(call);
        if (!"ringing".equals(call.status) || instance == null) {
            return "accepted".equals(call.status) ? "已在其他设备接听" : "通话已结束";
        }
        call.status = "accepted";
        call.version++;
        call.calleeFingerprint = fingerprint(call.id, uid, instance);
        signal(call, "accepted", uid, call.calleeFingerprint);
        return null;
    }

    /** A party's device ends the call (a caller's cancels it while it rings). */
    public MockResponse end(Call call, String uid) {
        return change(call, "end", call.live(), "ended", uid);
    }

    private MockResponse change(Call call, String request, boolean allowed, String status, String uid) {
        call.history.add(request);
        expireIfDue(call);
        if (!allowed || !call.live()) {
            return ApiServer.error(409, 409, "通话已结束");
        }
        call.status = status;
        call.endedBy = uid;
        call.version++;
        signal(call, status, uid, "");
        return ApiServer.ok("ok");
    }

    /** The media session of an accepted call, for one of its parties. */
    private MockResponse session(RecordedRequest request, String uid) {
        Call call = find(request, uid);
        if (call == null) {
            return ApiServer.error(404, 404, "通话不存在");
        }
        call.history.add("token");
        return "accepted".equals(call.status) ? session(call, uid) : ApiServer.error(409, 409, "通话未接通");
    }

    private static MockResponse session(Call call, String uid) {
        String peer = uid.equals(call.caller) ? call.callee : call.caller;
        JSONObject session = new JSONObject();
        session.put("user_id", uid);
        session.put("provider", "zego");
        session.put("zego_app_id", 1301L);
        session.put("zego_token", UUID.randomUUID().toString());
        session.put("local_stream_id", call.id + "_" + uid);
        session.put("remote_stream_id", call.id + "_" + peer);
        session.put("channel", call.id);
        session.put("status", call.status);
        session.put("call_type", call.type);
        session.put("token_expires_at", System.currentTimeMillis() + 3_600_000L);
        JSONObject body = reply(call);
        body.put("session", session);
        return ApiServer.json(body);
    }

    /** The call of the path, when uid takes part in it. */
    private Call find(RecordedRequest request, String uid) {
        Call call = call(request.getRequestUrl().pathSegments().get(3));
        return call != null && (call.caller.equals(uid) || call.callee.equals(uid)) ? call : null;
    }

    private Call active(String uid) {
        for (Call call : calls.values()) {
            expireIfDue(call);
            if (call.live() && (call.caller.equals(uid) || call.callee.equals(uid))) {
                return call;
            }
        }
        return null;
    }

    private void expireIfDue(Call call) {
        if (call != null && "ringing".equals(call.status) && System.currentTimeMillis() >= call.ringExpiresAt) {
            call.status = "expired";
            call.version++;
            signal(call, "expired", "", "");
        }
    }

    /** Tells both parties of the change, as the IM host's signalling messages. */
    private void signal(Call call, String action, String actor, String actorFingerprint) {
        for (String to : new String[]{call.caller, call.callee}) {
            JSONObject event = new JSONObject();
            event.put("schema", "enterprise_rtc_v2");
            event.put("event_id", UUID.randomUUID().toString());
            event.put("action", action);
            event.put("call_id", call.id);
            event.put("version", call.version);
            event.put("actor_uid", actor);
            event.put("actor_client_instance_fingerprint", actorFingerprint);
            event.put("to_uid", to);
            event.put("call", json(call));
            api.im.signal(to, event);
        }
    }

    private static JSONObject reply(Call call) {
        JSONObject body = new JSONObject();
        body.put("call", json(call));
        return body;
    }

    private static JSONObject json(Call call) {
        JSONObject json = new JSONObject();
        json.put("call_id", call.id);
        json.put("channel", call.id);
        json.put("caller_uid", call.caller);
        json.put("callee_uid", call.callee);
        json.put("call_type", call.type);
        json.put("status", call.status);
        json.put("ring_expires_at", call.ringExpiresAt);
        json.put("version", call.version);
        json.put("caller_client_instance_fingerprint", call.callerFingerprint);
        json.put("callee_client_instance_fingerprint", call.calleeFingerprint);
        json.put("ended_by_uid", call.endedBy);
        return json;
    }

    /** lowercase hex SHA-256 of call id, uid and client instance id, NUL-separated. */
    static String fingerprint(String callId, String uid, String instance) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((callId + '\u0000' + uid + '\u0000' + instance).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
