package com.chat.base.net.route;

import com.chat.base.config.DeviceConfig;

import java.util.List;

import app.net.route.RetrofitFactory;
import retrofit2.Retrofit;

/**
 * Retrofit services on the route the manifest selected, each request passing through
 * {@link RouteFallbackInterceptor}. Null from a create method means no route is usable: the caller
 * uses the plain client instead.
 */
public final class ApiClientFactory {

    /** A service bound to one route of one route snapshot. */
    public static final class ServiceBinding<T> {
        public final T service;
        public final RouteSnapshot selection;
        public final RouteEntry route;

        ServiceBinding(T service, RouteSnapshot selection, RouteEntry route) {
            this.service = service;
            this.selection = selection;
            this.route = route;
        }
    }

    private static final class InstanceHolder {
        static final ApiClientFactory INSTANCE = new ApiClientFactory(RouteHealthTracker.getInstance());
    }

    private final RouteHealthTracker tracker;
    /** One factory, so every binding shares one connection pool. */
    private final RetrofitFactory retrofitFactory = new RetrofitFactory();
    private volatile String imBaseUrl;

    public static ApiClientFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    ApiClientFactory(RouteHealthTracker tracker) {
        this.tracker = tracker;
    }

    /** A binding on the selected API route, or null when the route status is not usable. */
    public <T> ServiceBinding<T> createApiService(Class<T> service) {
        RouteSnapshot selection = tracker.getRouteHandle();
        if (selection == null || selection.preferredRoute == null) {
            return null;
        }
        return bind(service, selection, selection.preferredRoute);
    }

    /**
     * A binding on another route of selection than the one at currentRouteUrl, on another host
     * and out of its back-off, or null when there is none.
     */
    public <T> ServiceBinding<T> createServiceFor(Class<T> service, RouteSnapshot selection, String currentRouteUrl) {
        if (selection == null || currentRouteUrl == null) {
            return null;
        }
        RouteEntry current = findByUrl(selection.routes, currentRouteUrl);
        RouteEntry alternate = tracker.findFallbackRoute(selection, current == null ? "" : current.id);
        if (alternate == null || RouteFallbackInterceptor.sameHost(currentRouteUrl, alternate.url)) {
            return null;
        }
        return bind(service, selection, alternate);
    }

    /**
     * The manifest's api_failover_policy. In canary mode this device takes part when its bucket
     * (0..99, from the install's device id) is below the login rollout percent.
     */
    public boolean isFailoverActive() {
        RouteManifest manifest = tracker.getCachedRouteManifest();
        if (manifest == null) {
            return false;
        }
        RouteFailoverPolicy policy = RouteFailoverPolicy.fromConfig(manifest.apiFailover);
        int bucket = Math.floorMod(DeviceConfig.getDeviceId().hashCode(), 100);
        return policy.isFailoverActive(bucket < policy.loginRolloutPercent);
    }

    /** Makes the manifest's API route at url the selected and preferred one. */
    public void setApiBaseUrl(String url) {
        RouteManifest manifest = tracker.getCachedRouteManifest();
        RouteEntry route = manifest == null ? null : findByUrl(manifest.apiRoutes, url);
        if (route != null) {
            tracker.clearRouteFailure(route.id);
        }
    }

    /** The API origin that the IM session's sign-in went through. */
    public void setImBaseUrl(String url) {
        imBaseUrl = url;
    }

    private <T> ServiceBinding<T> bind(Class<T> service, RouteSnapshot selection, RouteEntry route) {
        Retrofit retrofit = retrofitFactory.createRetrofit(route,
                new RouteFallbackInterceptor(tracker, selection, route));
        return retrofit == null ? null : new ServiceBinding<>(retrofit.create(service), selection, route);
    }

    private static RouteEntry findByUrl(List<RouteEntry> routes, String url) {
        if (routes != null) {
            for (RouteEntry route : routes) {
                if (route != null && route.url.equals(url)) {
                    return route;
                }
            }
        }
        return null;
    }
}
