// Stand-in server's IM parts: the IM token refresh on the API host, and the IM host's connect
// check, which accepts an IM token that this server issued (openSession) for that uid, and the
// messages the server sends a user (send), held until taken (a test hands them to the IM stand-in).
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class ImEndpoints {
    private static final String IM_HOST = "im.galbedex.test";

    private final ApiServer api;
    private final Map<String, Queue<String>> outbox = new ConcurrentHashMap<>();
    /** A test hook: when not 0, the token refresh answers with this HTTP status (401, 409, 429, 500...). */
    public volatile int refreshFailure;

    ImEndpoints(ApiServer api) {
        this.api = api;
        api.route("POST", "user/im/token", (request, uid) -> {
            if (refreshFailure != 0) {
                return ApiServer.error(refreshFailure, refreshFailure, "IM 令牌刷新失败");
            }
            JSONObject body = new JSONObject();
            body.put("im_token", api.openSession(uid));
            return ApiServer.json(body);
        });
    }

    /** Sends uid a message with that JSON content. */
    void send(String uid, String content) {
        outbox.computeIfAbsent(uid, key -> new ConcurrentLinkedQueue<>()).add(content);
    }

    /** The contents of the messages sent to uid since the last take, in order. */
    public List<String> take(String uid) {
        List<String> taken = new ArrayList<>();
        Queue<String> queue = outbox.getOrDefault(uid, new ConcurrentLinkedQueue<>());
        for (String content = queue.poll(); content != null; content = queue.poll()) {
            taken.add(content);
        }
        return taken;
    }

    /** The IM host's answer, or null for a request to another host. */
    MockResponse answer(RecordedRequest request) {
        // HTTP/2 names the host in ":authority", HTTP/1.1 in "Host".
        String authority = request.getHeader(":authority");
        String host = String.valueOf(authority != null ? authority : request.getHeader("Host"));
        if (!IM_HOST.equals(host.replaceFirst(":\\d+$", ""))) {
            return null;
        }
        if (!"POST".equals(request.getMethod()) || !"/connect".equals(request.getRequestUrl().encodedPath())) {
            return ApiServer.error(404, 404, "接口不存在");
        }
        JSONObject body = JSON.parseObject(request.getBody().readUtf8());
        String token = body.getString("token");
        String uid = token == null ? null : api.sessions.get(token);
        if (uid == null || !uid.equals(body.getString("uid"))) {
            return ApiServer.error(401, 401, "IM 令牌无效");
        }
        return ApiServer.json(new JSONObject());
    }
}
