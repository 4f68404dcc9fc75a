/*
 * Tracks retry backoff for each route, keyed by a version number and a route id, so failing routes
 * are skipped until their retry time passes. recordFailure grows the delay exponentially from the
 * caller's clock. isRetryAllowed compares the stored retry time with the caller's clock. clear
 * drops one entry and clearVersion drops every entry of a version.
 */
package app.net.route;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public final class RetryBackoffTracker {

    private static final long MAX_BACKOFF_MILLIS = 5 * 60_000L;

    /**
     * Keys look like "version:routeId". compute makes each read-and-update of one key atomic.
     */
    private final ConcurrentHashMap<String, BackoffState> backoffStates = new ConcurrentHashMap<>();

    private static String key(long version, String routeId) {
        return version + ":" + routeId;
    }

    /**
     * The prefix ends with the colon, so clearing version 1 leaves version 12 alone.
     * ConcurrentHashMap allows removal while iterating.
     */
    public void clearVersion(long version) {
        String prefix = version + ":";
        for (Iterator<String> iterator = backoffStates.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            if (key.startsWith(prefix)) {
                backoffStates.remove(key);
            }
        }
    }

    /**
     * A route with no recorded failure is allowed, and so is a route whose retry time equals the
     * current time.
     */
    public boolean isRetryAllowed(long version, String routeId, long nowMillis) {
        BackoffState state = backoffStates.get(key(version, routeId));
        return state == null || state.retryAtMillis <= nowMillis;
    }

    public void recordFailure(long version, String routeId, long nowMillis) {
        String key = key(version, routeId);
        backoffStates.compute(key, (ignored, existing) -> {
            // attempts are capped at 16; the delay doubles from 30 s up to the maximum
            int exponent = existing == null ? 1 : Math.min(existing.attempts + 1, 16);
            // Successive failures give 30 s, 60 s, 120 s and 240 s. The fifth doubles to 480 s and
            // is clamped to 300 s, and every later failure stays at 300 s from the failure time.
            long delay = 30_000L;
            for (int i = 1; i < exponent; i++) {
                delay = Math.min(MAX_BACKOFF_MILLIS, delay * 2);
            }
            return new BackoffState(exponent, nowMillis + delay);
        });
    }

    public void clear(long version, String routeId) {
        backoffStates.remove(key(version, routeId));
    }

    private static final class BackoffState {
        final int attempts;
        final long retryAtMillis;

        BackoffState(int attempts, long retryAtMillis) {
            this.attempts = attempts;
            this.retryAtMillis = retryAtMillis;
        }
    }
}
