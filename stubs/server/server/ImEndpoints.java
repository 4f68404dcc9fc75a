// Stand-in server's IM parts: the IM token refresh on the API host, and the IM host: its connect
// check, which accepts an IM token that this server issued (openSession) for that uid, and the
// messages it holds for each user (chat messages and call signalling), which the IM stand-in's
// connection takes with a long poll on /messages, checked as connect is.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class ImEndpoints {
    private static final String IM_HOST = "im.galbedex.test";
    /** How long a poll waits for a message before it answers with none. */
    private static final long POLL_SECONDS = 5;

    private final ApiServer api;
    private final Map<String, BlockingQueue<JSONObject>> outbox = new ConcurrentHashMap<>();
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

    /** Sends uid a chat message: its channel as uid sees it, sender, seq, content type and payload. */
    void send(String uid, JSONObject message) {
        outbox.computeIfAbsent(uid, key -> new LinkedBlockingQueue<>()).add(message);
    }

    /** Sends uid a call signalling event, a message with no channel. */
    void signal(String uid, JSONObject event) {
        JSONObject message = new JSONObject();
        message.put("payload", event);
        send(uid, message);
    }

    /** The IM host's answer, or null for a request to another host. */
    MockResponse answer(RecordedRequest request) throws InterruptedException {
        // HTTP/2 names the host in ":authority", HTTP/1.1 in "Host".
        String authority = request.getHeader(":authority");
        String host = String.valueOf(authority != null ? authority : request.getHeader("Host"));
        if (!IM_HOST.equals(host.replaceFirst(":\\d+$", ""))) {
            return null;
        }
        String path = request.getRequestUrl().encodedPath();
        if (!"POST".equals(request.getMethod()) || !"/connect".equals(path) && !"/messages".equals(path)) {
            return ApiServer.error(404, 404, "接口不存在");
        }
        JSONObject body = JSON.parseObject(request.getBody().readUtf8());
        String token = body.getString("token");
        String uid = token == null ? null : api.sessions.get(token);
        if (uid == null || !uid.equals(body.getString("uid"))) {
            return ApiServer.error(401, 401, "IM 令牌无效");
        }
        if ("/connect".equals(path)) {
            return ApiServer.json(new JSONObject());
        }
        BlockingQueue<JSONObject> queue = outbox.computeIfAbsent(uid, key -> new LinkedBlockingQueue<>());
        List<JSONObject> taken = new ArrayList<>();
        JSONObject first = queue.poll(POLL_SECONDS, TimeUnit.SECONDS);
        if (first != null) {
            taken.add(first);
            queue.drainTo(taken);
        }
        return ApiServer.json(taken);
    }
}
