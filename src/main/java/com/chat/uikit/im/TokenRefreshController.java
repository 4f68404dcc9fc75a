/*
 * Runs at most one token fetch at a time and retries it a bounded number of times. A host applies
 * tokens and runs timers. requestRefresh starts an attempt, and the fetch callback then hands the
 * token to host.tryApplyToken, schedules a delayed retry, or ends the cycle as failed. All flags
 * and the generation counter are guarded by lock. Every asynchronous path carries the generation
 * it began with, so stale callbacks, timers and submit reports do nothing after a newer attempt or
 * a reset.
 */
package com.chat.uikit.im;

public final class TokenRefreshController {
    public interface TokenCallback {
        void onToken(String token);

        void onError(int statusCode);

        void onCancel();
    }

    public interface TokenFetcher {
        void fetch(TokenCallback callback);
    }

    public interface RefreshHost {
        void onRefreshBegin();

        boolean tryApplyToken(String token, Object previousToken,
                              long expectedGeneration);

        void onFailed();

        void onGiveUp();

        void scheduleRetryTask(long expectedGeneration, long delayMs, Runnable task);

        Object getCurrentToken();
    }

    public interface TokenStateListener {
        void onEvent(ImConnectionDiagnosticLog.Event event);
    }

    /**
     * Delays chosen by backoffFor: 60 s after a 429, 1 s after a 409 or a refresh asked for during
     * a pending submit, and 3 s otherwise.
     */
    private static final long TOKEN_REFRESH_COOLDOWN_INTERVAL = 60000L;
    private static final long TOKEN_REFRESH_INTERVAL = 3000L;
    private static final long TOKEN_REFRESH_CONFLICT_BACKOFF_INTERVAL = 1000L;
    /**
     * Retries per cycle. With 2, a cycle makes at most three fetches before giving up.
     */
    private static final int TOKEN_REFRESH_MAX_RETRY_COUNT = 2;

    private final TokenFetcher fetcher;
    private final RefreshHost host;
    private final TokenStateListener listener;
    private final Object lock = new Object();

    // bumped on every new attempt or reset; callbacks carrying an older value are ignored
    private long generation;
    /**
     * Set by beginAttempt. When it is set and no fetch, retry, submit or give-up is active,
     * requestRefresh ends the cycle as failed instead of fetching again.
     */
    private boolean attemptedThisCycle;
    /**
     * True from the start of a fetch until it fails or is refused or the cycle is cleared. It
     * stays true after tryApplyToken accepts a token, alongside pending.
     */
    private boolean inFlight;
    /**
     * True once tryApplyToken accepts a token, until a retry, clearIfIdle or a reset. A refresh
     * asked for meanwhile schedules a 1 s retry rather than a new fetch.
     */
    private boolean pending;
    private boolean retryScheduled;
    /**
     * Set when the retries are used up. It blocks requestRefresh until retryAfterGiveUp or a
     * reset.
     */
    private boolean gaveUp;
    /**
     * Set by a 401 or 403, or by a second request in one cycle. It blocks requests until
     * clearIfIdle or a reset.
     */
    private boolean terminated;
    private int retryCount;

    public TokenRefreshController(
            TokenFetcher fetcher,
            RefreshHost host,
            TokenStateListener listener
    ) {
        if (fetcher == null || host == null || listener == null) {
            throw new IllegalArgumentException("IM token refresh dependencies cannot be null");
        }
        this.fetcher = fetcher;
        this.host = host;
        this.listener = listener;
    }

    public void requestRefresh() {
        long expectedGeneration;
        boolean emitFailure = false;
        boolean scheduleConflictRetry = false;
        synchronized (lock) {
            if (terminated || retryScheduled || gaveUp) {
                return;
            }
            // This path goes through scheduleRetry with the 409 delay, so it counts against the
            // retry limit.
            if (pending) {
                expectedGeneration = generation;
                scheduleConflictRetry = true;
            } else {
                if (inFlight) {
                    return;
                }
                if (attemptedThisCycle) {
                    terminated = true;
                    emitFailure = true;
                    expectedGeneration = 0L;
                } else {
                    expectedGeneration = beginAttempt();
                }
            }
        }
        // The listener and host are called only after the lock is released.
        if (scheduleConflictRetry) {
            scheduleRetry(expectedGeneration, backoffFor(409));
        } else if (emitFailure) {
            listener.onEvent(ImConnectionDiagnosticLog.Event.TOKEN_REFRESH_FAILED);
            host.onFailed();
        } else {
            startRefresh(expectedGeneration);
        }
    }

    public void clearIfIdle() {
        synchronized (lock) {
            // Leaves a running fetch, a scheduled retry or a give-up untouched. Unlike resetAll it
            // keeps the generation, so onSubmitFailed for the current generation is then ignored
            // only because inFlight is false.
            if (inFlight && !pending) return;
            if (retryScheduled || gaveUp) return;
            inFlight = false;
            pending = false;
            retryScheduled = false;
            gaveUp = false;
            attemptedThisCycle = false;
            terminated = false;
            retryCount = 0;
        }
    }

    public void retryAfterGiveUp() {
        synchronized (lock) {
            // Only lifts a give-up. Bumping the generation voids late timers and callbacks, and
            // the next requestRefresh starts a fresh cycle with the full retry budget.
            if (!gaveUp || inFlight || retryScheduled || terminated) return;
            generation++;
            gaveUp = false;
            attemptedThisCycle = false;
            pending = false;
            retryCount = 0;
        }
    }

    public void onSubmitFailed(long expectedGeneration) {
        synchronized (lock) {
            // Only a submit still pending for this exact generation can trigger a retry.
            // scheduleRetry checks the state again because it may change once the lock is
            // released.
            if (expectedGeneration != generation
                    || !inFlight
                    || !pending
                    || terminated) return;
        }
        scheduleRetry(expectedGeneration, backoffFor(0));
    }

