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
     * wins next. Otherwise a positive local revision means disable, while zero or less means
     * create.
     */
    static Action resolveAction(String localPolicyVersion,
                                String serverPolicyVersion,
                                boolean serverAccepted,
                                long localRevision) {
        if (localPolicyVersion == null || !localPolicyVersion.equals(serverPolicyVersion)) {
            return Action.POLICY_MISMATCH;
        }
        if (serverAccepted) {
            return Action.ACCEPT_SERVER_STATE;
        }
        return localRevision > 0L ? Action.DISABLE_SERVER_STATE : Action.CREATE_INITIAL_ACCEPTANCE;
    }

    static boolean isAcceptanceConsistent(boolean localAccepted,
                                          String localPolicyVersion,
                                          String serverPolicyVersion,
                                          boolean serverAccepted) {
        // Local acceptance needs server acceptance under the same version. Local refusal only
        // needs the server not to accept, whatever its version.
        return localAccepted
                ? serverAccepted && localPolicyVersion != null
                && localPolicyVersion.equals(serverPolicyVersion)
                : !serverAccepted;
    }

    static boolean isStateEqual(int localConsent,
                                long localRevision,
                                long localObservedAt,
                                int localCode,
                                long localValue,
                                int serverConsent,
                                long serverRevision,
                                long serverObservedAt,
                                int serverCode,
                                long serverValue) {
        return localConsent == serverConsent
                && localRevision == serverRevision
                && localObservedAt == serverObservedAt
                && localCode == serverCode
                && localValue == serverValue;
    }

    /**
     * A zero count is invalid only under an exact contract.
     */
    static boolean hasValidCount(int count, boolean exactContract) {
        return !exactContract || count != 0;
    }

    static boolean isRevisionMatch(long reportRevision, long localRevision) {
        // Negative revisions never match, even when both sides are equal.
        return reportRevision >= 0L && reportRevision == localRevision;
    }
}
