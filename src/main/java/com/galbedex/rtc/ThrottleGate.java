/*
 * Lets a new positive key through at once, and the same key again only after intervalMs; only the
 * last key is remembered.
 */
package com.galbedex.rtc;

final class ThrottleGate {
    private final long intervalMs;
    private long lastKey;
    private long lastTime;

    ThrottleGate(long intervalMs) {
        this.intervalMs = Math.max(0L, intervalMs);
    }

    synchronized boolean allow(long key, long nowMs) {
        if (key <= 0L) {
            return false;
        }
        if (lastKey != key) {
            lastKey = key;
            lastTime = nowMs;
            return true;
        }
        // A clock that went backwards lets the call through and restarts the interval.
        if (nowMs >= lastTime && nowMs - lastTime < intervalMs) {
            return false;
        }
        lastTime = nowMs;
        return true;
    }

    synchronized void reset() {
        lastKey = 0L;
        lastTime = 0L;
    }
}
