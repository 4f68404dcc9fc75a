/*
 * Checks the diagnostics consent flow, crash spooling and the upload job end to end against the
 * local API server. Before each test, the manager's once-per-process flags are reset by reflection
 * and the initializer runs again. Each test therefore gets a fresh CrashHandler that wraps a
 * handler capturing the crash instead of ending the JVM. Consent changes reach the server when
 * runJob runs the scheduled upload job by hand, and status reads go through named endpoints. The
 * tests cover acceptance from the home screen, a spooled crash uploaded once, withdrawal purging
 * the spool, a policy version mismatch and the withdrawal sent before logout.
 */
package com.galbedex.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.await;

import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.config.ConfigManager;
import com.galbedex.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import app.HomeActivity;
import endpoint.EndpointManager;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private Application app;
    private ApiServer server;
    private String uid;
    private String version;
    private String url;
    private Thread.UncaughtExceptionHandler jvmHandler;
    /**
     * Volatile because the crashing thread writes it and the test thread reads it after join.
     */
    private volatile Throwable forwarded;

    @Before
    public void signInAndStart() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ApiServer.start();
        uid = UUID.randomUUID().toString();
        ConfigManager.getInstance().setToken(server.openSession(uid));
        ConfigManager.getInstance().setUid(uid);
        version = app.getString(R.string.privacy_policy_version);
        url = app.getString(R.string.privacy_policy_url);
        // Without an earlier handler a crash ends in System.exit(10).
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> forwarded = throwable);
        // The application's start has started the manager, but once a process: unless this is the
        // first test, with an earlier test's application. Start it again with this one.
        assertTrue(once("started").getAndSet(false));
        // Cleared so the initializer installs a new CrashHandler whose earlier handler is the
        // capturing lambda above.
        once("crashHandlerInstalled").set(false);
        new DiagnosticsInitializer().create(app);
    }

    /**
     * Reads a private AtomicBoolean from the manager singleton; the name must match the declared
     * field exactly.
     */
    private static AtomicBoolean once(String name) throws Exception {
        Field flag = DiagnosticsManager.class.getDeclaredField(name);
        flag.setAccessible(true);
        return (AtomicBoolean) flag.get(DiagnosticsManager.getInstance());
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    private static Object invoke(String name, Object param) {
        return EndpointManager.getInstance().invoke(name, param);
    }

    /** Runs the scheduled sync job once; Robolectric's scheduler only records it. */
    private void runJob() throws InterruptedException {
        List<android.app.job.JobInfo> pending = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        // The first pending job has to be the upload service; otherwise the flow never scheduled
        // it.
        assertEquals(DiagnosticsUploadJobService.class.getName(), pending.get(0).getService().getClassName());
        ServiceController<DiagnosticsUploadJobService> job = Robolectric.buildService(DiagnosticsUploadJobService.class).create();
        // Starts the job with no parameters and waits until it reports itself finished before
        // destroying the service.
        job.get().onStartJob(null);
        await(() -> shadowOf(job.get()).getIsJobFinished());
        job.destroy();
    }

    /**
     * Records consent for the app's own policy version and URL, starts monitoring and lets one job
     * sync it, which must leave diagnostics enabled.
     */
    private void enable() throws InterruptedException {
        DiagnosticsManager.recordConsent(app, version, url);
        DiagnosticsManager.getInstance().startMonitoring();
        runJob();
        assertEquals("enabled", invoke("enterprise_diagnostics_is_enabled", null));
    }

    /**
     * The crash handler passes the exception on to the handler set in setup, so a thread that dies
     * from an uncaught exception ends up in forwarded. The join makes sure the handler has run.
     */
    private void crash() throws InterruptedException {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("test crash");
        });
        thread.start();
        thread.join();
        assertTrue(forwarded instanceof IllegalStateException);
    }

    /**
     * Counts spooled crash files; a missing directory counts as zero.
     */
    private int spooled() {
        String[] files = new File(app.getNoBackupFilesDir(), "enterprise_diagnostics/crash_pending").list();
        return files == null ? 0 : files.length;
    }

    @Test
    public void acceptingThePolicyAndEnablingReachesEnabledThroughTheJob() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(policy.isShowing());
        // Accepting the policy dialog records consent and installs the crash handler.
        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DiagnosticsManager.isConsentRevoked(app, version, url));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // A second home screen must not raise another policy dialog once consent is recorded.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertSame(policy, ShadowAlertDialog.getLatestAlertDialog());

        ViewGroup entries = home.findViewById(R.id.home_entries);
        // Finds the diagnostics entry by its label and taps it.
        for (int i = 0; i < entries.getChildCount(); i++) {
            if ("诊断数据".contentEquals(((TextView) entries.getChildAt(i)).getText())) {
                entries.getChildAt(i).performClick();
            }
        }
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(DiagnosticsSettingsActivity.class.getName(), next.getComponent().getClassName());
        DiagnosticsSettingsActivity settings = Robolectric.buildActivity(DiagnosticsSettingsActivity.class, next).setup().get();
        TextView status = settings.findViewById(R.id.diagnostics_status);
        settings.findViewById(R.id.diagnostics_enabled).performClick();
        // Turning diagnostics on shows pending_accept until the job reports the acceptance to the
        // server.
        assertEquals("状态：pending_accept", status.getText().toString());
        runJob();
        assertEquals("enabled", invoke("enterprise_diagnostics_is_enabled", null));
        assertTrue(server.diagnostics.consent(uid).getBooleanValue("accepted"));
        settings.findViewById(R.id.diagnostics_refresh).performClick();
        assertEquals("状态：syncing", status.getText().toString());
    }

    @Test
    public void crashWhileEnabledIsSpooledAndUploadedOnce() throws Exception {
        enable();
        // A resumed home screen makes the crash report a foreground app state.
        Robolectric.buildActivity(HomeActivity.class).setup();
        crash();
        assertEquals(1, spooled());
        runJob();
        assertEquals(0, spooled());
        List<JSONObject> received = server.diagnostics.crashes(uid);
        assertEquals(1, received.size());
        assertEquals("java_uncaught", received.get(0).getString("source"));
        assertEquals("foreground", received.get(0).getJSONObject("runtime").getString("app_state"));
        // A second job run finds nothing left to send, so the server still holds one crash.
        runJob();
        assertEquals(1, server.diagnostics.crashes(uid).size());
    }

    @Test
    public void disablingPurgesTheSpoolAndTheServerRecordsTheWithdrawal() throws Exception {
        enable();
        crash();
        assertEquals(1, spooled());
        // Disabling answers pending_withdraw and deletes spooled crashes at once, before any job
        // runs.
        assertEquals("pending_withdraw", invoke("enterprise_diagnostics_set_enabled", false));
        assertEquals(0, spooled());
        runJob();
        JSONObject consent = server.diagnostics.consent(uid);
        assertFalse(consent.getBooleanValue("accepted"));
        // The withdrawal is the second consent change recorded for this user.
        assertEquals(2, consent.getLongValue("revision"));
        assertEquals("disabled", invoke("enterprise_diagnostics_is_enabled", null));
        assertTrue(server.diagnostics.crashes(uid).isEmpty());
    }

    @Test
    public void policyVersionMismatchGivesPolicyMismatchAndNoCapture() throws Exception {
        String current = server.diagnostics.policyVersion;
        try {
            // The server now expects a different policy version from the one the app accepted, so
            // the sync ends in policy_mismatch and crashes are not captured.
            server.diagnostics.policyVersion = "2099-01";
            DiagnosticsManager.recordConsent(app, version, url);
            DiagnosticsManager.getInstance().startMonitoring();
            runJob();
            assertEquals("policy_mismatch", invoke("enterprise_diagnostics_is_enabled", null));
            crash();
            assertEquals(0, spooled());
        } finally {
            server.diagnostics.policyVersion = current;
        }
    }

    @Test
    public void aFileNameOfDotsOnlyIsNoLeafName() {
        // Only the leaf name survives, and a leaf made only of dots yields an empty string.
        assertEquals("Foo.java", TextSanitizer.sanitizeFileName("src/Foo.java", 120));
        assertEquals("", TextSanitizer.sanitizeFileName("src/..", 120));
        assertEquals("", TextSanitizer.sanitizeFileName(".", 120));
    }

    @Test
    public void beforeLogOutAPendingWithdrawalIsSent() throws Exception {
        enable();
        // The withdrawal is still pending here, so the server keeps the acceptance until the
        // pre-logout endpoint sends it and returns null.
        invoke("enterprise_diagnostics_set_enabled", false);
        assertTrue(server.diagnostics.consent(uid).getBooleanValue("accepted"));
        assertNull(invoke("enterprise_diagnostics_before_logout", null));
        assertFalse(server.diagnostics.consent(uid).getBooleanValue("accepted"));
    }
}
