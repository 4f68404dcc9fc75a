/*
 * Immutable record of route state: status, manifest version and expiry, chosen route id and a
 * reason code.
 */
package com.chat.base.net.route;

public final class RouteStatusSnapshot {

    public enum Status {
        DISABLED,
        INITIALIZING,
        USING_VERIFIED_CACHE,
        USING_FRESH_MANIFEST,
        UNAVAILABLE
    }

    public final Status status;
    public final long version;
    public final String routeId;
    public final String expiresAt;
    public final String reason;

    /**
     * The constructor takes expiry before route id, the reverse of the field order.
     */
    RouteStatusSnapshot(Status status, long version, String expiresAt, String routeId, String reason) {
        this.status = status;
        this.version = version;
        this.expiresAt = expiresAt;
        this.routeId = routeId;
        this.reason = reason;
    }

    /**
     * Usable only in one of the two manifest-backed statuses, with a positive version, a non-blank
     * route id, and an expiry that isExpired does not reject at the given time.
     */
    public boolean isUsableAt(long timestampMs) {
        return (status == Status.USING_VERIFIED_CACHE || status == Status.USING_FRESH_MANIFEST) &&
                version > 0 && routeId != null && !routeId.trim().isEmpty() && !RouteManifestValidator.isExpired(expiresAt, timestampMs);
    }
}
