/*
 * Installs a process-wide default uncaught-exception handler that records a JSON crash report in
 * the spool, then passes the failure on. The report is written only when the session is enabled.
 * Session data is read through SessionProvider at crash time, so changes made after install still
 * apply. install returns any CrashHandler that is already the default handler. Otherwise it wraps
 * whatever default handler existed, and that handler gets the exception after recording, or the
 * process is killed if it is missing or throws.
 */
package com.galbedex.diagnostics;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class CrashHandler implements Thread.UncaughtExceptionHandler {
    interface SessionProvider {
        SessionState current();
    }

    /**
     * Snapshot of the session read at crash time. enabled gates reporting, owner, origin and
     * policy scope the spool entry, and the remaining fields go into the report body.
     */
    static final class SessionState {
        final boolean enabled;

        final String ownerUid;
        final String originSha256;
        final String policyVersion;
        final String buildId;
        final String processName;
        final boolean foreground;

        SessionState(boolean enabled, String ownerUid, String originSha256, String policyVersion,
                     String buildId, String processName, boolean foreground) {
            this.enabled = enabled;
            this.ownerUid = ownerUid;
            this.originSha256 = originSha256;
            this.policyVersion = policyVersion;
            this.buildId = buildId;
            this.processName = processName;
            this.foreground = foreground;
        }
    }

    private final Context appContext;
    private final CrashReportSpool spool;
    private final SessionProvider sessionProvider;
    private final Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Set once and never reset, so only the first uncaught exception in the process is recorded.
     * Later ones, including a second thread crashing during the save, skip straight to forwarding.
     */
    private final AtomicBoolean inProgress = new AtomicBoolean(false);

    private CrashHandler(Context context, CrashReportSpool spool, SessionProvider sessionProvider,
                         Thread.UncaughtExceptionHandler previousHandler) {
        // The application context is kept because the handler lives for the whole process and must
        // not pin a shorter-lived context.
        this.appContext = context.getApplicationContext();
        this.spool = spool;
        this.sessionProvider = sessionProvider;
        this.previousHandler = previousHandler;
    }

    /**
     * Class-level synchronization stops two concurrent installs from each wrapping the other's
     * handler.
     */
    static synchronized CrashHandler install(
            Context context,
            CrashReportSpool spool,
            SessionProvider sessionProvider
    ) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof CrashHandler) {
            return (CrashHandler) current;
        }
        CrashHandler handler = new CrashHandler(context, spool, sessionProvider, current);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        return handler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (inProgress.compareAndSet(false, true)) {
            try {
                SessionState state = sessionProvider.current();
                if (state != null && state.enabled) {
                    JSONObject report = ReportJsonBuilder.buildUncaughtReport(
                            appContext,
                            state.buildId,
                            state.processName,
                            state.foreground,
                            thread,
                            throwable,
                            System.currentTimeMillis()
                    );
                    // Uses the same 49152-byte cap that saveReport enforces. Trimming only removes
                    // frames and causes, so a report still over the cap is rejected by the spool
                    // and silently dropped.
                    ReportJsonBuilder.trimToLimit(
                            report,
                            49152
                    );
                    spool.saveReport(
                            state.ownerUid,
                            state.originSha256,
                            state.policyVersion,
                            report
                    );
                }
            } catch (Throwable ignored) {
            }
        }
        // Runs whether reporting succeeded, failed or was skipped, so the crash is never swallowed
        // here.
        forwardOrKill(thread, throwable);
    }

    private void forwardOrKill(Thread thread, Throwable throwable) {
        try {
            // The self check prevents an infinite forward if this handler was captured as its own
            // predecessor.
            if (previousHandler != null && previousHandler != this) {
                previousHandler.uncaughtException(thread, throwable);
                return;
            }
        } catch (Throwable ignored) {
        }
        // killProcess normally does not return; System.exit follows in case it does.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
