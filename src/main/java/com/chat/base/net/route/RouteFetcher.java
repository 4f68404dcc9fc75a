package com.chat.base.net.route;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

/**
 * Fetches the raw manifest from one bootstrap origin: an https GET of {@link #PATH}, no redirects,
 * at most the parser's size limit. Blocking; the tracker calls it on its own thread.
 */
final class RouteFetcher {
    static final String PATH = "/route-manifest.json";

    static final class FetchResult {
        final boolean ok;
        final String error;
        final String routesJson;

        private FetchResult(boolean ok, String error, String routesJson) {
            this.ok = ok;
            this.error = error;
            this.routesJson = routesJson;
        }
    }

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();

    /** The origin is a validated bootstrap URL (https, no path). */
    FetchResult fetch(String bootstrapOrigin) {
        Request request = new Request.Builder().url(bootstrapOrigin + PATH).get().build();
        try (Response response = client.newCall(request).execute()) {
            if (response.code() != 200 || response.body() == null) {
                return new FetchResult(false, "HTTP_" + response.code(), null);
            }
            BufferedSource source = response.body().source();
            if (source.request(RouteManifestParser.MAX_BYTES + 1L)) {
                return new FetchResult(false, "PAYLOAD_TOO_LARGE", null);
            }
            return new FetchResult(true, "NONE", source.getBuffer().readString(StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException e) {
            return new FetchResult(false, "NETWORK_ERROR", null);
        }
    }
}
