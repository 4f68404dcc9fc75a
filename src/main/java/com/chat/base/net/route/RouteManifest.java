package com.chat.base.net.route;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The signed route manifest, as Gson maps it from the JSON keys.
 */
public final class RouteManifest {
    public long version;
    @SerializedName("issued_at")
    public String issuedAt;
    @SerializedName("expires_at")
    public String expiresAt;
    @SerializedName("min_app_version")
    public long minAppVersion;
    @SerializedName("api_routes")
    public List<RouteEntry> apiRoutes;
    @SerializedName("im_routes")
    public List<RouteEntry> imRoutes;
    @SerializedName("api_failover_policy")
    public ApiFailoverPolicy apiFailover;
    @SerializedName("key_id")
    public String keyId;
    public Signature signature;

    public static class ApiFailoverPolicy {
        public boolean enabled;
        public String mode;
        @SerializedName("rollout_percent")
        public int rolloutPercent;
        @SerializedName("login_failover_enabled")
        public boolean loginEnabled;
        @SerializedName("login_rollout_percent")
        public int loginRolloutPercent;
    }

    public static class Signature {
        public String algorithm;
        public String value;
    }

    /**
     * The exact text that is signed: one "key=value" line per field, each ending in "\n", in this
     * order; a failover policy or route is one line of "|"-joined values, routes in list order.
     * The validator refuses "\n", "\r", "|" and "=" inside route values, so no value can forge a
     * line or a field. The signature itself is left out.
     */
    public String toCanonicalString() {
        StringBuilder text = new StringBuilder()
                .append("version=").append(version).append('\n')
                .append("issued_at=").append(issuedAt).append('\n')
                .append("expires_at=").append(expiresAt).append('\n')
                .append("min_app_version=").append(minAppVersion).append('\n')
                .append("key_id=").append(keyId).append('\n');
        if (apiFailover != null) {
            text.append("api_failover_policy=").append(apiFailover.enabled)
                    .append('|').append(apiFailover.mode)
                    .append('|').append(apiFailover.rolloutPercent)
                    .append('|').append(apiFailover.loginEnabled)
                    .append('|').append(apiFailover.loginRolloutPercent).append('\n');
        }
        appendRoutes(text, "api_route=", apiRoutes);
        appendRoutes(text, "im_route=", imRoutes);
        return text.toString();
    }

    private static void appendRoutes(StringBuilder text, String key, List<RouteEntry> routes) {
        if (routes == null) {
            return;
        }
        for (RouteEntry route : routes) {
            text.append(key).append(route.id)
                    .append('|').append(route.url)
                    .append('|').append(route.priority)
                    .append('|').append(route.healthPath).append('\n');
        }
    }
}
