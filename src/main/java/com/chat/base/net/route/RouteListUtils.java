/*
 * Stateless helpers for lists of RouteEntry: priority ordering, lookup by id, copying, and
 * choosing one route. pickRoute combines them. It tries the preferred id first, otherwise sorts
 * and takes the head, and returns a copy in both cases so the caller never holds an entry of the
 * source list.
 */
package com.chat.base.net.route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 路由列表工具（无状态纯函数工具集）：
 * - 复制（copy）：返回新的 {@link RouteEntry} 实例；
 * - 按 id 查找路由；
 * - 按 priority 排序（priority 相同按 id 排序以保证顺序确定性）；
 * - 选取路由：优先取指定 id，否则取排序后的第一条。
 */
abstract class RouteListUtils {
    /**
     * Sorts a new list and leaves source untouched; a null source yields an empty list. Lower
     * priority numbers come first and ties are ordered by id, e.g. (b,1),(a,1),(c,0) sorts to c,
     * a, b.
     */
    static List<RouteEntry> sortedByPriority(List<RouteEntry> source) {
        ArrayList<RouteEntry> routes = new ArrayList<>(source == null ? Collections.<RouteEntry>emptyList() : source);
        Collections.sort(routes, new Comparator<RouteEntry>() {
            @Override
            public int compare(RouteEntry left, RouteEntry right) {
                int byPriority = Integer.compare(left.priority, right.priority);
                if (byPriority != 0) {
                    return byPriority;
                }
                return left.id.compareTo(right.id);
            }
        });
        return routes;
    }

    /**
     * Null or empty input returns null. A preferred id that is absent falls back to the entry with
     * the lowest priority number.
     */
    static RouteEntry pickRoute(List<RouteEntry> source, String preferred) {
        if (source == null || source.isEmpty()) {
            return null;
        }
        if (preferred != null) {
            RouteEntry preferredRoute = findById(source, preferred);
            if (preferredRoute != null) {
                return copyRoute(preferredRoute);
            }
        }
        List<RouteEntry> ordered = sortedByPriority(source);
        if (ordered.isEmpty()) {
            return null;
        }
        return copyRoute(ordered.get(0));
    }

    /**
     * Matches the id exactly and case-sensitively, skipping null entries, and returns the stored
     * instance itself, not a copy.
     */
    static RouteEntry findById(List<RouteEntry> source, String id) {
        if (source == null || id == null) {
            return null;
        }
        for (RouteEntry route : source) {
            if (route != null && id.equals(route.id)) {
                return route;
            }
        }
        return null;
    }

    /**
     * Builds a new entry from the four fields of source; source must be non-null.
     */
    static RouteEntry copyRoute(RouteEntry source) {
        return new RouteEntry(
                source.id,
                source.url,
                source.priority,
                source.healthPath
        );
    }
}
