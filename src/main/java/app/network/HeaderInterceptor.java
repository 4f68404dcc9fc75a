/*
 * Adds a "token" header with the stored session token to each outgoing request, and leaves the
 * request unchanged while no one is signed in.
 */
package app.network;

import com.chat.base.config.ConfigManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the session token, when there is one, with every request.
 */
public class HeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder request = chain.request().newBuilder();
        String token = ConfigManager.getInstance().getToken();
        // The stored token is "" when none is kept, so no header is sent.
        if (!token.isEmpty()) {
            request.header("token", token);
        }
        return chain.proceed(request.build());
    }
}
