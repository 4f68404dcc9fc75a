/*
 * Keeps one process-wide coordinator that ties a local consent store, a crash-report spool and an
 * HTTP client to the current account target: uid, token, normalized server URL and a SHA-256 hash
 * of that URL. init must succeed first; it builds those three objects and registers endpoint
 * handlers for status, consent, refresh and pre-logout withdrawal. Consent changes and restarts
 * cancel and reschedule a single JobScheduler job. runSyncGuarded runs one sync cycle: finish any
 * pending withdrawal, probe the server config, reconcile consent, and only if still granted open a
 * 15-minute active window and upload up to three spooled reports. Volatile target fields, shared
 * by the sync, withdraw and crash paths, decide what getStatus reports and whether crash snapshots
 * are enabled.
 */
package com.galbedex.diagnostics;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chat.base.config.ApiConfig;
import com.chat.base.config.ConfigManager;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import actions.ActionRunnable;
import endpoint.EndpointManager;

/**
 * Coordinates local consent state, crash capture, spool cleanup, and uploads.
 */
public final class DiagnosticsManager {

    /**
     * Created eagerly, and the constructor is private, so getInstance always returns this one
     * object.
     */
    private static final DiagnosticsManager INSTANCE = new DiagnosticsManager();

    /**
     * Used by delayFor when a failure is not a RETRY action, giving a 300 000 ms retry.
     */
    private static final long FAILURE_DELAY_MS = TimeUnit.MINUTES.toMillis(5L);
    /**
     * Length of the active window that runSyncCycle opens after consent is confirmed.
     */
    private static final long ACTIVE_WINDOW_MS = TimeUnit.MINUTES.toMillis(15L);
    /**
     * Starting value of the upload loop's next-run delay, which each outcome can only lower.
     */
    private static final long UPLOAD_INTERVAL_MS = TimeUnit.MINUTES.toMillis(10L);

    private Application application;
    /**
     * Flipped once by init through compareAndSet. Every public entry point checks it first, so
     * calls made before a successful init do nothing.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Guards CrashHandler.install so the handler is installed at most once per process.
     */
    private final AtomicBoolean crashHandlerInstalled = new AtomicBoolean(false);
    /**
     * Shared by runWithdraw and runSyncGuarded, so a withdrawal and a sync cycle never run at the
     * same time. When one is already running, a withdrawal skips its work and a sync asks to retry
     * after 1000 ms.
     */
    private final AtomicBoolean syncRunning = new AtomicBoolean(false);
    private CrashReportSpool queue;
    private ConsentStore consentStore;
    private DiagnosticsHttpClient httpClient;

    /**
     * These stay empty until init stores the trimmed or normalized values that later consent-store
     * checks compare against.
     */
    private String policyVersion = "";
    private String policyUrl = "";
    private String appId = "";
    private String processName = "";

    /**
     * Volatile because the job, withdraw and crash-capture paths read these. syncStatus applies
     * only while syncStatusTarget equals the current target.
     */
    private volatile SyncTarget activeState = SyncTarget.empty();
    /**
     * The last target whose consent the server confirmed. commitConfirmed sets it only if the
     * target is still current, and clearAllState resets it.
     */
    private volatile SyncTarget confirmedState = SyncTarget.empty();
    private volatile SyncTarget syncStatusTarget = SyncTarget.empty();
    /**
     * Only copied into each crash snapshot; nothing here reads it to decide anything.
     */
    private volatile boolean foreground;
    /**
     * Starts as "syncing", which getStatus treats as carrying no extra information.
     */
    private volatile String syncStatus = "syncing";
    /**
     * Deadline on the elapsedRealtime clock. The value 0 means no window is open.
     */
    private volatile long activeUntil;

    private DiagnosticsManager() {
    }

    /**
     * Initializes local SDK state for the current account surface.
     *
     * @param application application context
     * @param policyVersion privacy policy version that owns this local account consent scope
     * @param policyUrl privacy policy URL that owns this local account consent scope
     * @param appId business app identifier
     * @param processName this process's name; null means the package name
     */
    public void init(Application application,
                     String policyVersion,
                     String policyUrl,
                     String appId,
                     String processName) {
        // Any missing argument leaves the manager unstarted, so every later public call returns
        // its default, such as "syncing" or false.
        if (application == null
                || TextUtils.isEmpty(policyVersion)
                || TextUtils.isEmpty(policyUrl)
                || TextUtils.isEmpty(appId)) {
            return;
        }
        // The one-time start flag is flipped only after the URL has normalized to a non-empty
        // value. An invalid first call therefore does not use up the single init.
        String normalizedPolicyUrl = PolicyUrls.normalizePolicyUrl(policyUrl);
        if (normalizedPolicyUrl.isEmpty()
                || !started.compareAndSet(false, true)) {
            return;
        }
        this.application = application;
        // policyUrl is stored normalized; matchesAcceptedPolicy and getStatus later compare
        // against these exact values.
        this.policyVersion = policyVersion.trim();
        this.policyUrl = normalizedPolicyUrl;
        this.appId = appId.trim();
        // Only null falls back; an empty process name is kept as given.
        this.processName = processName == null ? application.getPackageName() : processName;
        queue = new CrashReportSpool(application);
        consentStore = new ConsentStore(application);
        httpClient = new DiagnosticsHttpClient();
        // Adds an entry to the "login_menus" category whose ActionRunnable runs restartSync each
        // time it fires.
        EndpointManager.getInstance().registerInCategory("enterprise_diagnostics_login", "login_menus", -1000,
                event -> new ActionRunnable(this::restartSync));
        EndpointManager.getInstance().register("enterprise_diagnostics_is_enabled", event -> getStatus());
        // Only a Boolean event changes consent. Any other event leaves state untouched and answers
        // "syncing".
        EndpointManager.getInstance().register("enterprise_diagnostics_set_enabled", event -> {
            if (event instanceof Boolean) {
                applyConsent((Boolean) event);
                return getStatus();
            }
            return "syncing";
        });
        EndpointManager.getInstance().register("enterprise_diagnostics_refresh", event -> {
            restartSync();
            return getStatus();
        });
        // Runs withdraw, which can block the caller for up to one second while the backend is
        // told.
        EndpointManager.getInstance().register("enterprise_diagnostics_before_logout", event -> {
            withdraw();
            return null;
        });
        // If an account target is already readable at init, a sync is scheduled immediately
        // instead of waiting for login.
        if (isStateReady()) {
            restartSync();
        }
    }

