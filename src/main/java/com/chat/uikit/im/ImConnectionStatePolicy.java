/*
 * Maps a raw connection state code and reason string onto a small State enum, and supplies the
 * blank-string test used when checking refreshed tokens.
 */
package com.chat.uikit.im;

public abstract class ImConnectionStatePolicy {
    public enum State {
        CONNECTED,
        CONNECTING,
        SYNCING,
        NETWORK_UNAVAILABLE,
        AUTHENTICATION_FAILED,
        TRANSPORT_FAILED,
        KICKED,
        UNKNOWN
    }

    public static boolean isNotBlank(String value) {
        // Null, empty and whitespace-only strings all count as blank.
        return value != null && !value.trim().isEmpty();
    }

    public static State stateOf(int rawState, String rawReason) {
        // The checks run in order, so the "NoNetwork" reason is looked at only after codes 1, 6, 4
        // and 3 are ruled out. For example, (0, "NoNetwork") gives NETWORK_UNAVAILABLE rather than
        // an auth or transport failure.
        if (rawState == 1 || rawState == 6) {
            return State.CONNECTED;
        }
        if (rawState == 4) {
            return State.CONNECTING;
        }
        if (rawState == 3) {
            return State.SYNCING;
        }
        if (rawState == 5 || "NoNetwork".equals(rawReason)) {
            return State.NETWORK_UNAVAILABLE;
        }
        if (rawState == 0) {
            return "ReasonAuthFail".equals(rawReason)
                    ? State.AUTHENTICATION_FAILED
                    : State.TRANSPORT_FAILED;
        }
        if (rawState == 2) {
            return State.KICKED;
        }
        return State.UNKNOWN;
    }

    public static boolean isAuthFailed(State state) {
        return state == State.AUTHENTICATION_FAILED;
    }
}
