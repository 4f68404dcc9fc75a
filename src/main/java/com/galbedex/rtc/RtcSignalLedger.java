/*
 * Decides per call id whether a signaling event is new enough to act on, returning true only the
 * first time it is accepted. Events with an event id are first de-duplicated by it, then ordered
 * by version. State is kept for at most 128 call ids, dropping the least recently touched.
 */
package com.galbedex.rtc;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class RtcSignalLedger {

    private final LinkedHashMap<String, ConversationState> conversations = new LinkedHashMap<String, ConversationState>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ConversationState> eldest) {
            return size() > 128;
        }
    };

    synchronized void clearAll() {
        conversations.clear();
    }

    synchronized boolean acceptSignal(RtcEvent event) {
        if (event == null) return false;
        ConversationState state = conversations.computeIfAbsent(event.callId,
                ignored -> new ConversationState());
        if (!RtcJsonUtil.isBlank(event.eventId) && !state.seenEventIds.add(event.eventId)) {
            return false;
        }
        // Once any terminal action has been accepted, later invites for that call are refused.
        if (state.terminalSeen && "invite".equals(event.action)) {
            return false;
        }
        // Unversioned events count once per action, and only until a versioned event has been
        // accepted for the call.
        if (event.version <= 0L) {
            if (state.latestSequence > 0L) {
                return false;
            }
            boolean added = state.acceptedTypes.add(event.action);
            if (added && isTerminalAction(event.action)) {
                state.terminalSeen = true;
            }
            return added;
        }
        // Older versions are stale; a newer version resets the per-version set, so the same action
        // can be accepted again once per version.
        if (event.version < state.latestSequence) {
            return false;
        }
        if (event.version > state.latestSequence) {
            state.latestSequence = event.version;
            state.seenEvents.clear();
        }
        // A versioned invite is refused if an unversioned invite was accepted earlier, since
        // acceptedTypes is filled only on the unversioned path.
        if ("invite".equals(event.action) && state.acceptedTypes.contains("invite")) {
            state.seenEvents.add(event.version + ":" + event.action);
            return false;
        }
        boolean added = state.seenEvents.add(event.version + ":" + event.action);
        if (added && isTerminalAction(event.action)) {
            state.terminalSeen = true;
        }
        return added;
    }

    private static boolean isTerminalAction(String action) {
        return "rejected".equals(action)
                || "ended".equals(action)
                || "expired".equals(action)
                || "answered_elsewhere".equals(action);
    }

    private static final class ConversationState {
        long latestSequence;
        boolean terminalSeen;
        final Set<String> acceptedTypes = new HashSet<>();
        final Set<String> seenEvents = new HashSet<>();
        final Set<String> seenEventIds = new HashSet<>();
    }
}