    /**
     * Sets the foreground flag that is passed along with crash capture snapshots.
     */
    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    /**
     * @return current diagnostics status for the active account surface
     */
    public String getStatus() {
        // The status is chosen in a fixed order. Not started or an incomplete target gives
        // syncing. A pending withdrawal wins next, then an unaccepted policy (syncing), then a
        // local pending decision, then the cached status for an unconfirmed target, and finally
        // the stored account state.
        if (!started.get() || consentStore == null) {
            return "syncing";
        }
        SyncTarget snapshot = currentState();
        if (!snapshot.isComplete()) {
            return "syncing";
        }
        // This is checked before the policy match, so a withdrawal still shows as pending_withdraw
        // even after the accepted policy no longer matches.
        if (consentStore.getPendingWithdrawal(snapshot.uid, snapshot.fingerprint).isValid()) {
            return "pending_withdraw";
        }
        if (!consentStore.matchesAcceptedPolicy(policyVersion, policyUrl)) {
            return "syncing";
        }
        // A pending state of 0 is reported as pending_withdraw and 1 as pending_accept. Any other
        // value falls through to the confirmation checks.
        int pendingState = consentStore.getPendingState(
                snapshot.uid, snapshot.fingerprint, policyVersion);
        if (pendingState == 0) {
            return "pending_withdraw";
        }
        if (pendingState == 1) {
            return "pending_accept";
        }
        // For a target the server has not confirmed, the status of the last cycle is shown only if
        // that cycle ran for this same target and produced something other than syncing. An
        // example is policy_mismatch after a probe whose policy URL differed.
        if (!snapshot.equals(confirmedState)) {
            if (snapshot.equals(syncStatusTarget)
                    && !"syncing".equals(syncStatus)) {
                return syncStatus;
            }
            return "syncing";
        }
        // An account state of 1 is treated as granted and 2 as disabled. Any other value shows as
        // syncing.
        int accountState = consentStore.getAccountState(
                snapshot.uid, snapshot.fingerprint, policyVersion);
        if (accountState == 1) {
            // A probe error recorded for this target overrides the locally granted state. For
            // example, the server reporting enabled=false shows config_disabled rather than
            // enabled.
            if (snapshot.equals(syncStatusTarget)
                    && ("config_disabled".equals(syncStatus)
                    || "policy_mismatch".equals(syncStatus)
                    || "unavailable".equals(syncStatus))) {
                return syncStatus;
            }
            // Granted, but once 15 minutes have passed on elapsedRealtime since the last
            // successful cycle, this shows syncing until a new cycle reopens the window.
            return isActiveState(snapshot) ? "enabled" : "syncing";
        }
        if (accountState == 2) {
            return "disabled";
        }
        return "syncing";
    }

    /**
     * Installs crash capture once with a state snapshot supplier and restarts sync when the
     * current state is ready.
     */
    public void startMonitoring() {
        // Monitoring needs a successful init and an accepted policy that matches. Without both, no
        // crash handler is installed.
        if (!started.get()) {
            return;
        }
        if (consentStore == null || !consentStore.matchesAcceptedPolicy(policyVersion, policyUrl)) {
            return;
        }
        // The handler receives buildSnapshot as a method reference, so each snapshot is computed
        // from state at the moment it is requested.
        if (crashHandlerInstalled.compareAndSet(false, true)) {
            CrashHandler.install(
                    application,
                    queue,
                    this::buildSnapshot
            );
        }
        if (isStateReady()) {
            restartSync();
        }
    }

