// Stand-in for the IM SDK's connection manager: connects by asking the IM server (over HTTPS)
// whether it accepts the uid and IM token, and tells the status listeners of each change on the
// main thread. While a connection stands it long-polls the IM server for the messages it holds for
// the uid and hands each to MsgManager.receive, as the socket would. The message store holds the
// connected account's messages only: connecting as another account or logging out empties it.
package com.xinbida.wukongim.manager;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKMsg;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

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
    /** The account whose messages the store holds, or null after a log-out. */
    private volatile String storeOwner;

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
        String as = uid;
        if (!Objects.equals(as, storeOwner)) {
            WKIM.getInstance().getMsgManager().clear();
            storeOwner = as;
        }
        report(current, CONNECTING, "");
        ask("connect", current, as, token, body -> {
            report(current, SUCCESS, "");
            poll(current, as, token);
        });
    }

    /**
     * Takes the messages that the IM server holds for the uid (it answers when it has some, or
     * after a while with none) and asks again while this connection stands. Messages still go to
     * the store after a reconnection as the same account, not after a log-out or another sign-in.
     */
    private void poll(int current, String as, String withToken) {
        ask("messages", current, as, withToken, body -> {
            if (as.equals(storeOwner)) {
                for (Object message : JSON.parseArray(body)) {
                    WKIM.getInstance().getMsgManager().receive(toMsg((JSONObject) message));
                }
            }
            if (current == attempt.get()) {
                poll(current, as, withToken);
            }
        });
    }

    /** POSTs the uid and token to the IM server's path; a refusal or failure ends the connection. */
    private void ask(String path, int current, String as, String withToken, Consumer<String> onAnswer) {
        JSONObject body = new JSONObject();
        body.put("uid", as);
        body.put("token", withToken);
        Request request = new Request.Builder().url(server + path)
                .post(RequestBody.create(body.toJSONString(), MediaType.get("application/json"))).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                report(current, FAIL, "NoNetwork");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                String answer = response.body().string();
                response.close();
                if (response.isSuccessful()) {
                    onAnswer.accept(answer);
                } else {
                    report(current, FAIL, code == 401 || code == 403 ? "ReasonAuthFail" : "ServerError");
                }
            }
        });
    }

    /** A message of the IM server: its channel (none for signalling), sender, content type and content. */
    private static WKMsg toMsg(JSONObject json) {
        WKMsg msg = new WKMsg();
        JSONObject channel = json.getJSONObject("channel");
        if (channel != null) {
            msg.channelID = channel.getString("channel_id");
            msg.channelType = channel.getByteValue("channel_type");
        }
        msg.fromUID = json.getString("from_uid");
        msg.type = json.getIntValue("content_type");
        msg.content = json.getString("payload");
        msg.messageSeq = json.getLongValue("message_seq");
        msg.messageID = json.getString("message_id");
        msg.clientMsgNO = "";
        return msg;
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
        if (isLogout) {
            storeOwner = null;
            WKIM.getInstance().getMsgManager().clear();
        }
        for (IConnectionStatus listener : listeners.values()) {
            listener.onStatus(FAIL, isLogout ? "Logout" : "Disconnect");
        }
    }
}
