/*
 * OkHttp interceptor that sends each request to the route it was built for and records that
 * route's health in the shared RouteHealthTracker. On a 502/503/504 response, or an I/O error
 * classified as route-level, it retries once against a fallback route on another host. A retry
 * happens only when RouteEligibilityPolicy accepts the request and the tracker offers a route
 * whose host differs. The outcome of the retry is recorded against the fallback route but never
 * starts a further retry.
 */
package com.chat.base.net.route;

import java.io.IOException;
import java.net.URI;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * API fallback policy 拦截器。
 *
 * 工作流程：
 * 1. 透传请求到当前选中的路由；
 * 2. 遇到 502/503/504 或路由类连接失败时，通过 {@link RouteHealthTracker} 标记当前路由失败；
 *    命中白名单的 GET 请求再查找降级候选；
 * 3. 如果降级候选存在且与当前路由不同 host，重写请求 URL 指向降级路由；
 * 4. 降级请求成功则通过 {@link RouteHealthTracker#clearRouteFailure} 记录成功并返回响应。
 */
final class RouteFallbackInterceptor implements Interceptor {
    private final RouteHealthTracker tracker;
    private final RouteSnapshot snapshot;
    /**
     * The request as sent targets this route, and its id is the key passed to onRouteFailed and
     * clearRouteFailure for first attempts.
     */
    private final RouteEntry currentRoute;

    RouteFallbackInterceptor(RouteHealthTracker tracker, RouteSnapshot snapshot, RouteEntry currentRoute) {
        this.tracker = tracker;
        this.snapshot = snapshot;
        this.currentRoute = currentRoute;
    }

    /**
     * Returns null when the request is not eligible, when no fallback exists, or when the fallback
     * has the same host. Unparsable URLs count as the same host, see sameHost. Callers treat null
     * as "no retry".
     */
    private RouteEntry findFallback(Request request) {
        if (!RouteEligibilityPolicy.isFallbackEligible(request.method(), request.url().encodedPath())) {
            return null;
        }
        RouteEntry fallback = tracker.findFallbackRoute(snapshot, currentRoute.id);
        if (fallback == null || sameHost(currentRoute.url, fallback.url)) {
            return null;
        }
        return fallback;
    }

    /**
     * Sends the rewritten request once. A 2xx clears the fallback's failure and a 502/503/504
     * marks it failed; the response is returned either way. An IOException marks the route failed
     * only when classified as route-level, and is always rethrown.
     */
    private Response proceedWithFallback(Chain chain, Request request, RouteEntry fallbackRoute)
            throws IOException {
        Request fallbackRequest = rewriteToRoute(request, fallbackRoute);
        try {
            Response response = chain.proceed(fallbackRequest);
            if (response.isSuccessful()) {
                tracker.clearRouteFailure(fallbackRoute.id);
            } else {
                RouteFailureClassifier.Category category = failureCategory(response.code());
                if (category != null) {
                    tracker.onRouteFailed(fallbackRoute.id);
                }
            }
            return response;
        } catch (IOException fallbackError) {
            if (RouteFailureClassifier.classify(fallbackError).allowsLegacyFallback()) {
                tracker.onRouteFailed(fallbackRoute.id);
            }
            throw fallbackError;
        }
    }

    private static Request rewriteToRoute(Request original, RouteEntry route) throws IOException {
        try {
            URI target = URI.create(route.url);
            HttpUrl sourceUrl = original.url();
            HttpUrl targetUrl = sourceUrl.newBuilder()
                    .scheme(target.getScheme())
                    .host(target.getHost())
                    .port(target.getPort() == -1 ? HttpUrl.defaultPort(target.getScheme()) : target.getPort())
                    .build();
            return original.newBuilder().url(targetUrl).build();
        } catch (Exception e) {
            throw new IOException("route fallback url is invalid", e);
        }
    }

    /**
     * Hosts are compared case-insensitively. A URL without a host makes getHost return null, and
     * the resulting exception is also caught and treated as the same host.
     */
    static boolean sameHost(String leftUrl, String rightUrl) {
        try {
            return URI.create(leftUrl).getHost().equalsIgnoreCase(URI.create(rightUrl).getHost());
        } catch (Exception ignored) {
            return true; // 解析失败保守处理：视为同 host，不做降级
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        boolean fallbackStarted = false;
        try {
            Response response = chain.proceed(request);
            RouteFailureClassifier.Category category = failureCategory(response.code());
            if (category != null) {
                tracker.onRouteFailed(currentRoute.id);
                RouteEntry fallback = findFallback(request);
                if (fallback != null) {
                    // The first response is closed before retrying so its connection is released.
                    // When no fallback is found, the 5xx response is returned to the caller still
                    // open.
                    response.close();
                    fallbackStarted = true;
                    return proceedWithFallback(chain, request, fallback);
                }
            } else if (response.isSuccessful()) {
                tracker.clearRouteFailure(currentRoute.id);
            }
            return response;
        } catch (IOException error) {
            RouteFailureClassifier.ClassificationResult classification = RouteFailureClassifier.classify(error);
            // Non-route I/O errors, and the fallback attempt's own error, are rethrown untouched
            // and do not count against the route.
            if (fallbackStarted || !classification.allowsLegacyFallback()) {
                throw error;
            }
            // Route-level I/O errors mark the current route failed before the fallback lookup, the
            // same order as the 5xx path.
            tracker.onRouteFailed(currentRoute.id);
            RouteEntry fallback = findFallback(request);
            if (fallback == null) {
                throw error;
            }
            return proceedWithFallback(chain, request, fallback);
        }
    }

    /**
     * A null result means the status is not a route failure, e.g. 500 or 429.
     */
    private static RouteFailureClassifier.Category failureCategory(int code) {
        if (code == 502) {
            return RouteFailureClassifier.Category.HTTP_502;
        }
        if (code == 503) {
            return RouteFailureClassifier.Category.HTTP_503;
        }
        if (code == 504) {
            return RouteFailureClassifier.Category.HTTP_504;
        }
        return null;
    }
}
