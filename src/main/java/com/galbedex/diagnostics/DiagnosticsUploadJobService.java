/*
 * Runs the diagnostics sync as a scheduled job. onStartJob submits one task to a single-thread
 * executor and returns at once; the task calls runSyncGuarded, then reports completion and any
 * follow-up delay. onStopJob and onDestroy flag the current run, call cancelHttp and interrupt the
 * task.
 */
package com.galbedex.diagnostics;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DiagnosticsUploadJobService extends JobService {

    private static final class RunState {
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        volatile Future<?> task;
    }

    /**
     * A single worker thread, so a new start queues behind a run that is still in progress.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * onStopJob and onDestroy reach only the latest run's flag and task.
     */
    private volatile RunState currentRun;

    @Override
    public boolean onStartJob(JobParameters params) {
        RunState runState = new RunState();
        currentRun = runState;
        runState.task = executor.submit(() -> {
            DiagnosticsManager manager = DiagnosticsManager.getInstance();
            // Cancellation is checked before and after clearHttpCancellation, so a stop arriving
            // in between skips the sync.
            if (runState.cancelled.get()) {
                return;
            }
            manager.clearHttpCancellation();
            if (runState.cancelled.get()) {
                manager.cancelHttp();
                return;
            }
            DiagnosticsManager.RetryDecision decision = DiagnosticsManager.RetryDecision.noDelay();
            try {
                decision = manager.runSyncGuarded();
            } catch (Throwable ignore) {
                // A sync that throws still schedules a retry after 30000 ms.
                decision = DiagnosticsManager.RetryDecision.withDelay(30000L);
            } finally {
                // A cancelled run skips jobFinished and rescheduling, since onStopJob has already
                // answered the system; passing false asks the system not to reschedule and leaves
                // the delay to scheduleJob.
                if (!runState.cancelled.get()) {
                    jobFinished(params, false);
                    if (decision.hasDelay) {
                        manager.scheduleJob(decision.delayMillis);
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        RunState runState = currentRun;
        if (runState != null) {
            runState.cancelled.set(true);
        }
        DiagnosticsManager.getInstance().cancelHttp();
        Future<?> task = runState == null ? null : runState.task;
        if (task != null) {
            task.cancel(true);
        }
        // Returning true asks the system to reschedule the stopped job.
        return true;
    }

    @Override
    public void onDestroy() {
        RunState runState = currentRun;
        if (runState != null) {
            runState.cancelled.set(true);
        }
        DiagnosticsManager.getInstance().cancelHttp();
        Future<?> task = runState == null ? null : runState.task;
        if (task != null) {
            task.cancel(true);
        }
        executor.shutdownNow();
        super.onDestroy();
    }
}
