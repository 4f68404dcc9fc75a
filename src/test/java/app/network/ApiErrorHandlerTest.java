/*
 * Checks how ApiErrorHandler turns a failure into a ResponseThrowable. An HTTP error whose JSON
 * body carries a status takes that status and msg, and keeps the raw body as its error JSON. Any
 * other HTTP body keeps the HTTP code. I/O failures become NETWORK_ERROR, and any other exception
 * becomes UNKNOWN_ERROR with its own message.
 */
package app.network;

import static org.junit.Assert.assertEquals;

import com.chat.base.net.ResponseThrowable;

import org.junit.Test;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

public class ApiErrorHandlerTest {
    /**
     * Wraps a Retrofit error response with the given code and a JSON-typed body in an
     * HttpException, so each case goes through the same path as a failed call.
     */
    private static ResponseThrowable httpError(int code, String body) {
        return ApiErrorHandler.getInstance().handleException(new HttpException(
                Response.error(code, ResponseBody.create(body, MediaType.get("application/json")))));
    }

    @Test
    public void jsonErrorBodyGivesBusinessStatusAndMsg() {
        String body = "{\"status\":110,\"msg\":\"请验证手机\",\"uid\":\"u1\"}";
        ResponseThrowable t = httpError(400, body);
        assertEquals(110, t.getCode());
        assertEquals("请验证手机", t.getMessage());
        assertEquals(body, t.getErrJson());
    }

    @Test
    public void bodyWithoutStatusKeepsHttpCode() {
        ResponseThrowable t = httpError(502, "<html>Bad Gateway</html>");
        assertEquals(502, t.getCode());
        assertEquals("<html>Bad Gateway</html>", t.getErrJson());
        // A JSON body with msg but no status still keeps the HTTP code, here 403.
        assertEquals(403, httpError(403, "{\"msg\":\"禁止\"}").getCode());
    }

    @Test
    public void networkAndOtherFailuresGetTheirOwnCodes() {
        assertEquals(ApiErrorHandler.NETWORK_ERROR,
                ApiErrorHandler.getInstance().handleException(new IOException("reset")).getCode());
        ResponseThrowable other = ApiErrorHandler.getInstance().handleException(new IllegalStateException("bad json"));
        assertEquals(ApiErrorHandler.UNKNOWN_ERROR, other.getCode());
        assertEquals("bad json", other.getMessage());
    }
}
