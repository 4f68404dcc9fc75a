/*
 * Maps media permission results to continue or finish; proceeding needs audio, plus video only
 * when video is required.
 */
package com.galbedex.rtc;

abstract class RtcMediaPermissionGate {

    enum Decision {
        CONTINUE,
        FINISH_LOCAL
    }

    static Decision toDecision(boolean granted) {
        return granted ? Decision.CONTINUE : Decision.FINISH_LOCAL;
    }

    static boolean canProceed(boolean audioGranted, boolean videoRequired, boolean videoGranted) {
        return audioGranted && (!videoRequired || videoGranted);
    }
}
