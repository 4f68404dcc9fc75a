/*
 * Pure static checks for reconciling local consent with server state: choosing an action, testing
 * agreement, comparing five-field snapshots, gating decisions on a pending value, and matching
 * revisions.
 */
package com.galbedex.diagnostics;

abstract class ConsentReconciliation {
    enum Action {
        ACCEPT_SERVER_STATE,
        DISABLE_SERVER_STATE,
        CREATE_INITIAL_ACCEPTANCE,
        POLICY_MISMATCH
    }

    /**
     * Versions must match exactly, and a null local version always mismatches. Server acceptance
     * wins next. Otherwise a positive server decision time means disable, while zero or less means
     * create.
     */
    static Action resolveAction(String localPolicyVersion,
                                String serverPolicyVersion,
                                boolean serverAccepted,
                                long serverDecidedAtMs) {
        // A null server version also mismatches here, since equals is false for null, and versions
        // that differ only in case mismatch too.
        if (localPolicyVersion == null || !localPolicyVersion.equals(serverPolicyVersion)) {
            return Action.POLICY_MISMATCH;
        }
        if (serverAccepted) {
            return Action.ACCEPT_SERVER_STATE;
        }
        // Example: not accepted with decision time 0 gives CREATE_INITIAL_ACCEPTANCE, and any
        // positive time gives DISABLE_SERVER_STATE; negative times also create.
        return serverDecidedAtMs > 0L ? Action.DISABLE_SERVER_STATE : Action.CREATE_INITIAL_ACCEPTANCE;
    }

    static boolean isAcceptanceConsistent(boolean localAccepted,
                                          String localPolicyVersion,
                                          String serverPolicyVersion,
                                          boolean serverAccepted) {
        // A local acceptance needs a server acceptance with the same non-null version; a local
        // decline is consistent whenever the server has not accepted, whatever the versions.
        return localAccepted
                ? serverAccepted && localPolicyVersion != null
                && localPolicyVersion.equals(serverPolicyVersion)
                : !serverAccepted;
    }

    static boolean isStateEqual(int currentPending,
                                long currentGeneration,
                                long currentBaseRevision,
                                int currentState,
                                long currentRevision,
                                int expectedPending,
                                long expectedGeneration,
                                long expectedBaseRevision,
                                int expectedState,
                                long expectedRevision) {
        // Any single differing pair, such as a bumped revision, makes the snapshots unequal.
        return currentPending == expectedPending
                && currentGeneration == expectedGeneration
                && currentBaseRevision == expectedBaseRevision
                && currentState == expectedState
                && currentRevision == expectedRevision;
    }

    /**
     * An enable is refused only while a disable (pending 0) waits.
     */
    static boolean isDecisionAllowed(int pending, boolean granted) {
        // Example: granted with pending 0 is refused, while granted with pending 1, or any
        // decline, is allowed.
        return !granted || pending != 0;
    }

    static boolean isRevisionMatch(long baseRevision, long serverRevision) {
        // A negative base never matches, so -1 against a server -1 is false.
        return baseRevision >= 0L && baseRevision == serverRevision;
    }
}
