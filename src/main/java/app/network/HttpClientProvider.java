/*
 * Builds one OkHttpClient when the class loads and hands the same instance to every caller. All
 * API calls therefore share its connection pool, token header and timeouts.
 */
package app.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The one HTTP client of the API calls: session headers, platform trust, fixed timeouts.
 */
public class HttpClientProvider {
    private static final HttpClientProvider INSTANCE = new HttpClientProvider();

    /**
     * Connecting may take at most 10 s, and reads and writes 20 s each. The hostname check comes
     * from SslUtils.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new HeaderInterceptor())
            .hostnameVerifier(SslUtils.createHostnameVerifier())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();

    public static HttpClientProvider getInstance() {
        return INSTANCE;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
