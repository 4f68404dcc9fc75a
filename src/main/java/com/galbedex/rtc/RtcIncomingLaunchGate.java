/*
 * Gates incoming-call launches per key: tryAcquire gives one key at a time an active slot, valid
 * for windowMs and named by a nonzero token, while keys passed to markLaunched are refused for
 * recentWindowMs. A holder ends its slot with releaseIfCurrent using its token, or with
 * markLaunched on its key. Expired slots and launch records are dropped lazily, whenever a later
 * call checks the clock. All non-private methods synchronize on the instance.
 */
package com.galbedex.rtc;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class RtcIncomingLaunchGate {
    private final long windowMs;
    private final long recentWindowMs;
    /**
     * Insertion-ordered, so once more than 32 keys are recorded the earliest inserted one is
     * evicted; putting an existing key again updates its time without moving it.
     */
    private final LinkedHashMap<String, Long> recentKeys = new LinkedHashMap<String, Long>() {

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return this.size() > 32;
        }
    };
    private String activeKey;
    private long activeSince;
    /**
     * Zero here means no slot is held; tokenCounter increments on each grant, so a token from an
     * earlier grant no longer matches.
     */
    private long activeToken;
    private long tokenCounter;

    RtcIncomingLaunchGate(long windowMs, long recentWindowMs) {
        this.windowMs = windowMs;
        this.recentWindowMs = recentWindowMs;
    }

    private void clearActiveState() {
        this.activeKey = null;
        this.activeSince = 0L;
        this.activeToken = 0L;
    }

    private static boolean isBlank(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * A clock that moved backwards (now before start) counts as inside the window; e.g. start 1000
     * and duration 500 give true at 900 and 1499, false at 1500.
     */
    private static boolean isWithinWindow(long startMs, long durationMs, long nowMs) {
        return nowMs < startMs || nowMs - startMs < durationMs;
    }

    // Drops every launch record that falls outside the recent window.
    private void pruneRecent(long nowMs) {
        Iterator<Map.Entry<String, Long>> iterator = this.recentKeys.entrySet().iterator();

        while (iterator.hasNext()) {
            if (!isWithinWindow(iterator.next().getValue(), this.recentWindowMs, nowMs)) {
                iterator.remove();
            }
        }

    }

    synchronized void reset() {
        this.clearActiveState();
        this.recentKeys.clear();
    }

    synchronized void releaseActive() {
        this.clearActiveState();
    }

    /**
     * Also clears a slot whose window has passed, so it stops counting as held.
     */
    synchronized boolean isActiveAt(long nowMs) {
        if (isBlank(this.activeKey)) {
            return false;
        } else if (isWithinWindow(this.activeSince, this.windowMs, nowMs)) {
            return true;
        } else {
            this.clearActiveState();
            return false;
        }
    }

    synchronized boolean wasRecentlyLaunched(String key, long nowMs) {
        if (isBlank(key)) {
            return false;
        } else {
            this.pruneRecent(nowMs);
            return this.recentKeys.containsKey(key);
        }
    }

    synchronized void markLaunched(String key, long nowMs) {
        if (!isBlank(key)) {
            this.pruneRecent(nowMs);
            this.recentKeys.put(key, nowMs);
            if (key.equals(this.activeKey)) {
                this.clearActiveState();
            }

        }
    }

    /**
     * Key and token must both match, so a caller holding a token from an earlier grant cannot
     * clear a slot since given to another key.
     */
    synchronized void releaseIfCurrent(String key, long token) {
        if (!isBlank(key) && token != 0L && key.equals(this.activeKey) && token == this.activeToken) {
            this.clearActiveState();
        }
    }

    /**
     * Returns 0 when refused: blank key, key launched within recentWindowMs, or any still-live
     * slot, even for the same key; e.g. windowMs 3000 and a slot taken at 1000, another key gets 0
     * at 3999 and a token at 4000.
     */
    synchronized long tryAcquire(String key, long nowMs) {
        if (isBlank(key)) {
            return 0L;
        } else {
            this.pruneRecent(nowMs);
            if (this.recentKeys.containsKey(key)) {
                return 0L;
            } else {
                if (!isBlank(this.activeKey)) {
                    if (isWithinWindow(this.activeSince, this.windowMs, nowMs)) {
                        return 0L;
                    }

                    this.clearActiveState();
                }

                this.activeKey = key;
                this.activeSince = nowMs;
                ++this.tokenCounter;
                // Zero means "no token", so skip it on wrap-around.
                if (this.tokenCounter == 0L) {
                    this.tokenCounter += 1L;
                }

                this.activeToken = this.tokenCounter;
                return this.activeToken;
            }
        }
    }

    /**
     * Grants only when the snapshot is non-null and reports both complete and current; otherwise
     * returns 0 and leaves state unchanged.
     */
    synchronized long tryAcquireIfReady(String key, long nowMs, RtcSessionSnapshot snapshot) {
        return snapshot != null && snapshot.isComplete() && snapshot.isCurrent() ? this.tryAcquire(key, nowMs) : 0L;
    }
}
