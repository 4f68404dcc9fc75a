/*
 * Runs the call REST operations on a Retrofit service and reports every outcome through an
 * RtcCallback. Each operation first checks that the session snapshot is complete and that the
 * service can be obtained. Most requests also carry the snapshot's client instance id in a JSON
 * body. Work is subscribed on the IO scheduler, and results arrive on the Android main thread.
 * Session responses become RtcCallSession objects, call lookups become RtcCallInfo, and reject and
 * end pass the raw response through. HTTP and network failures are mapped to a code and a message
 * by RtcError.
 */
package com.galbedex.rtc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

final class RtcCallApi {
    private static final RtcCallApi INSTANCE = new RtcCallApi();

    static RtcCallApi getInstance() {
        return INSTANCE;
    }

    /**
     * Posts a new call for the callee, with call_type set to "video" or "voice". A fresh random
     * client_request_id is generated on every invocation, so two calls to this method never share
     * one.
     */
    void createCall(String calleeUid,
                    boolean isVideoCall,
                    RtcSessionSnapshot snapshot,
                    RtcCallback callback) {
        if (!isAuthenticated(snapshot, callback)) {
            return;
        }
        // The body is built before the service lookup, but nothing is sent if that lookup fails.
        JSONObject body = buildAuthBody(snapshot);
        body.put("callee_uid", calleeUid);
        body.put("call_type", isVideoCall ? "video" : "voice");
        body.put("client_request_id", UUID.randomUUID().toString());
        RtcCallService service = requireService(callback);
        if (service == null) {
            return;
        }
        // The login token goes in the "token" header, while the client instance id travels in the
        // body.
        subscribeCallSession(service.createCall(snapshot.token, body), callback);
    }

    /**
     * Asks the token endpoint for the call session. When that endpoint answers 404 or 405, it
     * falls back to the GET session endpoint, which takes no body.
     */
    void fetchCallToken(String callId, RtcSessionSnapshot snapshot, RtcCallback callback) {
        if (!isAuthenticated(snapshot, callback)) {
            return;
        }
        RtcCallService service = requireService(callback);
        if (service == null) {
            return;
        }
        // subscribeCallSession has already turned the JSON into an RtcCallSession, so onSuccess
        // here receives a session and the cast holds.
        subscribeCallSession(service.fetchToken(snapshot.token, callId, buildAuthBody(snapshot)), new RtcCallback() {
            @Override
            public void onSuccess(Object object) {
                handleResponse((RtcCallSession) object);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }

            @Override
            public void onFailure(int code, String message) {
                // Fall back to the session endpoint when the token endpoint is unavailable
                if (code == 404 || code == 405) {
                    // The service is looked up again for the fallback. If that lookup fails, the
                    // outer callback gets the error and no request is made.
                    RtcCallService sessionService = requireService(callback);
                    if (sessionService != null) {
                        subscribeCallSession(sessionService.getCallSession(snapshot.token, callId), callback);
                    }
                    return;
                }
                callback.onFailure(code, message);
            }

            public void handleResponse(RtcCallSession session) {
                callback.onSuccess(session);
            }
        });
    }

    /**
     * Uses subscribeAsync directly, so the callback receives the endpoint's raw CommonResponse
     * rather than a parsed session.
     */
    void rejectCall(String callId, RtcSessionSnapshot snapshot, RtcCallback callback) {
        if (!isAuthenticated(snapshot, callback)) {
            return;
        }
        RtcCallService service = requireService(callback);
        if (service == null) {
            return;
        }
        subscribeAsync(service.rejectCall(snapshot.token, callId, buildAuthBody(snapshot)), callback);
    }

    /**
     * Unlike reject and end, a successful accept is parsed into an RtcCallSession.
     */
    void acceptCall(String callId, RtcSessionSnapshot snapshot, RtcCallback callback) {
        if (!isAuthenticated(snapshot, callback)) {
            return;
        }
        RtcCallService service = requireService(callback);
        if (service == null) {
            return;
        }
        subscribeCallSession(service.acceptCall(snapshot.token, callId, buildAuthBody(snapshot)), callback);
    }

    /**
     * Like reject, success delivers the unparsed CommonResponse.
     */
    void endCall(String callId, RtcSessionSnapshot snapshot, RtcCallback callback) {
        if (!isAuthenticated(snapshot, callback)) {
            return;
        }
        RtcCallService service = requireService(callback);
        if (service == null) {
            return;
        }
        subscribeAsync(service.endCall(snapshot.token, callId, buildAuthBody(snapshot)), callback);
    }

    /**
     * Sends only the token header, with no body. Success delivers RtcCallInfo.parse of the
     * response, which is null when the server reports no call. This happens when call is
     * explicitly null, when the object is empty, or when there is no call id.
     */
    void fetchActiveCall(RtcSessionSnapshot snapshot, RtcCallback callback) {
        if (!isAuthenticated(snapshot, callback)) {
            return;
        }
        RtcCallService service = requireService(callback);
        if (service == null) {
            return;
        }
        subscribeAsync(service.getActiveCalls(snapshot.token), new RtcCallback() {
            @Override
            public void onSuccess(Object object) {
                handleResponse((JSONObject) object);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
            }

            public void handleResponse(JSONObject response) {
                // The value passed on may be null, so callers must handle a null success.
                callback.onSuccess(RtcCallInfo.parse(response));
            }
        });
    }

