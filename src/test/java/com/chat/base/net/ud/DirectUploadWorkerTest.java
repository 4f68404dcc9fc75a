/*
 * Runs DirectUploadWorker through a real WorkManager against ApiServer's upload endpoints, then
 * checks the server's record of each upload: its state, purpose, credential refreshes and stored
 * bytes. setUp opens a session for a fresh random uid, clears injected faults, installs a new
 * WorkManager and writes a random 150,000-byte file. Helpers enqueue work with a file path and
 * MIME type, wait on WorkInfo through MainLooper.await, and keep only this uid's uploads. Further
 * tests cover retries that keep the saved phase, cancellation, a missing file, and the
 * FileUploader, UploadManager and ImageLoaderHolder entry points.
 */
package com.chat.base.net.ud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.await;

import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.foreground.SystemForegroundService;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.chat.base.config.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import server.ApiServer;
import server.UploadEndpoints;

@RunWith(RobolectricTestRunner.class)
public class DirectUploadWorkerTest {
    private ApiServer server;
    private String uid;
    private Context context;
    private File file;
    private byte[] bytes;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        uid = UUID.randomUUID().toString();
        ConfigManager.getInstance().setToken(server.openSession(uid));
        // Faults set by earlier tests are cleared: no storage rejections and no queued completion
        // failures.
        server.uploads.rejectStorage.set(0);
        server.uploads.completeFailures.clear();
        context = RuntimeEnvironment.getApplication();
        // A fresh WorkManager over an in-memory database, running its work on a background thread.
        Configuration configuration = new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build();
        // Setting the delegate makes every WorkManager.getInstance(context) call below reach this
        // instance.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        bytes = new byte[150_000];
        new Random().nextBytes(bytes);
        file = new File(context.getCacheDir(), "photo.jpg");
        Files.write(file.toPath(), bytes);
    }

    private List<UploadEndpoints.Upload> uploads() {
        // Keeping only this uid's uploads leaves out records made by other tests' sessions.
        return server.uploads.uploads.values().stream().filter(upload -> upload.uid.equals(uid)).collect(Collectors.toList());
    }

    private UploadEndpoints.Upload upload() {
        List<UploadEndpoints.Upload> mine = uploads();
        // Exactly one upload must exist for this user, so tests that create several read uploads()
        // instead.
        assertEquals(1, mine.size());
        return mine.get(0);
    }

    private WorkInfo info(UUID id) {
        try {
            return WorkManager.getInstance(context).getWorkInfoById(id).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private UUID enqueue(String path) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DirectUploadWorker.class)
                .setInputData(new Data.Builder().putString("file_path", path).putString("mime_type", "image/jpeg").build()).build();
        WorkManager.getInstance(context).enqueue(request);
        return request.getId();
    }

    private WorkInfo finished(UUID id) throws InterruptedException {
        // A state counts as finished once it is SUCCEEDED, FAILED or CANCELLED.
        await(() -> info(id).getState().isFinished());
        return info(id);
    }

    /**
     * A completed upload must match on both sides: the work succeeded, the server's record is
     * completed, the output preview_url equals the server's, and the stored object holds exactly
     * the file's bytes.
     */
    private void assertCompleted(WorkInfo info) {
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        UploadEndpoints.Upload upload = upload();
        assertEquals("completed", upload.state);
        assertEquals(upload.previewUrl(), info.getOutputData().getString("preview_url"));
        assertArrayEquals(bytes, server.uploads.objects.get(upload.key));
    }

    @Test
    public void smallFileUploadsAndCompletesWithItsPreviewUrl() throws Exception {
        assertCompleted(finished(enqueue(file.getPath())));
        // No purpose given: the request keeps its default.
        assertEquals("chat", upload().purpose);
        // Storage never rejected the upload, so no credential refresh took place.
        assertEquals(0, upload().refreshes);
    }

    @Test
    public void fileOfFourMibOrMoreGoesUpInPartsInTheForeground() throws Exception {
        // One byte over 4 MiB is enough to put the file on the parts path. Starting the foreground
        // service shows the work ran in the foreground.
        bytes = new byte[(4 << 20) + 1];
        new Random().nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        assertCompleted(finished(enqueue(file.getPath())));
        assertEquals(SystemForegroundService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void unauthorizedStorageRefreshesTheCredentialOnce() throws Exception {
        // A single storage rejection makes the worker refresh its credential and go on, so the
        // refresh count is exactly 1.
        server.uploads.rejectStorage.set(1);
        assertCompleted(finished(enqueue(file.getPath())));
        assertEquals(1, upload().refreshes);
    }

    @Test
    public void failedCompletionRetriesWithTheSessionKept() throws Exception {
        // A server error, then a connection that drops while the answer is read.
        server.uploads.completeFailures.add(ApiServer.error(503, 503, "服务暂不可用"));
        server.uploads.completeFailures.add(new MockResponse().setBody("{\"preview_url\": \"" + "x".repeat(100_000) + "\"}")
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        UUID id = enqueue(file.getPath());
        // For each of the two failures, the loop waits until the work is back in ENQUEUED after
        // that run. It checks that the saved phase is still "uploaded", so the session survives
        // the retry. It then advances the main looper clock by five minutes for the next attempt.
        for (int attempt = 1; attempt <= 2; attempt++) {
            int runs = attempt;
            await(() -> info(id).getRunAttemptCount() == runs && info(id).getState() == WorkInfo.State.ENQUEUED);
            assertEquals("uploaded", context.getSharedPreferences("eim_direct_upload_sessions", Context.MODE_PRIVATE)
                    .getString(id + ".phase", ""));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        }
        assertCompleted(finished(id));
        // Both queued failures were used up, so completion was tried three times and the third
        // succeeded.
        assertTrue(server.uploads.completeFailures.isEmpty());
    }

    @Test
    public void cancelledWorkDeletesTheRemoteUpload() throws Exception {
        // A 1.5-second storage delay keeps the upload in flight long enough to cancel it after its
        // record appears. The finally block puts the delay back to 0 for later tests.
        server.uploads.storageDelayMs = 1500;
        try {
            UUID id = enqueue(file.getPath());
            await(() -> !uploads().isEmpty());
            WorkManager.getInstance(context).cancelWorkById(id);
            await(() -> "deleted".equals(upload().state));
            assertEquals(WorkInfo.State.CANCELLED, info(id).getState());
            // Cancelling leads to the server record being marked deleted and its stored object
            // removed.
            assertFalse(server.uploads.objects.containsKey(upload().key));
        } finally {
            server.uploads.storageDelayMs = 0;
        }
    }

    @Test
    public void missingFileFailsWithInvalidFile() throws Exception {
        // The file never exists, so the work fails with invalid_file before any upload is created
        // on the server.
        WorkInfo info = finished(enqueue(new File(context.getCacheDir(), "gone.jpg").getPath()));
        assertEquals(WorkInfo.State.FAILED, info.getState());
        assertEquals("invalid_file", info.getOutputData().getString("error_category"));
        assertTrue(uploads().isEmpty());
    }

    @Test
    public void uploadersDeliverTheReferenceToTheirCallbacks() throws Exception {
        List<String> references = new ArrayList<>();
        FileUploader.UploadCallback callback = new FileUploader.UploadCallback() {
            @Override
            public void onUploaded(String url) {
                references.add(url);
            }

            @Override
            public void onFailed() {
                references.add("failed");
            }
        };
        String rechargeId = UUID.randomUUID().toString();
        // The server is told to accept vouchers for a new recharge id owned by this uid.
        server.uploads.acceptVouchers(rechargeId, uid);
        // Four uploads run at once: a plain upload, an identity document for an application id, a
        // recharge voucher, and a chat upload through UploadManager keyed by clientSeq.
        FileUploader.getInstance().upload(file.getPath(), file.getPath(), callback);
        FileUploader.getInstance().uploadIdentityDocument("application-1", file.getPath(), null, callback);
        FileUploader.getInstance().uploadRechargeVoucher(rechargeId, file.getPath(), null, callback);
        Object[] reported = new Object[2];
        Long clientSeq = new Random().nextLong();
        UploadManager.getInstance().upload(clientSeq, file.getPath(), "video/mp4", "channel-1", 1);
        // The listener is registered after the upload starts and still gets the outcome.
        UploadManager.getInstance().observe(clientSeq, new UploadManager.UploadListener() {
            @Override
            public void onProgress(Object key, int progress) {
            }

            @Override
            public void onComplete(Object key, String url) {
                reported[0] = key;
                reported[1] = url;
            }

            @Override
            public void onError(Object key, String message) {
                reported[0] = key;
                reported[1] = message;
            }
        });
        await(() -> references.size() == 3 && reported[1] != null);
        // toMap throws on a duplicate key, so this also checks that each purpose was used exactly
        // once.
        Map<String, UploadEndpoints.Upload> byPurpose = uploads().stream()
                .collect(Collectors.toMap(upload -> upload.purpose, upload -> upload));
        // References are compared as sets because the three callbacks can arrive in any order.
        assertEquals(new HashSet<>(references), new HashSet<>(Arrays.asList(byPurpose.get("avatar").previewUrl(),
                byPurpose.get("identity").previewUrl(), byPurpose.get("recharge_voucher").previewUrl())));
        assertEquals("application-1", byPurpose.get("identity").resourceId);
        // The voucher's preview URL is recorded on the server under the recharge id, as the only
        // entry.
        assertEquals(Collections.singletonList(byPurpose.get("recharge_voucher").previewUrl()), server.uploads.vouchers.get(rechargeId));
        assertEquals(clientSeq, reported[0]);
        assertEquals(byPurpose.get("chat").previewUrl(), reported[1]);
    }

    @Test
    public void uploadManagerCancelStopsObservingOnly() throws Exception {
        Long clientSeq = new Random().nextLong();
        List<Object> reported = new ArrayList<>();
        UploadManager.getInstance().upload(clientSeq, file.getPath(), "image/jpeg", "channel-1", 1);
        UploadManager.getInstance().observe(clientSeq, new UploadManager.UploadListener() {
            @Override
            public void onProgress(Object key, int progress) {
                reported.add(progress);
            }

            @Override
            public void onComplete(Object key, String url) {
                reported.add(url);
            }

            @Override
            public void onError(Object key, String message) {
                reported.add(message);
            }
        });
        // Cancelling right after observing stops only the callbacks; the upload itself still
        // completes on the server.
        UploadManager.getInstance().cancel(clientSeq);
        await(() -> !uploads().isEmpty() && "completed".equals(upload().state));
        // Idling the main looper runs any callbacks posted there, so an empty list shows none were
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reported.isEmpty());
    }

    @Test
    public void imageLoaderSignsAFileReferenceAndPassesALocalFile() throws Exception {
        String reference = finished(enqueue(file.getPath())).getOutputData().getString("preview_url");
        ImageLoaderHolder.Result[] results = new ImageLoaderHolder.Result[2];
        // A file reference is turned into a signed URL whose download gives back the file's bytes,
        // and a local path comes back as the url unchanged.
        ImageLoaderHolder.getInstance().load(reference, result -> results[0] = result);
        ImageLoaderHolder.getInstance().load(file.getPath(), result -> results[1] = result);
        await(() -> results[0] != null && results[1] != null);
        assertEquals(reference, results[0].path);
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(results[0].url).build()).execute()) {
            assertArrayEquals(bytes, response.body().bytes());
        }
        assertEquals(file.getPath(), results[1].url);
        ImageLoaderHolder.getInstance().load(reference + "-other", result -> results[0] = result);
        // A reference the server does not know ends with an empty url.
        await(() -> results[0].url.isEmpty());
    }
}
