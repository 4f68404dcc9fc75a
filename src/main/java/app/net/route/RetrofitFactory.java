/*
 * Builds Retrofit instances for a route. buildBaseUrl validates the route's URL through
 * RouteManifestValidator and turns it into a versioned base URL. createRetrofit pairs that URL
 * with a shared OkHttpClient, extended with a per-route interceptor when one is given. Both return
 * null instead of throwing when the route is missing or its URL fails validation.
 */
package app.net.route;

import app.network.ConverterHolder;
import app.network.HeaderInterceptor;

import com.chat.base.net.route.RouteEntry;
import com.chat.base.net.route.RouteManifestValidator;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;

public final class RetrofitFactory {

    private final OkHttpClient httpClient;

    public RetrofitFactory() {
        // OkHttp neither retries silently on connection failure nor follows redirects, and
        // callTimeout caps the whole call at 30 s.
        this(new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .addInterceptor(new HeaderInterceptor())
                .build());
    }

    /**
     * Package-private, so a caller in this package can supply its own client.
     */
    RetrofitFactory(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * validateApiUrl returns non-null for a bad URL. All trailing slashes are stripped before the
     * suffix is added, so a URL ending in "api//" gives one ending in "api/v1/".
     */
    static String buildBaseUrl(RouteEntry routeEntry) {
        if (routeEntry == null || RouteManifestValidator.validateApiUrl(routeEntry.url) != null) {
            return null;
        }
        String baseUrl = routeEntry.url.trim();
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl + "/v1/";
    }

    /**
     * A null interceptor reuses the shared client as it is.
     */
    public Retrofit createRetrofit(RouteEntry routeEntry, Interceptor routeInterceptor) {
        String baseUrl = buildBaseUrl(routeEntry);
        if (baseUrl == null) {
            return null;
        }
        // newBuilder shares the base client's connection pool and dispatcher. The route
        // interceptor is added after HeaderInterceptor, so it runs after it.
        OkHttpClient client = routeInterceptor == null
                ? httpClient
                : httpClient.newBuilder()
                .addInterceptor(routeInterceptor)
                .build();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(ConverterHolder.INSTANCE.getFactory())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build();
    }
}