    /**
     * Looks up one call by id. As in fetchActiveCall, success may carry a null RtcCallInfo.
     */
    void getCall(String callId, RtcSessionSnapshot snapshot, RtcCallback callback) {
        if (!isAuthenticated(snapshot, callback)) {
            return;
        }
        RtcCallService service = requireService(callback);
        if (service == null) {
            return;
        }
        subscribeAsync(service.getCall(snapshot.token, callId), new RtcCallback() {
            @Override
            public void onSuccess(Object object) {
                handleResponse((JSONObject) object);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
            }

            public void handleResponse(JSONObject response) {
                callback.onSuccess(RtcCallInfo.parse(response));
            }
        });
    }

    /**
     * Any RuntimeException from the provider is reported through onError with a fixed message, and
     * null is returned. Every caller must stop when it gets null.
     */
    private RtcCallService requireService(RtcCallback callback) {
        try {
            return RtcCallServiceProvider.getService();
        } catch (RuntimeException e) {
            callback.onError("通话服务地址未配置");
            return null;
        }
    }

    /**
     * A null snapshot, or one with a blank uid, token or client instance id, is reported as
     * onFailure with code 401. With the default onFailure, that ends up in onError.
     */
    private boolean isAuthenticated(RtcSessionSnapshot snapshot, RtcCallback callback) {
        if (snapshot == null || !snapshot.isComplete()) {
            callback.onFailure(401, "认证失败");
            return false;
        }
        return true;
    }

    /**
     * Returns a new object on each call, so createCall can add its own fields without affecting
     * other requests.
     */
    private JSONObject buildAuthBody(RtcSessionSnapshot snapshot) {
        JSONObject body = new JSONObject();
        body.put("client_instance_id", snapshot.clientInstanceId);
        return body;
    }

    /**
     * The success value is forwarded unchanged. Every error is converted by RtcError.fromThrowable
     * and delivered as onFailure with a code.
     */
    private void subscribeAsync(Observable<?> observable, RtcCallback callback) {
        observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onSuccess, throwable -> {
                    RtcError error = RtcError.fromThrowable(throwable);
                    callback.onFailure(error.code, error.message);
                });
    }

    /**
     * The success value is cast to JSONObject, which holds only for endpoints declared as
     * Observable<JSONObject>. If RtcCallSession.fromJson yields null, that becomes onError, not a
     * null success.
     */
    private void subscribeCallSession(Observable<?> observable, RtcCallback callback) {
        subscribeAsync(observable, new RtcCallback() {
            @Override
            public void onSuccess(Object object) {
                handleResponse((JSONObject) object);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
            }

            public void handleResponse(JSONObject response) {
                RtcCallSession session = RtcCallSession.fromJson(response);
                if (session == null) {
                    callback.onError("通话会话响应无效");
                    return;
                }
                callback.onSuccess(session);
            }
        });
    }

    /**
     * Delivers results on the main thread. Code -1 marks failures that have no HTTP status.
     */
    interface RtcCallback {
        void onSuccess(Object object);

        void onError(String message);

        /**
         * Drops the code and forwards only the message, so implementations that need just a
         * message can override onError alone.
         */
        default void onFailure(int code, String message) {
            onError(message);
        }
    }

    static final class RtcError {
        final int code;
        final String message;

        RtcError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * An HttpException keeps its status code and starts from a generic message, replaced for
         * 401 and 404. If the error body parses as JSON with a non-blank msg or message, that text
         * wins. For example, a 404 with body {"msg":"x"} gives (404, "x"). An IOException gives
         * (-1, network message), and anything else gives (-1, generic message).
         */
        static RtcError fromThrowable(Throwable throwable) {
            if (throwable instanceof HttpException) {
                HttpException httpException = (HttpException) throwable;
                int code = httpException.code();
                String message = "通话请求失败";
                if (code == 401) {
                    message = "认证失败";
                } else if (code == 404) {
                    message = "请求地址不存在";
                }
                // Any failure while reading or parsing the error body is ignored and the message
                // chosen so far is kept. body.string() consumes the body.
                try {
                    ResponseBody body = httpException.response() == null
                            ? null : httpException.response().errorBody();
                    if (body != null) {
                        JSONObject error = JSON.parseObject(body.string());
                        String nestedMessage = RtcJsonUtil.getString(error, "msg", "message");
                        if (!RtcJsonUtil.isBlank(nestedMessage)) {
                            message = nestedMessage;
                        }
                    }
                } catch (Exception ignored) {
                }
                return new RtcError(code, message);
            }
            if (throwable instanceof IOException) {
                return new RtcError(-1, "网络连接失败");
            }
            return new RtcError(-1, "通话请求失败");
        }
    }
}
