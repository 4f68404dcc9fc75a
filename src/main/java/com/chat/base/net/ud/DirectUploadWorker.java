/*
 * Runs one background media upload as a WorkManager job: it gets a direct-upload credential from
 * FileApi, sends the file to object storage through the storage SDK's UploadManager, then calls
 * the complete endpoint and returns the preview URL as output data. Progress survives restarts in
 * two places: session fields (upload id, object key, phase, etag, size) kept in SharedPreferences
 * under the work id, and the SDK's resume records in the no-backup directory. doWork picks the
 * path: no saved session starts fresh, phase "uploaded" only completes, and any other saved
 * session refreshes its credential and resumes. Each failure gets an error category and is either
 * retried by WorkManager or ends with the session cleared.
 */
package com.chat.base.net.ud;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.chat.base.base.WKBaseModel;
import com.chat.base.net.entity.DirectUploadComplete;
import com.chat.base.net.entity.DirectUploadCredential;
import com.qiniu.android.storage.UploadOptions;

import app.network.FileApi;
import app.util.ErrorLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.HttpException;

public final class DirectUploadWorker extends Worker {

    private static final String NOTIFICATION_CHANNEL_ID = "galbedex_media_upload";
    /**
     * 4 MiB (4,194,304 bytes). It sets the chunk size, the attempt budget, when foreground mode is
     * used, whether concurrent chunk upload is on, and which start stage is logged.
     */
    private static final int DIRECT_MULTIPART_THRESHOLD = 4194304;
    private static final String KEY_UPLOAD_ID = "upload_id";
    private static final String KEY_FILE_ID = "file_id";
    private static final String KEY_OBJECT_KEY = "object_key";
    /**
     * Phase is STATE_SESSION until the bytes are stored, then STATE_UPLOADED, which tells a later
     * run to skip straight to completion.
     */
    private static final String KEY_PHASE = "phase";
    private static final String KEY_ETAG = "etag";
    private static final String KEY_SIZE = "size";
    private static final String STATE_SESSION = "session";
    private static final String STATE_UPLOADED = "uploaded";
    private static final String CATEGORY_INVALID_FILE = "invalid_file";
    private static final String CATEGORY_RETRIES_EXHAUSTED = "retries_exhausted";
    private static final String CATEGORY_CANCELLED = "cancelled";
    /**
     * Shared by every run of this worker class; each run touches only keys prefixed with its own
     * work id.
     */
    private final SharedPreferences prefs;
    /**
     * Set by onStopped and by the wait loop in uploadFile; shouldAbort reads it so the SDK can
     * cancel a transfer in flight.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);

    public DirectUploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        prefs = context.getSharedPreferences("eim_direct_upload_sessions", Context.MODE_PRIVATE);
    }

    private FileApi getUploadService() {
        return ApiModelBase.getApiService();
    }

    @NonNull
    @Override
    public Result doWork() {
        // A missing file_path becomes an empty path, which then fails the isFile check below.
        File file = new File(inputString("file_path"));
        String purpose = inputString("purpose");
        // Small files get 3 runs and large ones 8, e.g. 3 MB gives 3 and 10 MB gives 8. A missing
        // file has length 0 and gets 3, but is rejected just below anyway.
        int maxAttempts = file.length() < DIRECT_MULTIPART_THRESHOLD ? 3 : 8;
        if (!file.isFile() || file.length() <= 0) {
            clearSessionState();
            return failureResult(CATEGORY_INVALID_FILE);
        }
        // WorkManager counts prior runs from 0, so with a budget of 3 the fourth run lands here,
        // deletes the server upload unless the bytes were already stored, and fails.
        if (getRunAttemptCount() >= maxAttempts) {
            cleanupRemoteUpload();
            clearSessionState();
            return failureResult(CATEGORY_RETRIES_EXHAUSTED);
        }
        try {
            if (inputString("mime_type").startsWith("video/") || file.length() >= DIRECT_MULTIPART_THRESHOLD) {
                // Foreground mode for videos and files of 4 MiB or more. A timeout or refusal here
                // throws a non-IO exception, which the catch classifies as "unexpected" and does
                // not retry.
                setForegroundAsync(buildForegroundInfo()).get(10, TimeUnit.SECONDS);
            }
            UploadSession session = loadSession();
            if (session == null) {
                DirectUploadCredential response = requestCredential(file, purpose);
                validateCredential(response);
                session = UploadSession.fromCredential(response);
                // Saving before the transfer means a retried run finds the upload id and resumes
                // rather than creating a second server upload.
                saveSession(session);
                return uploadWithRetry(file, purpose, session, response);
            }
            if (STATE_UPLOADED.equals(session.phase)) {
                // Bytes were stored on an earlier run, so only the completion call is repeated.
                return finishUpload(file, purpose, session);
            }
            // Resume an earlier session with a fresh credential
            DirectUploadCredential refresh = getUploadService().refreshUpload(session.uploadId).blockingFirst();
            validateCredential(refresh);
            session.applyCredential(refresh);
            saveSession(session);
            return uploadWithRetry(file, purpose, session, refresh);
        } catch (Throwable t) {
            // The blocking calls hand a checked IOException on wrapped in a plain RuntimeException.
            if (t.getClass() == RuntimeException.class && t.getCause() instanceof IOException) t = t.getCause();
            // Classified before any state is cleared, so the log line below can still read the
            // saved upload id.
            String category = classifyFailure(t);
            logStage("worker_failed", purpose, loadSession(), category);
            // Stopped work and SDK cancellations skip the retry decision and always end as
            // "cancelled".
            if (!isStopped() && !CATEGORY_CANCELLED.equals(category)) {
                // Retry keeps the session so the next run resumes. A non-retryable failure drops
                // the session but leaves the server upload alone.
                if (isRetryable(t)) return Result.retry();
                clearSessionState();
                return failureResult(category);
            }
            cleanupRemoteUpload();
            clearSessionState();
            return failureResult(CATEGORY_CANCELLED);
        }
    }

    /**
     * Builds the notification that keeps a long upload running as a foreground service.
     */
    private ForegroundInfo buildForegroundInfo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when missing, so repeated runs reuse the same one and
            // its settings.
            if (manager != null && manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "媒体上传", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("保持图片和视频在弱网及后台可靠上传");
                manager.createNotificationChannel(channel);
            }
        }
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("媒体上传中")
                .setContentText("弱网或切换应用后将自动续传")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        // Android 10 and later also get the data-sync foreground service type; older versions use
        // the plain two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new ForegroundInfo(4540749, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        return new ForegroundInfo(4540749, notification);
    }

    /**
     * Fills the create request from the worker's input data. Missing string inputs become empty
     * strings, and channel_type defaults to 0 before the cast to byte.
     */
    private DirectUploadCredential requestCredential(File file, String purpose) {
        DirectUploadCredential.Request request = new DirectUploadCredential.Request();
        // An empty purpose keeps the request's default.
        if (!TextUtils.isEmpty(purpose)) request.purpose = purpose;
        request.filename = file.getName();
        request.mime_type = inputString("mime_type");
        request.size = file.length();
        request.channel_id = inputString("channel_id");
        request.channel_type = (byte) getInputData().getInt("channel_type", 0);
        request.resource_id = inputString("resource_id");
        String rechargeId = inputString("recharge_id");
        // A non-empty recharge_id sends the request to the voucher endpoint instead of the generic
        // create endpoint.
        return TextUtils.isEmpty(rechargeId)
                ? getUploadService().createUpload(request).blockingFirst()
                : getUploadService().uploadRechargeVoucher(rechargeId, request).blockingFirst();
    }

    private UploadResult uploadFile(File file, String purpose, UploadSession session, DirectUploadCredential credential)
            throws IOException, InterruptedException, NoSuchAlgorithmException {
        // The upload host comes from the credential, and the SDK is pinned to that single host
        // with backup hosts turned off.
        Uri uploadUrl = Uri.parse(credential.credential.upload_url);
        String host = uploadUrl.getHost();
        if (!"https".equalsIgnoreCase(uploadUrl.getScheme()) || TextUtils.isEmpty(host)) {
            // Non-HTTPS or host-less URLs fail without retry, so doWork clears the session and
            // returns "storage_rejected".
            throw new UploadFailure(0, false, false);
        }
        // The SDK keeps its resume records here, so a later run can continue a chunked upload
        // after the process dies.
        File recordDirectory = new File(getApplicationContext().getNoBackupFilesDir(), "qiniu-upload-records");
        // Reads the whole file once per call to get the digest that goes into the resume record
        // key.
        String fileHash = sha256OfFile(file);
        RecordKeyProvider recordKeyProvider = new RecordKeyProvider(file.length(), fileHash);
        // With chunk size equal to the threshold, a 10 MB file is sent as three chunks of up to 4
        // MiB, two at a time, through resumable upload v2. Files under 4 MiB have concurrent
        // upload turned off.
        com.qiniu.android.storage.Configuration configuration = new com.qiniu.android.storage.Configuration.Builder()
                .zone(new com.qiniu.android.common.FixedZone(new String[]{host}, "galbedex-direct"))
                .useHttps(true).allowBackupHost(false).chunkSize(DIRECT_MULTIPART_THRESHOLD).putThreshold(DIRECT_MULTIPART_THRESHOLD - 1)
                .resumeUploadVersion(com.qiniu.android.storage.Configuration.RESUME_UPLOAD_VERSION_V2).useConcurrentResumeUpload(file.length() >= DIRECT_MULTIPART_THRESHOLD)
                .concurrentTaskCount(2).connectTimeout(15).writeTimeout(60).responseTimeout(30).retryMax(3)
                .recorder(new com.qiniu.android.storage.FileRecorder(recordDirectory.getAbsolutePath()), recordKeyProvider).build();
        String token = credential.credential.form.get("token");
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(session.objectKey)) {
            throw new UploadFailure(0, false, false);
        }
        CountDownLatch completed = new CountDownLatch(1);
        AtomicReference<UploadResult> resultReference = new AtomicReference<>();
        // Passes the input MIME type, reportProgress as the progress handler and shouldAbort as
        // the cancellation signal.
        UploadOptions options = new UploadOptions(Collections.emptyMap(), inputString("mime_type"), true,
                this::reportProgress, this::shouldAbort);
        logStage(file.length() < DIRECT_MULTIPART_THRESHOLD ? "form_upload_start" : "resume_v2_start", purpose, session, "none");
        // put runs asynchronously; the completion callback stores the result and releases the
        // latch, which is the only way the wait loop below ends.
        new com.qiniu.android.storage.UploadManager(configuration).put(file, session.objectKey, token,
                (key, info, response) -> {
                    // A missing response body becomes an empty hash, which fromResponse treats as
                    // not successful.
                    resultReference.set(UploadResult.fromResponse(info, response != null ? response.optString("hash", "") : ""));
                    completed.countDown();
                }, options);
        // Poll so a stop request reaches the upload's cancellation signal
        while (!completed.await(1, TimeUnit.SECONDS)) {
            if (isStopped()) stopRequested.set(true);
        }
        UploadResult result = resultReference.get();
        // A released latch with no stored result is treated as a retryable failure.
        if (result == null) throw new UploadFailure(0, true, false);
        return result;
    }

    /**
     * Runs one transfer and turns its outcome into a WorkManager Result, either through completion
     * or by throwing UploadFailure to doWork's catch.
     */
    private Result uploadWithRetry(File file, String purpose, UploadSession session, DirectUploadCredential credential) throws IOException, InterruptedException, NoSuchAlgorithmException {
        UploadResult result = uploadFile(file, purpose, session, credential);
        // A rejected credential is refreshed once before giving up
        if (!result.success && (result.statusCode == 401 || result.statusCode == 403)) {
            // The refreshed credential replaces the upload id, file id and object key and is saved
            // before the second attempt, so a later run resumes with it.
            DirectUploadCredential refreshed = getUploadService().refreshUpload(session.uploadId).blockingFirst();
            validateCredential(refreshed);
            session.applyCredential(refreshed);
            saveSession(session);
            result = uploadFile(file, purpose, session, refreshed);
        }
        // A second 401/403 leaves here with that status, so classifyFailure reports
        // "credential_rejected".
        if (!result.success) throw new UploadFailure(result.statusCode, result.retryable, result.cancelled);
        // Phase, etag and size are saved before completion, so if completeUpload fails a later run
        // completes without sending the bytes again.
        session.phase = STATE_UPLOADED;
        session.etag = result.hash;
        session.size = file.length();
        saveSession(session);
        return finishUpload(file, purpose, session);
    }

    /**
     * Tells the server the object is in place and returns its preview URL as output data.
     */
    private Result finishUpload(File file, String purpose, UploadSession session) {
        DirectUploadComplete.Request request = new DirectUploadComplete.Request();
        request.key = session.objectKey;
        request.etag = session.etag;
        // Falls back to the current file length when no size was saved (0).
        request.size = session.size > 0 ? session.size : file.length();
        DirectUploadComplete.Response response = getUploadService().completeUpload(session.uploadId, request).blockingFirst();
        // A missing preview URL is retryable and keeps the session in the uploaded phase, so the
        // next run repeats only this call.
        if (response == null || TextUtils.isEmpty(response.preview_url)) throw new UploadFailure(0, true, false);
        // The only place progress reaches 100; reportProgress stops at 99.
        setProgressAsync(new Data.Builder().putInt("progress", 100).build());
        logStage("complete_done", purpose, session, "none");
        clearSessionState();
        return Result.success(new Data.Builder().putString("preview_url", response.preview_url).build());
    }

    private Result failureResult(String category) {
        return Result.failure(new Data.Builder().putString("error_category", category).build());
    }

    private void logStage(String stage, String purpose, UploadSession session, String category) {
        // Logs only the first 8 characters of the upload id, e.g. "abcdef1234" logs "abcdef12";
        // "none" is shorter and logged whole.
        String id = session == null || session.uploadId == null ? "none" : session.uploadId;
        ErrorLog.d("EIMObjectUpload", "stage=" + stage + " purpose=" + purpose + " upload_id_prefix="
                + id.substring(0, Math.min(8, id.length())) + " attempt=" + getRunAttemptCount()
                + " category=" + category);
    }

    @Override
    public void onStopped() {
        stopRequested.set(true);
        // Deletes the server upload when stopped before the bytes were stored; a stored upload is
        // left for completion.
        cleanupRemoteUpload();
        super.onStopped();
    }

    private boolean shouldAbort() { return stopRequested.get() || isStopped(); }

    private void validateCredential(DirectUploadCredential credential) {
        // Checks every credential field that uploadFile and UploadSession later read. A failure
        // here is not retryable, so doWork clears the session.
        if (credential == null || credential.credential == null || credential.credential.form == null
                || TextUtils.isEmpty(credential.upload_id) || TextUtils.isEmpty(credential.credential.upload_url)
                || TextUtils.isEmpty(credential.credential.form.get("key"))
                || TextUtils.isEmpty(credential.credential.form.get("token"))) {
            throw new UploadFailure(0, false, false);
        }
    }

    private void reportProgress(String key, double percent) {
        // The SDK gives a fraction from 0 to 1: 0.456 becomes 45, and 1.0 would be 100 but is
        // capped at 99 until completion succeeds.
        int value = Math.max(0, Math.min(99, (int) Math.floor(percent * 100)));
        setProgressAsync(new Data.Builder().putInt("progress", value).build());
    }

    private String inputString(String key) {
        String value = getInputData().getString(key);
        return value == null ? "" : value;
    }

    /**
     * The work id keeps each job's state apart; the trailing dot keeps one id's keys from matching
     * another's as a prefix.
     */
    private String sessionKeyPrefix() { return getId().toString() + "."; }

    private UploadSession loadSession() {
        String prefix = sessionKeyPrefix();
        String uploadId = prefs.getString(prefix + KEY_UPLOAD_ID, "");
        // An empty or missing upload id means no session; the other fields fall back to defaults.
        if (TextUtils.isEmpty(uploadId)) return null;
        UploadSession session = new UploadSession();
        session.uploadId = uploadId;
        session.fileId = prefs.getString(prefix + KEY_FILE_ID, "");
        session.objectKey = prefs.getString(prefix + KEY_OBJECT_KEY, "");
        session.phase = prefs.getString(prefix + KEY_PHASE, STATE_SESSION);
        session.etag = prefs.getString(prefix + KEY_ETAG, "");
        session.size = prefs.getLong(prefix + KEY_SIZE, 0);
        return session;
    }

    private void saveSession(UploadSession session) {
        String prefix = sessionKeyPrefix();
        // apply writes to disk asynchronously but updates the in-memory map at once, so a
        // loadSession right after sees the new values.
        prefs.edit()
                .putString(prefix + KEY_UPLOAD_ID, session.uploadId)
                .putString(prefix + KEY_FILE_ID, session.fileId)
                .putString(prefix + KEY_OBJECT_KEY, session.objectKey)
                .putString(prefix + KEY_PHASE, session.phase)
                .putString(prefix + KEY_ETAG, session.etag)
                .putLong(prefix + KEY_SIZE, session.size)
                .apply();
    }

    private void clearSessionState() {
        String prefix = sessionKeyPrefix();
        SharedPreferences.Editor edit = prefs.edit();
        // Removes every key with this work's prefix, including any not listed in saveSession.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(prefix)) edit.remove(key);
        }
        edit.apply();
    }

    private void cleanupRemoteUpload() {
        UploadSession session = loadSession();
        // Does nothing without a session or once bytes are stored; a failed delete is ignored so
        // cleanup never changes the run's result.
        if (session == null || TextUtils.isEmpty(session.uploadId) || STATE_UPLOADED.equals(session.phase)) return;
        try { getUploadService().deleteUpload(session.uploadId).blockingFirst(); } catch (Throwable ignored) { }
    }

    /**
     * Decides between Result.retry and failure: UploadFailure carries its own flag, HTTP 408, 429
     * and 5xx retry, other HTTP codes do not, and any other IOException does.
     */
    static boolean isRetryable(@NonNull Throwable throwable) {
        if (throwable instanceof UploadFailure) return ((UploadFailure) throwable).retryable;
        if (throwable instanceof HttpException) {
            int code = ((HttpException) throwable).code();
            return code == 408 || code == 429 || code >= 500;
        }
        return throwable instanceof IOException;
    }

    /**
     * Produces the error_category output. Cancellation is checked first, then 401/403 on either
     * failure type, then whether it can be retried.
     */
    static String classifyFailure(@NonNull Throwable throwable) {
        if (throwable instanceof UploadFailure) {
            UploadFailure failure = (UploadFailure) throwable;
            if (failure.cancelled) return CATEGORY_CANCELLED;
            if (failure.statusCode == 401 || failure.statusCode == 403) return "credential_rejected";
            return failure.retryable ? "transient_storage" : "storage_rejected";
        }
        if (throwable instanceof HttpException) {
            int code = ((HttpException) throwable).code();
            if (code == 401 || code == 403) return "credential_rejected";
            if (code >= 500 || code == 408 || code == 429) return "transient_server";
            return "request_rejected";
        }
        if (throwable instanceof IOException) return "network_io";
        return "unexpected";
    }

    private static String sha256OfFile(File file)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Reads the file in 256 KiB blocks.
        byte[] buffer = new byte[1 << 18];
        try (FileInputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        return toHex(digest.digest());
    }

    private static String sha256Hex(String value) {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // SHA-256 is expected on every Java platform, so the checked exception is only
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        // Each byte gives two lowercase hex digits, negative bytes included (-1 gives "ff"), so a
        // 32-byte digest gives 64 characters.
        for (byte value : bytes) builder.append(String.format(Locale.US, "%02x", value));
        return builder.toString();
    }

    /**
     * Hashing "key|size|digest" keeps the record key a fixed 64 hex characters, however long the
     * object key is.
     */
    static String recordKey(String objectKey, long fileSize, String digest) {
        return sha256Hex(objectKey + "|" + fileSize + "|" + digest);
    }

    /**
     * Mutable copy of the state saved in SharedPreferences; loadSession and saveSession convert
     * between the two.
     */
    private static final class UploadSession {
        String uploadId;
        String fileId;
        String objectKey;
        String phase = STATE_SESSION;
        String etag = "";
        long size;

        static UploadSession fromCredential(DirectUploadCredential response) {
            UploadSession session = new UploadSession();
            session.applyCredential(response);
            return session;
        }

        /**
         * Replaces only the identifiers from the credential; phase, etag and size are kept, so a
         * refresh mid-upload does not reset progress.
         */
        void applyCredential(DirectUploadCredential response) {
            uploadId = response.upload_id;
            fileId = response.file_id;
            objectKey = response.credential.form.get("key");
        }
    }

    /**
     * Gives the worker a FileApi through the createService method inherited from WKBaseModel.
     */
    private abstract static class ApiModelBase extends WKBaseModel {

        static FileApi getApiService() {
            return ApiModelBase.createService(FileApi.class);
        }
    }

    private static final class UploadResult {
        boolean success;
        boolean retryable;
        boolean cancelled;
        int statusCode;
        String hash;

        static UploadResult fromResponse(com.qiniu.android.http.ResponseInfo info, String hash) {
            UploadResult result = new UploadResult();
            // Success needs an OK response and a non-empty hash. A null info counts as retryable
            // with status 0.
            result.success = info != null && info.isOK() && !TextUtils.isEmpty(hash);
            result.statusCode = info == null ? 0 : info.statusCode;
            result.cancelled = info != null && info.isCancelled();
            result.retryable = info == null || info.couldRetry() || info.isNetworkBroken() || info.isServerError();
            result.hash = hash;
            return result;
        }
    }

    /**
     * Resume records are keyed by object key, size and file digest, so a changed file or a new
     * object key never reuses an old record.
     */
    private static final class RecordKeyProvider implements com.qiniu.android.storage.KeyGenerator {
        private final long size;
        private final String digest;

        RecordKeyProvider(long size, String digest) {
            this.size = size;
            this.digest = digest;
        }

        @Override
        public String gen(String key, String sourceId) {
            // sourceId is not used; the record key depends only on the object key and this file's
            // size and digest.
            return recordKey(key, size, digest);
        }
    }

    /**
     * Unchecked, so it can be thrown from the callback paths and undeclared helpers and still
     * reach doWork's catch, which reads its fields.
     */
    private static final class UploadFailure extends RuntimeException {
        final int statusCode;
        final boolean retryable;
        final boolean cancelled;

        UploadFailure(int statusCode, boolean retryable, boolean cancelled) {
            super("upload failed");
            this.statusCode = statusCode;
            this.retryable = retryable;
            this.cancelled = cancelled;
        }
    }
}