    public void resetAll() {
        synchronized (lock) {
            generation++;
            attemptedThisCycle = false;
            inFlight = false;
            pending = false;
            retryScheduled = false;
            gaveUp = false;
            terminated = false;
            retryCount = 0;
        }
    }

    /**
     * Called with the lock held. It returns the new generation this attempt's callbacks must
     * match; for example, generation 4 produces an attempt tagged 5.
     */
    private long beginAttempt() {
        attemptedThisCycle = true;
        inFlight = true;
        pending = false;
        retryScheduled = false;
        generation++;
        return generation;
    }

    private void startRefresh(long expectedGeneration) {
        Object previousToken;
        synchronized (lock) {
            if (expectedGeneration != generation || !inFlight || terminated) return;
            // Read under the lock before fetching and handed back to tryApplyToken as
            // previousToken.
            previousToken = host.getCurrentToken();
            host.onRefreshBegin();
        }
        listener.onEvent(ImConnectionDiagnosticLog.Event.TOKEN_REFRESH_ATTEMPTED);
        try {
            fetcher.fetch(new TokenCallback() {
                @Override
                public void onToken(String newToken) {
                    // A blank token is treated as an ordinary failure with the 3 s delay.
                    if (!ImConnectionStatePolicy.isNotBlank(newToken)) {
                        scheduleRetry(expectedGeneration, backoffFor(0));
                        return;
                    }
                    boolean submitted = false;
                    synchronized (lock) {
                        if (expectedGeneration != generation || !inFlight || terminated) return;
                        // The host receives expectedGeneration, the same value onSubmitFailed
                        // expects to be given back.
                        pending = true;
                        submitted = host.tryApplyToken(
                                newToken,
                                previousToken,
                                expectedGeneration
                        );
                        // A refused token starts a new generation and clears the cycle so the next
                        // requestRefresh fetches afresh. retryCount is left as it is.
                        if (!submitted) {
                            generation++;
                            attemptedThisCycle = false;
                            inFlight = false;
                            pending = false;
                            terminated = false;
                        }
                    }
                    if (submitted) {
                        listener.onEvent(ImConnectionDiagnosticLog.Event.TOKEN_REFRESH_SUCCEEDED);
                    }
                }

                @Override
                public void onError(int statusCode) {
                    // 401 and 403 end the cycle with no retry. Other codes retry after a delay
                    // from backoffFor; for example, 429 waits 60 s.
                    if (statusCode == 401 || statusCode == 403) {
                        markFailed(expectedGeneration);
                    } else {
                        scheduleRetry(expectedGeneration, backoffFor(statusCode));
                    }
                }

                @Override
                public void onCancel() {
                    reset(expectedGeneration);
                }
            });
        } catch (RuntimeException e) {
            scheduleRetry(expectedGeneration, backoffFor(0));
        }
    }

    /**
     * Acts only if no newer attempt has started, and then clears the same state as resetAll.
     */
    private void reset(long expectedGeneration) {
        synchronized (lock) {
            if (expectedGeneration != generation) return;
            generation++;
            attemptedThisCycle = false;
            inFlight = false;
            pending = false;
            retryScheduled = false;
            gaveUp = false;
            terminated = false;
            retryCount = 0;
        }
    }

    /**
     * Leaves terminated set, so requests are refused until clearIfIdle or resetAll.
     */
    private void markFailed(long expectedGeneration) {
        synchronized (lock) {
            if (expectedGeneration != generation || !inFlight || terminated) return;
            inFlight = false;
            pending = false;
            retryScheduled = false;
            gaveUp = false;
            terminated = true;
        }
        listener.onEvent(ImConnectionDiagnosticLog.Event.TOKEN_REFRESH_FAILED);
        host.onFailed();
    }

    private void scheduleRetry(long expectedGeneration, long delayMs) {
        boolean shouldRetry = false;
        synchronized (lock) {
            if (expectedGeneration != generation || !inFlight || terminated) return;
            inFlight = false;
            pending = false;
            // For example, the first two failures schedule retries (count 1, then 2), and the
            // third sets gaveUp and calls onGiveUp. Every failure emits TOKEN_REFRESH_FAILED,
            // whether it is retried or not.
            if (retryCount < TOKEN_REFRESH_MAX_RETRY_COUNT) {
                retryCount++;
                retryScheduled = true;
                shouldRetry = true;
            } else {
                gaveUp = true;
            }
        }
        listener.onEvent(ImConnectionDiagnosticLog.Event.TOKEN_REFRESH_FAILED);
        if (shouldRetry) {
            host.scheduleRetryTask(
                    expectedGeneration,
                    delayMs,
                    () -> onRetryTimer(expectedGeneration)
            );
        } else {
            host.onGiveUp();
        }
    }

    private void onRetryTimer(long expectedGeneration) {
        long nextGeneration;
        synchronized (lock) {
            // The timer acts only if nothing has reset or restarted the cycle since it was
            // scheduled. It then starts a new attempt under a new generation.
            if (expectedGeneration != generation || !retryScheduled || inFlight) return;
            if (gaveUp || terminated) return;
            retryScheduled = false;
            nextGeneration = beginAttempt();
        }
        startRefresh(nextGeneration);
    }

    private static long backoffFor(int statusCode) {
        switch (statusCode) {
            case 429:
                return TOKEN_REFRESH_COOLDOWN_INTERVAL;
            case 409:
                return TOKEN_REFRESH_CONFLICT_BACKOFF_INTERVAL;
            default:
                return TOKEN_REFRESH_INTERVAL;
        }
    }
}
