/*
 * Tracks the strongest terminal action taken so far, so that each one passes at most once. null
 * and LOCAL_ONLY never pass, and neither does a repeat. After END_GLOBAL nothing passes, and after
 * REJECT_GLOBAL only END_GLOBAL passes. A true result means the caller should perform nextAction.
 */
package com.galbedex.rtc;

final class RtcTerminalActionGate {
    private RtcTerminalActionPolicy.Action currentAction = RtcTerminalActionPolicy.Action.LOCAL_ONLY;

    synchronized boolean transition(RtcTerminalActionPolicy.Action nextAction) {
        if (nextAction == null || nextAction == RtcTerminalActionPolicy.Action.LOCAL_ONLY) {
            return false;
        }
        if (currentAction == nextAction || currentAction == RtcTerminalActionPolicy.Action.END_GLOBAL) {
            return false;
        }
        if (currentAction == RtcTerminalActionPolicy.Action.REJECT_GLOBAL
                && nextAction != RtcTerminalActionPolicy.Action.END_GLOBAL) {
            return false;
        }
        currentAction = nextAction;
        return true;
    }
}
