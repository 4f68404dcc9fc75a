package com.chat.base.net.route;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last verified manifest and the API route choices per manifest version, in
 * SharedPreferences. The raw JSON is kept, so the manifest is verified again when it is loaded.
 */
final class RouteManifestCache {

    static final class CachedManifest {
        final String raw;

        CachedManifest(String raw) {
            this.raw = raw;
        }
    }

    private final SharedPreferences prefs;

    RouteManifestCache(Context appContext) {
        prefs = appContext.getSharedPreferences("route_manifest", Context.MODE_PRIVATE);
    }

    /** Null when nothing is stored. */
    CachedManifest loadManifest() {
        String raw = prefs.getString("raw", null);
        return raw == null ? null : new CachedManifest(raw);
    }

    /** False when the write fails. */
    boolean saveManifest(String raw, RouteManifest manifest, long nowMillis) {
        return prefs.edit()
                .putString("raw", raw)
                .putLong("saved_at", nowMillis)
                .commit();
    }

    /** The route in use for this version; null clears it. */
    void saveSelectedApiRoute(long version, String routeId) {
        prefs.edit().putString("selected_api_route_" + version, routeId).apply();
    }

    /** The preferred route for this version: the last one that answered. */
    void saveApiRoute(long version, String routeId) {
        prefs.edit().putString("api_route_" + version, routeId).apply();
    }

    String getApiRouteId(long version) {
        return prefs.getString("api_route_" + version, null);
    }
}
