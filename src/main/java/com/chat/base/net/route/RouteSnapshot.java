/*
 * Holds a version, a copied list of routes and the preferred route as one fixed view.
 * RouteFallbackInterceptor passes it to the health tracker when it looks for a fallback.
 */
package com.chat.base.net.route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 路由快照。
 *
 * 路由列表由逐条复制得到并包装为不可变列表，构造后调用方对原 routes/preferredRoute 的修改不会影响快照内容。
 * 列表中的 null 项会被跳过；preferredRoute 为 null 时快照中也为 null。
 */
public final class RouteSnapshot {
    public final long version;
    public final List<RouteEntry> routes;
    public final RouteEntry preferredRoute;

    /**
     * routes must be non-null because it is iterated directly. Entries keep the order given and
     * are not sorted by priority here.
     */
    RouteSnapshot(long version, List<RouteEntry> routes, RouteEntry preferredRoute) {
        this.version = version;
        ArrayList<RouteEntry> copy = new ArrayList<>();
        for (RouteEntry route : routes) {
            if (route != null) {
                copy.add(RouteListUtils.copyRoute(route));
            }
        }
        this.routes = Collections.unmodifiableList(copy);
        this.preferredRoute = preferredRoute == null
                ? null
                : RouteListUtils.copyRoute(preferredRoute);
    }
}
