/*
 * Fixes a ring deadline for each call id at its first remainingMs query, timeoutMs later, and
 * reports the time left until it. A blank id always gets the full timeout and stores nothing.
 * cancel and clearAll forget deadlines, and at most maxEntries call ids are kept.
 */
package com.galbedex.rtc;

import java.util.LinkedHashMap;
import java.util.Map;

final class RtcRingDeadlineGate {
    private final long timeoutMs;

    private final int maxEntries;

    /**
     * Access-ordered, so the least recently queried call id is evicted once size exceeds
     * maxEntries; an evicted id gets a fresh deadline on its next query.
     */
    private final LinkedHashMap<String, Long> deadlines = new LinkedHashMap<String, Long>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > maxEntries;
        }
    };

    RtcRingDeadlineGate(long timeoutMs, int maxEntries) {
        if (timeoutMs <= 0) {
            throw new IllegalArgumentException("timeoutMs must be positive");
        }
        if (maxEntries <= 0) {
            throw new IllegalArgumentException("maxEntries must be positive");
        }
        this.timeoutMs = timeoutMs;
        this.maxEntries = maxEntries;
    }

    synchronized void clearAll() {
        deadlines.clear();
    }

    synchronized void cancel(String callId) {
        if (callId == null || callId.isEmpty()) return;
        deadlines.remove(callId);
    }

    synchronized long remainingMs(String callId, long nowMs) {
        if (callId == null || callId.isEmpty()) {
            return timeoutMs;
        }
        long safeNow = Math.max(0L, nowMs);
        Long deadline = deadlines.get(callId);
        if (deadline == null) {
            // Saturates at Long.MAX_VALUE instead of overflowing; e.g. timeoutMs 30000 and a first
            // query at 1000 store 31000, so a query at 25000 returns 6000 and one at 40000 returns
            // 0.
            deadline = safeNow <= Long.MAX_VALUE - timeoutMs
                    ? safeNow + timeoutMs
                    : Long.MAX_VALUE;
            deadlines.put(callId, deadline);
        }
        return Math.max(0L, deadline - safeNow);
    }
}
