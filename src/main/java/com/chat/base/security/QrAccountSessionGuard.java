package com.chat.base.security;

/**
 * Binds a scanned QR code's confirmation to the account that scanned it and to the code's expiry
 * (epoch seconds), and lets one submit run at a time. A code with no bound account or no expiry is
 * invalid.
 */
public class QrAccountSessionGuard {
    public enum Decision {
        READY, ACCOUNT_MISMATCH, EXPIRED, INVALID, ALREADY_SUBMITTING, COMPLETED
    }

    private final String boundUid;
    private final long expiresAtSeconds;
    private boolean submitting;
    private boolean completed;

    public QrAccountSessionGuard(String boundUid, long expiresAtSeconds) {
        this.boundUid = boundUid;
        this.expiresAtSeconds = expiresAtSeconds;
    }

    public synchronized Decision evaluate(String currentUid, long nowSeconds) {
        if (boundUid == null || boundUid.isEmpty() || expiresAtSeconds <= 0) {
            return Decision.INVALID;
        }
        if (!boundUid.equals(currentUid)) {
            return Decision.ACCOUNT_MISMATCH;
        }
        if (nowSeconds >= expiresAtSeconds) {
            return Decision.EXPIRED;
        }
        if (completed) {
            return Decision.COMPLETED;
        }
        return submitting ? Decision.ALREADY_SUBMITTING : Decision.READY;
    }

    /** READY starts a submit; any other decision leaves the guard as it is. */
    public synchronized Decision beginSubmit(String currentUid, long nowSeconds) {
        Decision decision = evaluate(currentUid, nowSeconds);
        if (decision == Decision.READY) {
            submitting = true;
        }
        return decision;
    }

    /** A failed submit frees the guard for another. */
    public synchronized void releaseSubmit() {
        submitting = false;
    }

    public synchronized void markCompleted() {
        submitting = false;
        completed = true;
    }
}
