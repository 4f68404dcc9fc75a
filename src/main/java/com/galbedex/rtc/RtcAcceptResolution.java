/*
 * Classifies a server call fact against the call this device tried to accept: this device won the
 * answer, another device did, or the call is still ringing, has ended or cannot be judged.
 */
package com.galbedex.rtc;

abstract class RtcAcceptResolution {
    enum Result {
        MATCHED_WINNER,
        ANSWERED_ELSEWHERE,
        TERMINAL,
        RINGING,
        UNTRUSTED_ACCEPTED,
        INVALID
    }

    static Result resolve(RtcCallInfo fact,
                          String expectedCallId,
                          String expectedUid,
                          String localInstanceId) {
        // Any mismatch in call id, callee uid or participation makes the fact unusable before its
        // state is looked at.
        if (fact == null ||
                RtcJsonUtil.isBlank(expectedCallId) ||
                !expectedCallId.equals(fact.callId) ||
                RtcJsonUtil.isBlank(expectedUid) ||
                !expectedUid.equals(fact.calleeUid) ||
                !fact.isParticipant(expectedUid)) {
            return Result.INVALID;
        }
        if (fact.isRinging()) return Result.RINGING;
        if (fact.isTerminated()) return Result.TERMINAL;
        if (!fact.isAccepted()) return Result.INVALID;
        // An accepted call without a fingerprint for the callee cannot be attributed to any
        // device.
        if (RtcJsonUtil.isBlank(fact.getFingerprintFor(expectedUid))) {
            return Result.UNTRUSTED_ACCEPTED;
        }
        if (fact.matchesLocalFingerprint(expectedUid, localInstanceId)) {
            return Result.MATCHED_WINNER;
        }
        return Result.ANSWERED_ELSEWHERE;
    }
}