    /**
     * Revokes consent on the backend first, then the local declaration, then removes pending reports.
     * This method runs before sign-out and waits at most one second.
     */
    public void withdraw() {
        // This returns at once, without blocking, unless the current complete target has a valid
        // pending withdrawal recorded.
        if (!started.get() || consentStore == null || httpClient == null) {
            return;
        }
        SyncTarget snapshot = currentState();
        if (!snapshot.isComplete()
                || !consentStore.getPendingWithdrawal(
                        snapshot.uid, snapshot.fingerprint).isValid()) {
            return;
        }
        // cancelJob marks the HTTP client cancelled and drops the scheduled job. runWithdraw then
        // clears that cancellation before its own calls. If a sync cycle still holds syncRunning,
        // the withdraw thread does nothing and the pending withdrawal stays stored.
        cancelJob();
        Thread thread = new Thread(
                () -> runWithdraw(snapshot), "enterprise-diagnostics-withdraw");
        thread.setDaemon(true);
        thread.start();
        // The wait is at most 1000 ms. If the calling thread is interrupted, its interrupt flag is
        // restored and the timeout check below still runs.
        try {
            thread.join(1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // If the thread is still running after the wait, its HTTP call is cancelled and it is
        // interrupted. Because the thread is a daemon, it cannot keep the process alive.
        if (thread.isAlive()) {
            httpClient.cancel();
            thread.interrupt();
        }
    }

    /**
     * Records the user's consent decision for the current target and schedules a sync.
     */
    public boolean applyConsent(boolean enabled) {
        // A false result covers refusal, a failed local record and a recorded disable alike.
        if (!started.get()
                || !consentStore.matchesAcceptedPolicy(policyVersion, policyUrl)) {
            return false;
        }
        SyncTarget snapshot = currentState();
        if (!snapshot.isComplete()) {
            return false;
        }
        // A revision of 0 or less means the decision was not recorded. The job is still
        // rescheduled with no delay, and false is returned.
        long revision = consentStore.requestDecision(
                snapshot.uid, snapshot.fingerprint, policyVersion, enabled);
        if (revision <= 0L) {
            cancelJob();
            scheduleJob(0L);
            return false;
        }
        // Dropping the active and confirmed targets stops crash capture and makes getStatus fall
        // back to pending or syncing until a cycle confirms the new decision.
        clearAllState();
        // A disable purges the spooled reports for this uid and fingerprint immediately, before
        // any server round trip.
        if (!enabled) {
            queue.purgeForOrigin(snapshot.uid, snapshot.fingerprint);
        }
        cancelJob();
        scheduleJob(0L);
        // The result is true only when an enable request was recorded locally.
        return enabled;
    }

    /**
     * Returns whether crash collection is currently active for the current target.
     */
    public boolean isActive() {
        SyncTarget state = currentState();
        // All five conditions must hold. A granted decision whose 15-minute window has expired
        // reports false.
        return started.get()
                && state.isComplete()
                && consentStore.matchesAcceptedPolicy(policyVersion, policyUrl)
                && isActiveState(state)
                && consentStore.isGranted(state.uid, state.fingerprint, policyVersion);
    }

    /**
     * Restarts the whole end-to-end sync flow for the current account surface.
     */
    public void restartSync() {
        if (!started.get() || !isStateReady()) {
            return;
        }
        // Resetting syncStatusTarget and syncStatus stops getStatus from showing an error left by
        // an earlier cycle. The cancel then schedule with the same job id leaves exactly one
        // pending job, due immediately.
        clearAllState();
        syncStatusTarget = currentState();
        syncStatus = "syncing";
        cancelJob();
        scheduleJob(0L);
    }

    private boolean isStateReady() {
        return currentState().isComplete();
    }

    // Reads the target several times so that a concurrent config change is not mixed in.
    @NonNull
    private SyncTarget currentState() {
        // Up to 3 attempts. Each attempt reads uid, token and server URL twice and returns
        // only if both reads agree. After 3 disagreements the empty target is returned, which
        // isComplete rejects.
        for (int i = 0; i < 3; i++) {
            String uid = emptyIfNull(ConfigManager.getInstance().getUid());
            String token = emptyIfNull(ConfigManager.getInstance().getToken());
            String serverUrl = PolicyUrls.normalizePolicyUrlWithSlash(ApiConfig.serverUrl);
            if (uid.equals(emptyIfNull(ConfigManager.getInstance().getUid()))
                    && token.equals(emptyIfNull(ConfigManager.getInstance().getToken()))
                    && serverUrl.equals(PolicyUrls.normalizePolicyUrlWithSlash(ApiConfig.serverUrl))) {
                // The fingerprint is the SHA-256 hex of the normalized server URL. An empty URL
                // gives an empty fingerprint, which also fails isComplete.
                return new SyncTarget(
                        uid,
                        token,
                        serverUrl,
                        serverUrl.isEmpty() ? "" : TextSanitizer.sha256Hex(serverUrl));
            }
        }
        return SyncTarget.empty();
    }

    /**
     * Uses elapsedRealtime, so wall-clock changes neither extend nor cut the window. An empty
     * target never counts as active because clearing also zeroes activeUntil.
     */
    private boolean isActiveState(@Nullable SyncTarget state) {
        // All four target fields must equal activeState, so a token refresh or server change ends
        // the window at once.
        return state != null
                && state.equals(activeState)
                && SystemClock.elapsedRealtime() < activeUntil;
    }

    /**
     * If the account changed while a network call was running, the confirmation is dropped rather
     * than applied to the new account.
     */
    private void commitConfirmed(@NonNull SyncTarget target) {
        if (isCurrentAccount(target)) {
            confirmedState = target;
        }
    }

    /**
     * The config is read again on each call. A changed token alone makes the target not current.
     */
    private boolean isCurrentAccount(@NonNull SyncTarget target) {
        return target.equals(currentState());
    }

    private void clearActiveState() {
        activeState = SyncTarget.empty();
        activeUntil = 0L;
    }

    private void clearAllState() {
        clearActiveState();
        // Also forgetting the confirmed target makes getStatus use syncStatus until
        // commitConfirmed runs again.
        confirmedState = SyncTarget.empty();
    }

    private void runWithdraw(@NonNull SyncTarget state) {
        if (!syncRunning.compareAndSet(false, true)) {
            return;
        }
        try {
            // This undoes the cancellation that withdraw set through cancelJob just before
            // starting this thread.
            httpClient.clearCancellation();
            syncWithdraw(state);
        } finally {
            syncRunning.set(false);
        }
    }

    /**
     * Runs one cycle while holding syncRunning. An overlap with another cycle or a withdrawal
     * returns a 1000 ms retry instead of waiting.
     */
    RetryDecision runSyncGuarded() {
        if (!syncRunning.compareAndSet(false, true)) {
            return RetryDecision.withDelay(1000L);
        }
        try {
            return runSyncCycle();
        } finally {
            syncRunning.set(false);
        }
    }

    void cancelJob() {
        // In-flight HTTP is cancelled first, so a running cycle's calls stop even though the job
        // entry is removed afterwards.
        cancelHttp();
        if (application != null) {
            JobScheduler scheduler = (JobScheduler) application.getSystemService(
                    Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                scheduler.cancel(jobIdFor(application));
            }
        }
    }

    void cancelHttp() {
        if (httpClient != null) {
            httpClient.cancel();
        }
    }

    void clearHttpCancellation() {
        if (httpClient != null) {
            httpClient.clearCancellation();
        }
    }

    /**
     * The job needs any network, is not persisted across reboot, and backs off exponentially from
     * 30 s. A delay of 0 sets no minimum latency, so the job may run as soon as its constraints
     * are met.
     */
    void scheduleJob(long delayMillis) {
        if (application == null) {
            return;
        }
        JobScheduler scheduler = (JobScheduler) application.getSystemService(
                Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        JobInfo.Builder builder = new JobInfo.Builder(
                jobIdFor(application),
                new ComponentName(application, DiagnosticsUploadJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(false)
                .setBackoffCriteria(TimeUnit.SECONDS.toMillis(30), JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        if (delayMillis > 0L) {
            builder.setMinimumLatency(delayMillis);
        }
        scheduler.schedule(builder.build());
    }

    private static int jobIdFor(@NonNull Context context) {
        // The XOR with the package name hash gives the same id on every call within the app. That
        // makes schedule replace the existing job and cancel target it.
        return 0x45444941 ^ context.getPackageName().hashCode();
    }

    static boolean isTestMode() {
        // Always false here, so runSyncCycle never reports exit reasons.
        return false;
    }

    /**
     * A probe matches only on SUCCESS, enabled, an exact policy version and an equal normalized
     * non-empty policy URL, with maxReportBytes from 49152 to 65536 inclusive. For example, 40960
     * fails.
     */
    static boolean isProbeMatching(@Nullable DiagnosticsHttpClient.ConfigResult probe,
                                   @Nullable String expectedPolicyVersion,
                                   @Nullable String expectedPolicyUrl) {
        if (probe == null || probe.result.action != DiagnosticsHttpClient.Result.Action.SUCCESS) {
            return false;
        }
        return probe.enabled
                && expectedPolicyVersion != null
                && expectedPolicyVersion.equals(probe.policyVersion)
                && !PolicyUrls.normalizePolicyUrl(expectedPolicyUrl).isEmpty()
                && PolicyUrls.normalizePolicyUrl(expectedPolicyUrl)
                .equals(PolicyUrls.normalizePolicyUrl(probe.policyUrl))
                && probe.maxReportBytes >= 48 * 1024
                && probe.maxReportBytes <= 64 * 1024;
    }

    @NonNull
    static String statusFromProbe(@Nullable DiagnosticsHttpClient.ConfigResult probe,
                                  @Nullable String expectedPolicyVersion,
                                  @Nullable String expectedPolicyUrl) {
        // The checks run in the same order as in isProbeMatching. This method returns "syncing"
        // exactly when isProbeMatching returns true; otherwise it names the first check that
        // failed.
        if (probe == null || probe.result.action != DiagnosticsHttpClient.Result.Action.SUCCESS) {
            return "unavailable";
        }
        if (!probe.enabled) {
            return "config_disabled";
        }
        if (expectedPolicyVersion == null
                || !expectedPolicyVersion.equals(probe.policyVersion)
                || PolicyUrls.normalizePolicyUrl(expectedPolicyUrl).isEmpty()
                || !PolicyUrls.normalizePolicyUrl(expectedPolicyUrl)
                .equals(PolicyUrls.normalizePolicyUrl(probe.policyUrl))) {
            return "policy_mismatch";
        }
        if (probe.maxReportBytes < 48 * 1024
                || probe.maxReportBytes > 64 * 1024) {
            return "unavailable";
        }
        return "syncing";
    }

    public static void recordConsent(@Nullable Context context,
                                     @Nullable String policyVersion,
                                     @Nullable String policyUrl) {
        // Static and usable before init; it builds its own ConsentStore from the given context.
        if (context == null || TextUtils.isEmpty(policyVersion)) {
            return;
        }
        new ConsentStore(context).recordAcceptedPolicy(policyVersion.trim(), policyUrl);
    }

    public static boolean isConsentRevoked(@Nullable Context context,
                                           @Nullable String policyVersion,
                                           @Nullable String policyUrl) {
        // A null context or an empty version or URL gives false. Otherwise the consent counts as
        // revoked whenever the stored accepted policy does not match.
        return context != null
                && !TextUtils.isEmpty(policyVersion)
                && !TextUtils.isEmpty(policyUrl)
                && !new ConsentStore(context).matchesAcceptedPolicy(
                policyVersion.trim(), policyUrl);
    }

    @NonNull
    private RetryDecision runSyncCycle() {
        if (!started.get()) {
            return RetryDecision.noDelay();
        }
        SyncTarget state = currentState();
        if (!state.isComplete()) {
            return RetryDecision.noDelay();
        }
        // The cycle starts by dropping the active window, so crash capture stays off during sync.
        // syncStatusTarget ties the statuses written below to this target.
        clearAllState();
        syncStatusTarget = state;
        syncStatus = "syncing";
        // A pending withdrawal is handled before anything else. A retry from it postpones the
        // whole cycle.
        SyncOutcome withdrawalOutcome = syncWithdraw(state);
        if (withdrawalOutcome.retry) {
            return RetryDecision.withDelay(withdrawalOutcome.retryDelayMillis);
        }
        // If the withdrawal is still pending after syncWithdraw reported it finished, the cycle
        // retries in 30 s and skips consent and uploads.
        if (consentStore.getPendingWithdrawal(
                state.uid, state.fingerprint).isValid()) {
            return RetryDecision.withDelay(30_000L);
        }
        // With no matching accepted policy, the cycle stops without asking to run again.
        if (!consentStore.matchesAcceptedPolicy(policyVersion, policyUrl)) {
            return RetryDecision.noDelay();
        }
        DiagnosticsHttpClient.ConfigResult probe = httpClient.fetchConfig(state.serverUrl);
        // The accepted policy URL is passed as the expected URL.
        boolean probeMatches = isProbeMatching(
                probe, policyVersion, consentStore.acceptedPolicyUrl(policyVersion));
        // The probe status is kept in syncStatus, where getStatus can show it for this target.
        syncStatus = statusFromProbe(
                probe, policyVersion, consentStore.acceptedPolicyUrl(policyVersion));
        SyncOutcome consentOutcome = reconcileConsent(state, probeMatches);
        if (consentOutcome.retry) {
            // When the probe itself was fine but consent must retry, the target is reported as
            // unavailable rather than syncing.
            if ("syncing".equals(syncStatus)) {
                syncStatus = "unavailable";
            }
            return RetryDecision.withDelay(consentOutcome.retryDelayMillis);
        }
        if (!probeMatches) {
            // A RETRY action from the probe uses the server's delay, or 30 s when that delay is 0
            // or less. Any other mismatch ends the cycle.
            if (probe.result.action == DiagnosticsHttpClient.Result.Action.RETRY) {
                return RetryDecision.withDelay(
                        probe.result.retryDelayMs > 0L ? probe.result.retryDelayMs : 30_000L);
            }
            return RetryDecision.noDelay();
        }
        // The cycle stops when consent did not end up enabled or the account changed during
        // reconciliation.
        if (!consentOutcome.completed || !isCurrentAccount(state)) {
            return RetryDecision.noDelay();
        }
        // This one snapshot is passed to every later isStillGranted check in the cycle.
        ConsentStore.AccountSnapshot snapshot = consentStore.getSnapshot(
                state.uid, state.fingerprint, policyVersion);
        if (!consentStore.isStillGranted(
                state.uid, state.fingerprint, policyVersion, snapshot)) {
            return RetryDecision.noDelay();
        }
        // activeState and activeUntil must be set before the isStillValid check below, because
        // that check requires isActiveState to be true. This opens a 15-minute window measured on
        // elapsedRealtime.
        activeState = state;
        activeUntil = SystemClock.elapsedRealtime() + ACTIVE_WINDOW_MS;
        syncStatus = "enabled";
        // The window is opened first because isStillValid needs isActiveState to be true. If
        // validity fails, the window is closed again.
        if (!isStillValid(state, snapshot)) {
            clearActiveState();
            return RetryDecision.noDelay();
        }
        if (isTestMode()) {
            long effectiveAt = consentStore.getEffectiveAt(
                    state.uid, state.fingerprint, policyVersion);
            if (effectiveAt <= 0L) {
                return RetryDecision.noDelay();
            }
            new ExitReasonReporter(application, queue).reportExitReasons(
                    state.uid, state.fingerprint, policyVersion, appId, processName,
                    effectiveAt, () -> isStillValid(state, snapshot));
        }
        if (!isStillValid(state, snapshot)) {
            clearActiveState();
            return RetryDecision.noDelay();
        }
        // Claims up to 3 reports due at the current wall-clock time for this uid, fingerprint and
        // policy version.
        List<CrashReportSpool.PendingReport> reports = queue.claimPendingReports(
                state.uid, state.fingerprint, policyVersion, System.currentTimeMillis(),
                3);
        long allowedDelay = UPLOAD_INTERVAL_MS;
        for (int i = 0; i < reports.size(); i++) {
            CrashReportSpool.PendingReport report = reports.get(i);
            // Validity is checked again before each upload. When it fails, this report and the
            // rest are deferred to now and the next run is at most 30 s away.
            if (!isStillValid(state, snapshot)) {
                requeueFrom(reports, i);
                allowedDelay = Math.min(allowedDelay, 30_000L);
                break;
            }
            DiagnosticsHttpClient.Result result = httpClient.uploadCrash(
                    state.serverUrl, state.token, state.uid, report.payload);
            // A report is removed from the spool on SUCCESS, and also on DROP.
            if (result.action == DiagnosticsHttpClient.Result.Action.SUCCESS
                    || result.action == DiagnosticsHttpClient.Result.Action.DROP) {
                queue.finishUpload(report);
            } else if (result.action == DiagnosticsHttpClient.Result.Action.PAUSE) {
                requeueFrom(reports, i);
                clearAllState();
                syncStatusTarget = state;
                syncStatus = "unavailable";
                allowedDelay = Math.min(allowedDelay, 30_000L);
                break;
            } else if (report.getAttemptCount() >= 7) {
                queue.finishUpload(report);
            } else {
                // The backoff uses the server delay if it is positive. Otherwise it is 30 000 ms
                // shifted left by the attempt count, capped at 10 shifts. For example, 2 attempts
                // give 120 000 ms, and 10 or more give 30 720 000 ms.
                long backoffDelay = result.retryDelayMs > 0L
                        ? result.retryDelayMs
                        : Math.min(TimeUnit.HOURS.toMillis(24L), 30_000L << Math.min(10,
                        report.getAttemptCount()));
                queue.retryReport(report, System.currentTimeMillis() + backoffDelay);
                allowedDelay = Math.min(allowedDelay, backoffDelay);
            }
        }
        // A full batch of 3 suggests more reports are waiting, so the next run is at most 1000 ms
        // away. Otherwise the smallest delay seen is used, at most 10 minutes.
        return RetryDecision.withDelay(reports.size() == 3
                ? Math.min(allowedDelay, 1000L)
                : allowedDelay);
    }

    // Pending value 0 waits to disable consent on the server, 1 waits to enable it.
    @NonNull
    private SyncOutcome reconcileConsent(@NonNull SyncTarget state, boolean probeMatches) {
        // completed is true only when consent ends up enabled for this policy version and the
        // probe matched. Every other finished path returns false.
        if (!state.isComplete() || !isCurrentAccount(state)) {
            return SyncOutcome.completedWith(false);
        }
        ConsentStore.AccountSnapshot snapshot = consentStore.getSnapshot(
                state.uid, state.fingerprint, policyVersion);
        // A negative generation ends reconciliation before any server call.
        if (snapshot.generation < 0L) {
            return SyncOutcome.completedWith(false);
        }
        DiagnosticsHttpClient.ConsentResult server = httpClient.fetchConsent(
                state.serverUrl, state.token, state.uid);
        // On a failed fetch, a pending disable always retries, after 5 minutes or the server's
        // delay. A pending enable with a non-RETRY failure is revoked locally and its reports
        // purged. Any other case retries only on RETRY.
        if (server.result.action != DiagnosticsHttpClient.Result.Action.SUCCESS) {
            if (snapshot.pendingValue == 0) {
                return delayFor(server.result);
            }
            if (snapshot.pendingValue == 1
                    && server.result.action != DiagnosticsHttpClient.Result.Action.RETRY) {
                consentStore.revokeConsent(
                        state.uid, state.fingerprint, policyVersion, snapshot);
                queue.purgeForOrigin(state.uid, state.fingerprint);
                syncStatus = "unavailable";
                return SyncOutcome.completedWith(false);
            }
            return resultToOutcome(server.result, false);
        }
        // The account is checked again because it may have changed during the fetch.
        if (!isCurrentAccount(state)) {
            return SyncOutcome.completedWith(false);
        }
        // For a pending disable, a server already off is recorded locally and the reports are
        // purged. Otherwise a disable is sent against the server's revision.
        if (snapshot.pendingValue == 0) {
            if (!server.accepted) {
                if (!consentStore.recordDecision(
                        state.uid, state.fingerprint, policyVersion, false, snapshot,
                        server.decidedAtMs, server.revision)) {
                    return SyncOutcome.completedWith(false);
                }
                queue.purgeForOrigin(state.uid, state.fingerprint);
                commitConfirmed(state);
                return SyncOutcome.completedWith(false);
            }
            DiagnosticsHttpClient.ConsentResult upload = httpClient.updateConsent(
                    state.serverUrl, state.token, state.uid, policyVersion, false, server.revision);
            return applyUploadResult(state, upload, false, snapshot);
        }
        if (snapshot.pendingValue == 1) {
            // The server already accepted this exact policy version, so it is recorded locally.
            // completed then follows the probe result.
            if (server.accepted && policyVersion.equals(server.policyVersion)) {
                if (!consentStore.recordDecision(
                        state.uid, state.fingerprint, policyVersion, true, snapshot,
                        server.decidedAtMs, server.revision)) {
                    return SyncOutcome.completedWith(false);
                }
                commitConfirmed(state);
                return SyncOutcome.completedWith(probeMatches);
            }
            // With a pending enable but a probe that does not match, consent is revoked locally
            // and confirmed only if the server is on the same policy version.
            if (!probeMatches) {
                if (consentStore.revokeConsent(
                        state.uid, state.fingerprint, policyVersion, snapshot)) {
                    queue.purgeForOrigin(state.uid, state.fingerprint);
                    if (policyVersion.equals(server.policyVersion)) {
                        commitConfirmed(state);
                    }
                }
                return SyncOutcome.completedWith(false);
            }
            // The enable is uploaded only when the local base revision matches the server's, so a
            // server-side change made meanwhile is not overwritten.
            if (ConsentReconciliation.isRevisionMatch(snapshot.baseRevision, server.revision)) {
                DiagnosticsHttpClient.ConsentResult upload = httpClient.updateConsent(
                        state.serverUrl, state.token, state.uid, policyVersion, true, server.revision);
                return applyUploadResult(state, upload, true, snapshot);
            }
            // The server has moved on. For the same policy version its state is adopted; otherwise
            // the account is reset. The flag passed to the reset is true only for an explicit
            // server decline, meaning not accepted with decidedAtMs above 0.
            boolean reset = policyVersion.equals(server.policyVersion)
                    ? consentStore.recordDecisionUnchecked(
                    state.uid, state.fingerprint, policyVersion, snapshot, server.accepted,
                    server.decidedAtMs, server.revision)
                    : consentStore.resetAccount(
                    state.uid, state.fingerprint, policyVersion, snapshot, server.revision,
                    !server.accepted && server.decidedAtMs > 0L);
            if (!reset) {
                return SyncOutcome.completedWith(false);
            }
            queue.purgeForOrigin(state.uid, state.fingerprint);
            if (policyVersion.equals(server.policyVersion)) {
                commitConfirmed(state);
            }
            return SyncOutcome.completedWith(false);
        }
        // There is no pending decision and the server's policy version differs from ours. The
        // local record is reset to the server revision, and enable is requested again only when
        // the probe matched and the scope could be claimed.
        if (!policyVersion.equals(server.policyVersion)) {
            boolean reset = consentStore.resetAccount(
                    state.uid, state.fingerprint, policyVersion, snapshot, server.revision,
                    !server.accepted && server.decidedAtMs > 0L);
            if (!reset) {
                return SyncOutcome.completedWith(false);
            }
            queue.purgeForOrigin(state.uid, state.fingerprint);
            if (!probeMatches || !consentStore.claimScope(state.uid, state.fingerprint, policyVersion)) {
                return SyncOutcome.completedWith(false);
            }
            // The snapshot is re-read after the reset, so the enable request is based on the reset
            // record and not on the older snapshot.
            ConsentStore.AccountSnapshot afterReset = consentStore.getSnapshot(
                    state.uid, state.fingerprint, policyVersion);
            long revision = consentStore.requestDecisionAtRevision(
                    state.uid, state.fingerprint, policyVersion, true, server.revision, afterReset);
            if (revision <= 0L) {
                return SyncOutcome.completedWith(false);
            }
            DiagnosticsHttpClient.ConsentResult upload = httpClient.updateConsent(
                    state.serverUrl, state.token, state.uid, policyVersion, true, server.revision);
            return applyUploadResult(state, upload, true,
                    ConsentStore.AccountSnapshot.withDecision(afterReset, true, revision, server.revision));
        }
        // From here on there is no pending decision and the server is on the same policy version,
        // so ConsentReconciliation decides the action.
        ConsentReconciliation.Action action = ConsentReconciliation.resolveAction(
                policyVersion, server.policyVersion, server.accepted, server.decidedAtMs);
        if (action == ConsentReconciliation.Action.ACCEPT_SERVER_STATE) {
            if (!consentStore.recordDecisionUnchecked(
                    state.uid, state.fingerprint, policyVersion, snapshot, true,
                    server.decidedAtMs, server.revision)) {
                return SyncOutcome.completedWith(false);
            }
            commitConfirmed(state);
            return SyncOutcome.completedWith(probeMatches);
        }
        if (action == ConsentReconciliation.Action.DISABLE_SERVER_STATE) {
            if (!consentStore.recordDecisionUnchecked(
                    state.uid, state.fingerprint, policyVersion, snapshot, false,
                    server.decidedAtMs, server.revision)) {
                return SyncOutcome.completedWith(false);
            }
            queue.purgeForOrigin(state.uid, state.fingerprint);
            commitConfirmed(state);
            return SyncOutcome.completedWith(false);
        }
        // Any other action tries to enable. When the probe does not match or the scope cannot be
        // claimed, a disabled decision is recorded instead, with a decidedAtMs of 0.
        if (!probeMatches || !consentStore.claimScope(state.uid, state.fingerprint, policyVersion)) {
            if (!consentStore.recordDecisionUnchecked(
                    state.uid, state.fingerprint, policyVersion, snapshot, false, 0L, server.revision)) {
                return SyncOutcome.completedWith(false);
            }
            commitConfirmed(state);
            return SyncOutcome.completedWith(false);
        }
        // A revision of 0 or less means the enable request was not recorded, so nothing is
        // uploaded.
        long revision = consentStore.requestDecisionAtRevision(
                state.uid, state.fingerprint, policyVersion, true, server.revision, snapshot);
        if (revision <= 0L) {
            return SyncOutcome.completedWith(false);
        }
        DiagnosticsHttpClient.ConsentResult upload = httpClient.updateConsent(
                state.serverUrl, state.token, state.uid, policyVersion, true, server.revision);
        return applyUploadResult(state, upload, true,
                ConsentStore.AccountSnapshot.withDecision(snapshot, true, revision, server.revision));
    }

    @NonNull
    private SyncOutcome applyUploadResult(@NonNull SyncTarget state,
                                          @NonNull DiagnosticsHttpClient.ConsentResult result,
                                          boolean requestedEnable,
                                          @NonNull ConsentStore.AccountSnapshot snapshot) {
        // A failed disable always retries. A failed enable retries only on RETRY; any other
        // failure revokes locally, purges the reports and marks the target unavailable.
        if (result.result.action != DiagnosticsHttpClient.Result.Action.SUCCESS) {
            if (!requestedEnable) {
                return delayFor(result.result);
            }
            if (result.result.action == DiagnosticsHttpClient.Result.Action.RETRY) {
                return resultToOutcome(result.result, false);
            }
            consentStore.revokeConsent(
                    state.uid, state.fingerprint, policyVersion, snapshot);
            queue.purgeForOrigin(state.uid, state.fingerprint);
            syncStatus = "unavailable";
            return SyncOutcome.completedWith(false);
        }
        if (!isCurrentAccount(state)) {
            return SyncOutcome.completedWith(false);
        }
        // The server's reply must agree with what was requested before it is recorded locally.
        if (!ConsentReconciliation.isAcceptanceConsistent(
                requestedEnable, policyVersion, result.policyVersion, result.accepted)) {
            return SyncOutcome.completedWith(false);
        }
        if (!consentStore.recordDecision(
                state.uid, state.fingerprint, policyVersion, requestedEnable, snapshot,
                result.decidedAtMs, result.revision)) {
            return SyncOutcome.completedWith(false);
        }
        if (!requestedEnable) {
            queue.purgeForOrigin(state.uid, state.fingerprint);
        }
        commitConfirmed(state);
        // completed is true only for a confirmed enable, which lets runSyncCycle go on to uploads.
        return SyncOutcome.completedWith(requestedEnable);
    }

    @NonNull
    private SyncOutcome syncWithdraw(@NonNull SyncTarget state) {
        ConsentStore.PendingWithdrawal pending = consentStore.getPendingWithdrawal(
                state.uid, state.fingerprint);
        // With no valid pending withdrawal this returns completed false, the same value a finished
        // withdrawal returns. Only the retry flag tells the caller to wait.
        if (!pending.isValid()) {
            return SyncOutcome.completedWith(false);
        }
        // The pending withdrawal is kept and retried in 30 s while the account is not the current
        // one.
        if (!state.isComplete() || !isCurrentAccount(state)) {
            return SyncOutcome.retryAfter(30_000L);
        }
        DiagnosticsHttpClient.ConsentResult server = httpClient.fetchConsent(
                state.serverUrl, state.token, state.uid);
        if (server.result.action != DiagnosticsHttpClient.Result.Action.SUCCESS) {
            return delayFor(server.result);
        }
        if (!isCurrentAccount(state)) {
            return SyncOutcome.retryAfter(30_000L);
        }
        // The server is already off, so the withdrawal is finalized locally. Reports are purged
        // only if the store accepted the change.
        if (!server.accepted) {
            if (consentStore.withdrawWithPolicy(
                    state.uid, state.fingerprint, pending,
                    server.decidedAtMs, server.revision)) {
                queue.purgeForOrigin(state.uid, state.fingerprint);
            }
            return SyncOutcome.completedWith(false);
        }
        // Sends the policy version recorded with the pending withdrawal, not the current one.
        DiagnosticsHttpClient.ConsentResult update = httpClient.updateConsent(
                state.serverUrl, state.token, state.uid, pending.policyVersion, false,
                server.revision);
        if (update.result.action != DiagnosticsHttpClient.Result.Action.SUCCESS) {
            return delayFor(update.result);
        }
        // The withdrawal is finished only if the account is still current and the server now
        // reports consent as not accepted. Any other reply retries in 30 s.
        if (isCurrentAccount(state) && !update.accepted) {
            if (consentStore.withdrawWithPolicy(
                    state.uid, state.fingerprint, pending,
                    update.decidedAtMs, update.revision)) {
                queue.purgeForOrigin(state.uid, state.fingerprint);
            }
            return SyncOutcome.completedWith(false);
        }
        return SyncOutcome.retryAfter(30_000L);
    }

    @NonNull
    private static SyncOutcome delayFor(@NonNull DiagnosticsHttpClient.Result result) {
        return result.action == DiagnosticsHttpClient.Result.Action.RETRY
                ? SyncOutcome.retryAfter(result.retryDelayMs > 0L ? result.retryDelayMs : 30_000L)
                : SyncOutcome.retryAfter(FAILURE_DELAY_MS);
    }

    @NonNull
    private static SyncOutcome resultToOutcome(@NonNull DiagnosticsHttpClient.Result result,
                                               boolean completed) {
        return result.action == DiagnosticsHttpClient.Result.Action.RETRY
                ? SyncOutcome.retryAfter(result.retryDelayMs > 0L ? result.retryDelayMs : 30_000L)
                : SyncOutcome.completedWith(completed);
    }

    private boolean isStillValid(@NonNull SyncTarget state,
                                 @NonNull ConsentStore.AccountSnapshot snapshot) {
        // An interrupt, as set by withdraw after its one-second wait, counts as invalid. So do an
        // account change, an expired window and lost consent.
        return !Thread.currentThread().isInterrupted()
                && isCurrentAccount(state)
                && isActiveState(state)
                && consentStore.isStillGranted(
                        state.uid, state.fingerprint, policyVersion, snapshot);
    }

    /**
     * Defers each report from index to the end of the list with the same timestamp, including the
     * one at index.
     */
    private void requeueFrom(@NonNull List<CrashReportSpool.PendingReport> reports, int index) {
        long now = System.currentTimeMillis();
        for (int i = index; i < reports.size(); i++) {
            queue.deferReport(reports.get(i), now);
        }
    }

    @NonNull
    private CrashHandler.SessionState buildSnapshot() {
        // The uid and fingerprint are filled in even when enabled is false.
        SyncTarget state = currentState();
        // Same gates as isActive, plus a null check on the store. The foreground flag is passed
        // separately and does not affect this gate.
        boolean enabled = started.get()
                && consentStore != null
                && state.isComplete()
                && isActiveState(state)
                && consentStore.matchesAcceptedPolicy(policyVersion, policyUrl)
                && consentStore.isGranted(state.uid, state.fingerprint, policyVersion);
        return new CrashHandler.SessionState(
                enabled,
                state.uid,
                state.fingerprint,
                policyVersion,
                appId,
                processName,
                foreground);
    }

    @NonNull
    private static String emptyIfNull(@Nullable String value) {
        return value == null ? "" : value;
    }

    @NonNull
    public static DiagnosticsManager getInstance() {
        return INSTANCE;
    }

    /**
     * The target value type. equals and hashCode cover all four fields, so a changed token alone
     * makes a different target.
     */
    static final class SyncTarget {

        @NonNull
        final String uid;
        @NonNull
        final String token;
        @NonNull
        final String serverUrl;
        @NonNull
        final String fingerprint;

        SyncTarget(@NonNull String uid,
                   @NonNull String token,
                   @NonNull String serverUrl,
                   @NonNull String fingerprint) {
            this.uid = uid;
            this.token = token;
            this.serverUrl = serverUrl;
            this.fingerprint = fingerprint;
        }

        @NonNull
        static SyncTarget empty() {
            return new SyncTarget("", "", "", "");
        }

        /**
         * All four fields must be non-empty, so empty() is never complete.
         */
        boolean isComplete() {
            return !uid.isEmpty() && !token.isEmpty() && !serverUrl.isEmpty()
                    && !fingerprint.isEmpty();
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof SyncTarget)) {
                return false;
            }
            SyncTarget that = (SyncTarget) other;
            return uid.equals(that.uid) && token.equals(that.token)
                    && serverUrl.equals(that.serverUrl) && fingerprint.equals(that.fingerprint);
        }

        @Override
        public int hashCode() {
            return ((uid.hashCode() * 31 + token.hashCode()) * 31 + serverUrl.hashCode()) * 31
                    + fingerprint.hashCode();
        }
    }

    /**
     * Either a finished result, where completed says whether consent ended up enabled, or a retry
     * with a delay in ms, where completed is always false.
     */
    static final class SyncOutcome {

        final boolean completed;
        final boolean retry;
        final long retryDelayMillis;

        private SyncOutcome(boolean completed, boolean retry, long retryDelayMillis) {
            this.completed = completed;
            this.retry = retry;
            this.retryDelayMillis = retryDelayMillis;
        }

        @NonNull
        static SyncOutcome completedWith(boolean completed) {
            return new SyncOutcome(completed, false, 0L);
        }

        @NonNull
        static SyncOutcome retryAfter(long retryDelayMillis) {
            return new SyncOutcome(false, true, retryDelayMillis);
        }
    }

    /**
     * noDelay has hasDelay false with 0 ms and is returned by runSyncCycle when it stops without
     * asking to run again. withDelay carries the delay in ms before the next run.
     */
    static final class RetryDecision {

        final boolean hasDelay;
        final long delayMillis;

        private RetryDecision(boolean hasDelay, long delayMillis) {
            this.hasDelay = hasDelay;
            this.delayMillis = delayMillis;
        }

        @NonNull
        static RetryDecision noDelay() {
            return new RetryDecision(false, 0L);
        }

        @NonNull
        static RetryDecision withDelay(long delayMillis) {
            return new RetryDecision(true, delayMillis);
        }
    }
}
