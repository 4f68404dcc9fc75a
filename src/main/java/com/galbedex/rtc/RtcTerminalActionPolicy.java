/*
 * Maps how a call is being closed, by which side and in what server state, to whether the close
 * stays local or is sent as a global reject or end. A call counts as connected when its state is
 * ACCEPTED or it was answered.
 */
package com.galbedex.rtc;

abstract class RtcTerminalActionPolicy {

    enum Action {
        LOCAL_ONLY,
        REJECT_GLOBAL,
        END_GLOBAL
    }

    enum CallState {
        NO_SERVER_CALL,
        RINGING,
        ACCEPTED
    }

    enum CloseSource {
        EXPLICIT_REJECT,
        EXPLICIT_HANGUP,
        ACTIVITY_DESTROYED,
        ACTIVITY_FINISHING,
        MEDIA_PERMISSION_DENIED,
        LOGOUT,
        RING_TIMEOUT,
        BACK_PRESSED,
        MEDIA_FAILURE,
        LATE_START_SUCCESS,
        ACCEPT_COMPENSATION
    }

    enum Role {
        CALLER,
        CALLEE
    }

    /**
     * Any null role, state or source yields LOCAL_ONLY, as do sources with no case, such as
     * ACTIVITY_DESTROYED, RING_TIMEOUT and BACK_PRESSED.
     */
    static Action resolveAction(Role role,
                                CallState state,
                                boolean answered,
                                CloseSource source,
                                boolean signalingAvailable,
                                boolean serverSessionActive) {
        if (role != null && state != null && source != null) {
            boolean connected = state == CallState.ACCEPTED || answered;
            switch(source) {
                case EXPLICIT_REJECT:
                    // Only a ringing, unconnected callee with signaling can reject globally; e.g.
                    // CALLEE, RINGING, answered false, signaling true gives REJECT_GLOBAL, while
                    // answered true gives LOCAL_ONLY.
                    return signalingAvailable && role == Role.CALLEE && !connected && state == CallState.RINGING ? Action.REJECT_GLOBAL : Action.LOCAL_ONLY;
                case EXPLICIT_HANGUP:
                    if (!signalingAvailable) {
                        return Action.LOCAL_ONLY;
                    }

                    // A ringing caller's hangup ends the call globally even without an active
                    // server session.
                    if (role == Role.CALLER && state == CallState.RINGING) {
                        return Action.END_GLOBAL;
                    }

                    return connected && serverSessionActive ? Action.END_GLOBAL : Action.LOCAL_ONLY;
                case LOGOUT:
                    // Logout ignores signalingAvailable: a connected call ends globally if the
                    // server session is active, and a ringing caller ends it globally.
                    if (connected) {
                        return serverSessionActive ? Action.END_GLOBAL : Action.LOCAL_ONLY;
                    }

                    return role == Role.CALLER && state == CallState.RINGING ? Action.END_GLOBAL : Action.LOCAL_ONLY;
                case MEDIA_PERMISSION_DENIED:
                case MEDIA_FAILURE:
                    return connected && serverSessionActive ? Action.END_GLOBAL : Action.LOCAL_ONLY;
                case LATE_START_SUCCESS:
                    return role == Role.CALLER ? Action.END_GLOBAL : Action.LOCAL_ONLY;
                case ACCEPT_COMPENSATION:
                    return role == Role.CALLEE ? Action.END_GLOBAL : Action.LOCAL_ONLY;
                default:
                    return Action.LOCAL_ONLY;
            }
        } else {
            return Action.LOCAL_ONLY;
        }
    }
}
