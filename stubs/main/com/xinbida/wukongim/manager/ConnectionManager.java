// Stand-in for the IM SDK's connection manager: connects by asking the IM server (over HTTPS)
// whether it accepts the uid and IM token, and tells the status listeners of each change on the
// main thread.
package com.xinbida.wukongim.manager;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ConnectionManager {
    /** The raw status of a closed or failed connection. */
    public static final int FAIL = 0;
    public static final int SUCCESS = 1;
    public static final int CONNECTING = 4;

    public interface IConnectionStatus {
        void onStatus(int status, String reason);
    }

    private final Map<String, IConnectionStatus> listeners = new ConcurrentHashMap<>();
    private final OkHttpClient client = new OkHttpClient();
    /** Bumped by each connection() and disconnect(): the answer of an older attempt is dropped. */
    private final AtomicInteger attempt = new AtomicInteger();
    private volatile String server;
    private volatile String uid;
    private volatile String token;

    public void addOnConnectionStatusListener(String key, IConnectionStatus listener) {
        listeners.put(key, listener);
    }

    /** Where and as whom the next connection() connects; server is the IM server's base URL. */
    public void setConnectInfo(String server, String uid, String token) {
        this.server = server;
        this.uid = uid;
        this.token = token;
    }

    /**
     * Reports CONNECTING, then SUCCESS when the IM server accepts the uid and token, or FAIL with
     * "ReasonAuthFail" when it refuses them and "NoNetwork" when it cannot be reached.
     */
    public void connection() {
        int current = attempt.incrementAndGet();
        report(current, CONNECTING, "");
        JSONObject body = new JSONObject();
        body.put("uid", uid);
        body.put("token", token);
        Request request = new Request.Builder().url(server + "connect")
                .post(RequestBody.create(body.toJSONString(), MediaType.get("application/json"))).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                report(current, FAIL, "NoNetwork");
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code = response.code();
                response.close();
                if (response.isSuccessful()) {
                    report(current, SUCCESS, "");
                } else {
                    report(current, FAIL, code == 401 || code == 403 ? "ReasonAuthFail" : "ServerError");
                }
            }
        });
    }

    private void report(int forAttempt, int status, String reason) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (forAttempt == attempt.get()) {
                for (IConnectionStatus listener : listeners.values()) {
                    listener.onStatus(status, reason);
                }
            }
        });
    }

    /** Closes the connection; with isLogout the user signed out. */
    public void disconnect(boolean isLogout) {
        attempt.incrementAndGet();
        for (IConnectionStatus listener : listeners.values()) {
            listener.onStatus(FAIL, isLogout ? "Logout" : "Disconnect");
        }
    }
}
