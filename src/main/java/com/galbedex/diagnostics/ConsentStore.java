package com.galbedex.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;

final class ConsentStore {
    static final class PendingWithdrawal {
        final String policyVersion;
        final long revision;

        PendingWithdrawal(String policyVersion, long revision) {
            this.policyVersion = policyVersion == null ? "" : policyVersion;
            this.revision = revision;
        }

        static PendingWithdrawal empty() {
            return new PendingWithdrawal("", -1);
        }

        boolean isValid() {
            return !policyVersion.isEmpty() && revision >= 0;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof PendingWithdrawal)) {
                return false;
            }
            PendingWithdrawal that = (PendingWithdrawal) other;
            return policyVersion.equals(that.policyVersion) && revision == that.revision;
        }

        @Override
        public int hashCode() {
            return 31 * policyVersion.hashCode() + Long.hashCode(revision);
        }
    }

    static final class AccountSnapshot {
        final int pendingValue;
        final long generation;
        final long baseRevision;
        final int state;
        final long revision;

        AccountSnapshot(int pendingValue,
                        long generation,
                        long baseRevision,
                        int state,
                        long revision) {
            this.pendingValue = pendingValue;
            this.generation = generation;
            this.baseRevision = baseRevision;
            this.state = state;
            this.revision = revision;
        }

        static AccountSnapshot empty() {
            return new AccountSnapshot(-1, -1, -1, 0, -1);
        }

        static AccountSnapshot withDecision(AccountSnapshot base,
                                            boolean granted,
                                            long generation,
                                            long baseRevision) {
            return new AccountSnapshot(granted ? 1 : 0,
                    generation,
                    baseRevision,
                    2,
                    base.revision);
        }
    }

    private final SharedPreferences prefs;

    ConsentStore(Context context) {
        prefs = context.getSharedPreferences("enterprise_diagnostics_consent",
                Context.MODE_PRIVATE);
    }

    String acceptedPolicyUrl(String policyVersion) {
        if (!isAcceptedPolicy(policyVersion)) {
            return "";
        }
        return prefs.getString("accepted_policy_url", "");
    }

    void recordAcceptedPolicy(String policyVersion, String policyUrl) {
        String accepted = PolicyUrls.normalizePolicyUrl(policyUrl);
        if (policyVersion == null
                || policyVersion.isEmpty()
                || accepted.isEmpty()) {
            return;
        }
        prefs.edit()
                .putString("accepted_policy_version", policyVersion)
                .putString("accepted_policy_url", accepted)
                .putLong("accepted_policy_at_ms", System.currentTimeMillis())
                .remove("accepted_policy_claimed_scope")
                .commit();
    }

    int getAccountState(String userId, String originSha256, String policyVersion) {
        String key = scopeKey(userId, originSha256, policyVersion);
        if (key.isEmpty()) {
            return 0;
        }
        return prefs.getInt("account_state_" + key, 0);
    }

    int getPendingState(String userId, String originSha256, String policyVersion) {
        String key = scopeKey(userId, originSha256, policyVersion);
        if (key.isEmpty()) {
            return -1;
        }
        return prefs.getInt("account_pending_" + key, -1);
    }

    long getEffectiveAt(String userId, String originSha256, String policyVersion) {
        String key = scopeKey(userId, originSha256, policyVersion);
        if (key.isEmpty()) {
            return 0;
        }
        return prefs.getLong("account_effective_at_" + key, 0);
    }

    boolean isAcceptedPolicy(String policyVersion) {
        String accepted = prefs.getString("accepted_policy_url", "");
        return policyVersion != null
                && !policyVersion.isEmpty()
                && policyVersion.equals(prefs.getString("accepted_policy_version", ""))
                && !PolicyUrls.normalizePolicyUrl(accepted).isEmpty();
    }

    boolean matchesAcceptedPolicy(String policyVersion, String policyUrl) {
        String candidate = PolicyUrls.normalizePolicyUrl(policyUrl);
        if (candidate.isEmpty() || !isAcceptedPolicy(policyVersion)) {
            return false;
        }
        String accepted = PolicyUrls.normalizePolicyUrl(
                prefs.getString("accepted_policy_url", ""));
        return candidate.equals(accepted);
    }

    long acceptedPolicyTime(String policyVersion) {
        return isAcceptedPolicy(policyVersion) ? prefs.getLong("accepted_policy_at_ms", 0) : 0;
    }

    boolean isGranted(String userId, String originSha256, String policyVersion) {
        return getAccountState(userId, originSha256, policyVersion) == 1
                && getPendingState(userId, originSha256, policyVersion) == -1;
    }

    synchronized long requestDecision(String userId,
                                      String originSha256,
                                      String policyVersion,
                                      boolean granted) {
        String key = scopeKey(userId, originSha256, policyVersion);
        if (key.isEmpty()) {
            return -1;
        }
        int pending = prefs.getInt("account_pending_" + key, -1);
        if (!ConsentReconciliation.isDecisionAllowed(pending, granted)) {
            return -1;
        }
        long revision = prefs.getLong("account_revision_" + key, 0);
        return commitDecision(key, userId, originSha256, policyVersion, granted, revision);
    }

    synchronized long requestDecisionAtRevision(String userId,
                                                String originSha256,
                                                String policyVersion,
                                                boolean granted,
                                                long revision,
                                                AccountSnapshot expectedSnapshot) {
        String key = scopeKey(userId, originSha256, policyVersion);
        if (key.isEmpty()
                || revision < 0
                || expectedSnapshot == null
                || !isConsistent(key, expectedSnapshot)
                || !ConsentReconciliation.isDecisionAllowed(
                        expectedSnapshot.pendingValue, granted)) {
            return -1;
        }
        return commitDecision(key, userId, originSha256, policyVersion, granted, revision);
    }

    private long commitDecision(String key,
                                String userId,
                                String originSha256,
                                String policyVersion,
                                boolean granted,
                                long revision) {
        long generation = prefs.getLong("account_decision_generation_" + key, 0) + 1;
        if (generation <= 0) {
            return -1;
        }
        SharedPreferences.Editor edit = prefs.edit()
                .putInt("account_state_" + key, 2)
                .putInt("account_pending_" + key, granted ? 1 : 0)
                .putLong("account_pending_base_revision_" + key, revision)
                .putLong("account_decision_generation_" + key, generation);
        if (!granted) {
            String withdrawalKey = withdrawalKey(userId, originSha256);
            edit.putBoolean("account_withdrawn_" + withdrawalKey, true)
                    .putString(
                            "account_pending_withdraw_policy_" + withdrawalKey,
                            policyVersion)
                    .putLong("account_pending_withdraw_revision_"
                            + withdrawalKey, revision);
        }
        return edit.commit() ? generation : -1;
    }

    synchronized boolean recordDecision(String userId,
                                        String originSha256,
                                        String policyVersion,
                                        boolean granted,
                                        AccountSnapshot expectedSnapshot,
                                        long effectiveAt,
                                        long serverRevision) {
        String key = scopeKey(userId, originSha256, policyVersion);
        if (key.isEmpty()
                || expectedSnapshot == null
                || expectedSnapshot.pendingValue != (granted ? 1 : 0)
                || !isConsistent(key, expectedSnapshot)) {
            return false;
        }
        return applyRevision(key,
                userId,
                originSha256,
                policyVersion,
                granted,
                effectiveAt,
                serverRevision);
    }

    synchronized boolean recordDecisionUnchecked(String userId,
                                                 String originSha256,
                                                 String policyVersion,
                                                 AccountSnapshot expectedSnapshot,
                                                 boolean granted,
                                                 long effectiveAt,
                                                 long serverRevision) {
        String key = scopeKey(userId, originSha256, policyVersion);
        if (key.isEmpty() || expectedSnapshot == null
                || !isConsistent(key, expectedSnapshot)) {
            return false;
        }
        return applyRevision(key,
                userId,
                originSha256,
                policyVersion,
                granted,
                effectiveAt,
                serverRevision);
    }

    private boolean applyRevision(String key,
                                  String userId,
                                  String originSha256,
                                  String policyVersion,
                                  boolean granted,
                                  long effectiveAt,
                                  long serverRevision) {
        if (serverRevision < 0) {
            return false;
        }
        long stored = prefs.getLong("account_revision_" + key, 0);
        if (serverRevision < stored) {
            return false;
        }
        int state = granted ? 1 : 2;
        SharedPreferences.Editor edit = prefs.edit()
                .putInt("account_state_" + key, state)
                .putLong("account_revision_" + key, serverRevision)
                .remove("account_pending_" + key)
                .remove("account_pending_base_revision_" + key);
        if (granted) {
            edit.putLong("account_effective_at_" + key, maxNonNegative(
                    effectiveAt,
                    acceptedPolicyTime(policyVersion)));
            edit.remove("account_withdrawn_" + withdrawalKey(userId, originSha256));
        } else {
            edit.remove("account_effective_at_" + key);
            if (effectiveAt > 0) {
                edit.putBoolean("account_withdrawn_" + withdrawalKey(
                        userId,
                        originSha256), true);
            }
            String withdrawalKey = withdrawalKey(userId, originSha256);
            String pending = prefs.getString(
                    "account_pending_withdraw_policy_" + withdrawalKey, "");
            if (policyVersion.equals(pending)) {
                edit.remove("account_pending_withdraw_policy_" + withdrawalKey)
                        .remove("account_pending_withdraw_revision_"
                                + withdrawalKey);
            }
        }
        return edit.commit();
    }

    synchronized boolean resetAccount(String userId,
                                      String originSha256,
                                      String policyVersion,
                                      AccountSnapshot expectedSnapshot,
                                      long freshAccountRevision,
                                      boolean restorePendingWithdrawal) {
        String key = scopeKey(userId, originSha256, policyVersion);
        if (key.isEmpty()
                || expectedSnapshot == null
                || !isConsistent(key, expectedSnapshot)) {
            return false;
        }
        SharedPreferences.Editor edit = prefs.edit()
                .putInt("account_state_" + key, 0)
                .putLong("account_revision_" + key, Math.max(0, freshAccountRevision))
                .remove("account_effective_at_" + key)
                .remove("account_pending_" + key)
                .remove("account_pending_base_revision_" + key);
        if (restorePendingWithdrawal) {
            edit.putBoolean("account_withdrawn_" + withdrawalKey(userId, originSha256), true);
        }
        return edit.commit();
    }

    synchronized boolean revokeConsent(String userId,
                                       String originSha256,
                                       String policyVersion,
                                       AccountSnapshot expectedSnapshot) {
        String key = scopeKey(userId, originSha256, policyVersion);
        if (key.isEmpty()
                || expectedSnapshot == null
                || expectedSnapshot.pendingValue != 1
                || !isConsistent(key, expectedSnapshot)) {
            return false;
        }
        return applyRevision(key, userId, originSha256, policyVersion, false, 0,
                expectedSnapshot.revision);
    }

    synchronized boolean isStillGranted(String userId,
                                        String originSha256,
                                        String policyVersion,
                                        AccountSnapshot expectedSnapshot) {
        String key = scopeKey(userId, originSha256, policyVersion);
        if (key.isEmpty()
                || expectedSnapshot == null
                || expectedSnapshot.pendingValue != -1
                || expectedSnapshot.state != 1) {
            return false;
        }
        return isConsistent(key, expectedSnapshot);
    }

    synchronized AccountSnapshot getSnapshot(String userId,
                                             String originSha256,
                                             String policyVersion) {
        String key = scopeKey(userId, originSha256, policyVersion);
        return key.isEmpty()
                ? AccountSnapshot.empty()
                : readSnapshot(key);
    }

    synchronized boolean withdrawWithPolicy(String userId,
                                            String originSha256,
                                            PendingWithdrawal pending,
                                            long effectiveAt,
                                            long serverRevision) {
        if (pending == null || !pending.isValid() || serverRevision < 0) {
            return false;
        }
        String withdrawalKey = withdrawalKey(userId, originSha256);
        PendingWithdrawal current = getPendingWithdrawal(userId, originSha256);
        if (withdrawalKey.isEmpty() || !current.equals(pending)) {
            return false;
        }
        String scopeKey = scopeKey(userId, originSha256, pending.policyVersion);
        if (scopeKey.isEmpty()) {
            return false;
        }
        long stored = prefs.getLong("account_revision_" + scopeKey, 0);
        if (serverRevision < stored) {
            return false;
        }
        return prefs.edit()
                .putInt("account_state_" + scopeKey, 2)
                .putLong("account_revision_" + scopeKey, serverRevision)
                .remove("account_effective_at_" + scopeKey)
                .remove("account_pending_" + scopeKey)
                .remove("account_pending_base_revision_" + scopeKey)
                .putBoolean("account_withdrawn_" + withdrawalKey, true)
                .remove("account_pending_withdraw_policy_" + withdrawalKey)
                .remove("account_pending_withdraw_revision_" + withdrawalKey)
                .commit();
    }

    synchronized boolean claimScope(String userId, String originSha256, String policyVersion) {
        if (!isAcceptedPolicy(policyVersion)) {
            return false;
        }
        String scopeKey = scopeKey(userId, originSha256, policyVersion);
        if (scopeKey.isEmpty()) {
            return false;
        }
        if (prefs.getBoolean("account_withdrawn_" + withdrawalKey(userId, originSha256), false)) {
            return false;
        }
        String claimed = prefs.getString("accepted_policy_claimed_scope", "");
        if (!claimed.isEmpty()) {
            return claimed.equals(scopeKey);
        }
        return prefs.edit()
                .putString("accepted_policy_claimed_scope", scopeKey)
                .commit();
    }

    synchronized PendingWithdrawal getPendingWithdrawal(String userId, String originSha256) {
        String key = withdrawalKey(userId, originSha256);
        if (key.isEmpty()) {
            return PendingWithdrawal.empty();
        }
        String policy = prefs.getString("account_pending_withdraw_policy_" + key, "");
        return policy == null || policy.isEmpty()
                ? PendingWithdrawal.empty()
                : new PendingWithdrawal(
                        policy,
                        Math.max(0,
                                prefs.getLong("account_pending_withdraw_revision_"
                                        + key, 0)));
    }

    static String scopeKey(String userId, String originSha256, String policyVersion) {
        if (userId == null || userId.isEmpty()
                || originSha256 == null || originSha256.isEmpty()
                || policyVersion == null || policyVersion.isEmpty()) {
            return "";
        }
        return TextSanitizer.sha256Hex(originSha256
                + "\u0000" + userId
                + "\u0000" + policyVersion);
    }

    static String withdrawalKey(String userId, String originSha256) {
        if (userId == null || userId.isEmpty()
                || originSha256 == null || originSha256.isEmpty()) {
            return "";
        }
        return TextSanitizer.sha256Hex(originSha256 + "\u0000" + userId);
    }

    static long maxNonNegative(long first, long second) {
        return Math.max(Math.max(0, first), Math.max(0, second));
    }

    private boolean isConsistent(String key, AccountSnapshot expected) {
        AccountSnapshot current = readSnapshot(key);
        return ConsentReconciliation.isStateEqual(
                current.pendingValue,
                current.generation,
                current.baseRevision,
                current.state,
                current.revision,
                expected.pendingValue,
                expected.generation,
                expected.baseRevision,
                expected.state,
                expected.revision);
    }

    private AccountSnapshot readSnapshot(String key) {
        return new AccountSnapshot(
                prefs.getInt("account_pending_" + key, -1),
                prefs.getLong("account_decision_generation_" + key, 0),
                prefs.getLong("account_pending_base_revision_" + key, 0),
                prefs.getInt("account_state_" + key, 0),
                prefs.getLong("account_revision_" + key, 0));
    }
}
