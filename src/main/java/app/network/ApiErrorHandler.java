package app.network;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.ResponseThrowable;

import java.io.IOException;

import retrofit2.HttpException;

/**
 * Turns a failed request into a ResponseThrowable: an HTTP error carries the body's business
 * status and msg when the body is a JSON object that has them, else the HTTP status and reason.
 */
public class ApiErrorHandler {
    /** No answer from the server: no connection, timeout, or the connection broke. */
    public static final int NETWORK_ERROR = 1002;
    /** Anything else, such as a body that could not be read as the expected type. */
    public static final int UNKNOWN_ERROR = 1000;

    private static final ApiErrorHandler INSTANCE = new ApiErrorHandler();

    public static ApiErrorHandler getInstance() {
        return INSTANCE;
    }

    public ResponseThrowable handleException(Throwable e) {
        if (e instanceof HttpException) {
            HttpException http = (HttpException) e;
            String body = "";
            try {
                if (http.response() != null && http.response().errorBody() != null) {
                    body = http.response().errorBody().string();
                }
            } catch (IOException ignored) {
            }
            int code = http.code();
            String msg = http.message();
            JSONObject json = parseObject(body);
            if (json != null) {
                code = json.containsKey("status") ? json.getIntValue("status") : code;
                msg = json.containsKey("msg") ? json.getString("msg") : msg;
            }
            return new ResponseThrowable(code, msg, body, e);
        }
        if (e instanceof IOException) {
            return new ResponseThrowable(NETWORK_ERROR, "网络连接失败", "", e);
        }
        return new ResponseThrowable(UNKNOWN_ERROR, e.getMessage(), "", e);
    }

    private static JSONObject parseObject(String body) {
        try {
            Object parsed = JSON.parse(body);
            return parsed instanceof JSONObject ? (JSONObject) parsed : null;
        } catch (RuntimeException notJson) {
            return null;
        }
    }
}
