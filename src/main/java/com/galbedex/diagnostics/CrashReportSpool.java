/*
 * Keeps crash reports as one JSON envelope file per report_id in a no-backup directory, scoped by
 * owner, origin hash and policy version. A report moves from "<id>.json" to "<id>.uploading" when
 * claimed. finishUpload deletes it, and deferReport or retryReport write it back as ".json" with a
 * new next_attempt_at_ms. A claim older than ten minutes is returned to ".json" on the next claim
 * pass. Every public method is synchronized on the instance, and every write goes through a temp
 * file and a rename. Pruning enforces age, per-file size, count and total size limits.
 */
package com.galbedex.diagnostics;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class CrashReportSpool {
    /**
     * Handle for a claimed report. file is the ".uploading" path, and envelope is the parsed
     * wrapper that rescheduling mutates and writes back.
     */
    static final class PendingReport {
        final File file;

        final JSONObject envelope;

        final JSONObject payload;

        PendingReport(File file, JSONObject envelope, JSONObject payload) {
            this.file = file;
            this.envelope = envelope;
            this.payload = payload;
        }

        /**
         * A missing attempt_count reads as 0.
         */
        int getAttemptCount() {
            return envelope.optInt("attempt_count", 0);
        }
    }

    private final File directory;

    CrashReportSpool(Context context) {
        this(new File(context.getNoBackupFilesDir(), "enterprise_diagnostics/crash_pending"));
    }

    CrashReportSpool(File directory) {
        this.directory = directory;
    }

    synchronized boolean saveReport(String ownerUid, String originSha256, String policyVersion, JSONObject payload) {
        // Identifiers are validated before use because the owner, origin and policy values are
        // stored for later exact-match filtering.
        if (!isSafeIdentifier(ownerUid) || !isSha256Hex(originSha256)
                || !isSafeIdentifier(policyVersion) || payload == null) {
            return false;
        }
        byte[] payloadBytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        // Bounds the serialized payload to 1–49152 bytes. The envelope adds only a few hundred
        // bytes, which stays under the 53248-byte limit that readEnvelope and pruneSpool allow.
        if (payloadBytes.length == 0 || payloadBytes.length > 49152) {
            return false;
        }
        // The report_id becomes the file name, so saving the same id twice replaces the earlier
        // entry.
        String reportId = payload.optString("report_id", "");
        if (!isUuid(reportId)) {
            return false;
        }
        try {
            ensureDirectory();
            JSONObject envelope = new JSONObject();
            envelope.put("owner_uid", ownerUid);
            envelope.put("origin_sha256", originSha256);
            envelope.put("policy_version", policyVersion);
            envelope.put("attempt_count", 0);
            // A zero next-attempt time makes the report claimable right away.
            envelope.put("next_attempt_at_ms", 0L);
            envelope.put("created_at_ms", System.currentTimeMillis());
            envelope.put("payload", payload);
            writeAtomically(new File(directory, reportId + ".json"), envelope.toString());
            // Pruning runs after the write, so the new file counts toward the budget and, being
            // newest, is kept first.
            pruneSpool(System.currentTimeMillis());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns at most limit reports for the given scope, oldest by modification time first. Each
     * returned report is renamed to ".uploading" and must be ended with finishUpload, deferReport
     * or retryReport, or it is reclaimed after ten minutes.
     */
    synchronized List<PendingReport> claimPendingReports(
            String ownerUid,
            String originSha256,
            String policyVersion,
            long nowMs,
            int limit
    ) {
        List<PendingReport> result = new ArrayList<>();
        if (!directory.isDirectory() || limit <= 0) {
            return result;
        }
        // Stale claims are recovered before listing, so they compete with the other ".json" files
        // in the same pass.
        recoverStaleUploads(nowMs);
        pruneSpool(nowMs);
        // The ".json" suffix filter skips ".uploading" files and "*.json.tmp" temp files.
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) {
            return result;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (result.size() >= limit) {
                break;
            }
            try {
                JSONObject envelope = readEnvelope(file);
                // Entries from other scopes are left untouched, not deleted.
                if (!ownerUid.equals(envelope.optString("owner_uid"))
                        || !originSha256.equals(envelope.optString("origin_sha256"))
                        || !policyVersion.equals(envelope.optString("policy_version"))) {
                    continue;
                }
                long nextAttempt = envelope.optLong("next_attempt_at_ms", 0L);
                if (nextAttempt > nowMs) {
                    continue;
                }
                JSONObject payload = envelope.optJSONObject("payload");
                // An entry with no payload or a malformed report_id can never upload, so it is
                // deleted.
                if (payload == null || !isUuid(payload.optString("report_id", ""))) {
                    deleteFile(file);
                    continue;
                }
                // Renaming to ".uploading" claims the report so it is not handed out twice.
                File claimed = new File(directory,
                        file.getName().substring(0, file.getName().length() - 5) + ".uploading");
                // A failed rename means the file is gone or could not be moved, and it is simply
                // skipped.
                if (!file.renameTo(claimed)) {
                    continue;
                }
                // The claim time is stamped on the file so that recoverStaleUploads measures the
                // ten-minute lease from now.
                claimed.setLastModified(nowMs);
                result.add(new PendingReport(claimed, envelope, payload));
            } catch (Exception ignored) {
                // Unreadable or oversized files are discarded rather than retried.
                deleteFile(file);
            }
        }
        return result;
    }

    synchronized void finishUpload(PendingReport entry) {
        if (entry != null) {
            deleteFile(entry.file);
        }
    }

    /**
     * Reschedules without counting an attempt. retryReport below does the same but adds one to
     * attempt_count.
     */
    synchronized void deferReport(PendingReport entry, long nextAttemptAtMs) {
        rescheduleEntry(entry, nextAttemptAtMs, false);
    }

    synchronized void retryReport(PendingReport entry, long nextAttemptAtMs) {
        rescheduleEntry(entry, nextAttemptAtMs, true);
    }

    /**
     * Matches on owner and origin only, so every policy version of that origin is removed. Files
     * of any suffix that cannot be parsed are also deleted.
     */
    synchronized void purgeForOrigin(String ownerUid, String originSha256) {
        if (!directory.isDirectory() || ownerUid == null || ownerUid.isEmpty()
                || originSha256 == null || originSha256.isEmpty()) {
            return;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                JSONObject envelope = readEnvelope(file);
                if (ownerUid.equals(envelope.optString("owner_uid"))
                        && originSha256.equals(envelope.optString("origin_sha256"))) {
                    deleteFile(file);
                }
            } catch (Exception ignored) {
                deleteFile(file);
            }
        }
    }

    /**
     * Reports whether a stored "java_uncaught" report for this scope has occurred_at_ms within
     * windowMs of occurredAtMs. Example: occurred_at_ms 1000 against 9000 with window 10000 gives
     * a difference of 8000 ≤ 10000, so true. Claimed ".uploading" files are included because the
     * listing is unfiltered.
     */
    synchronized boolean hasRecentUncaught(String ownerUid, String originSha256, String policyVersion,
                                           long occurredAtMs, long windowMs) {
        if (!directory.isDirectory()) {
            return false;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return false;
        }
        for (File file : files) {
            try {
                JSONObject envelope = readEnvelope(file);
                JSONObject payload = envelope.optJSONObject("payload");
                if (!ownerUid.equals(envelope.optString("owner_uid"))
                        || !originSha256.equals(envelope.optString("origin_sha256"))
                        || !policyVersion.equals(envelope.optString("policy_version"))
                        || payload == null
                        || !"java_uncaught".equals(payload.optString("source"))) {
                    continue;
                }
                if (Math.abs(payload.optLong("occurred_at_ms") - occurredAtMs) <= windowMs) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * The updated envelope is written under the ".json" name first, and the claimed file is then
     * removed in finally. If the write fails, the claimed file is still deleted.
     */
    private void rescheduleEntry(PendingReport entry, long nextAttemptAtMs, boolean incrementAttempt) {
        if (entry == null || !entry.file.exists()) {
            return;
        }
        try {
            if (incrementAttempt) {
                entry.envelope.put("attempt_count", entry.getAttemptCount() + 1);
            }
            entry.envelope.put("next_attempt_at_ms", nextAttemptAtMs);
            String name = entry.file.getName().replace(".uploading", ".json");
            writeAtomically(new File(directory, name), entry.envelope.toString());
        } catch (Exception ignored) {
        } finally {
            deleteFile(entry.file);
        }
    }

    private void ensureDirectory() {
        // The second isDirectory check covers another caller creating the directory between the
        // first check and mkdirs.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IllegalStateException("diagnostics spool unavailable");
        }
    }

    private void recoverStaleUploads(long nowMs) {
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".uploading"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            // A claim younger than 600000 ms (ten minutes) is treated as still in progress.
            if (nowMs - file.lastModified() < 600000L) {
                continue;
            }
            String name = file.getName().replace(".uploading", ".json");
            // If the claim cannot be returned to ".json", it is deleted.
            if (!file.renameTo(new File(directory, name))) {
                deleteFile(file);
            }
        }
    }

    /**
     * Applies to every file in the directory, including ".uploading" and ".tmp" files.
     */
    private void pruneSpool(long nowMs) {
        if (!directory.isDirectory()) {
            return;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        int kept = 0;
        long totalBytes = 0L;
        // Newest first: drop expired or oversized files, then anything beyond the count and size budget.
        for (int index = files.length - 1; index >= 0; --index) {
            File file = files[index];
            // 604800000 ms is seven days. Files older than that, or larger than 53248 bytes, are
            // removed whatever their rank.
            if (nowMs - file.lastModified() > 604800000L
                    || file.length() > 53248L) {
                deleteFile(file);
                continue;
            }
            kept++;
            totalBytes += file.length();
            // Both counters only grow while walking from newest to oldest. Once more than 10 files
            // are kept or 524288 bytes are reached, every older file is deleted too. Example: 12
            // valid small files leave the newest 10.
            if (kept > 10
                    || totalBytes > 524288L) {
                deleteFile(file);
            }
        }
    }

    /**
     * Reads the whole file in one buffer after bounding it to 1–53248 bytes, so the int cast below
     * cannot overflow.
     */
    private static JSONObject readEnvelope(File file) throws IOException, JSONException {
        if (file.length() <= 0L || file.length() > 53248L) {
            throw new IllegalArgumentException("invalid diagnostics envelope size");
        }
        int size = (int) file.length();
        byte[] buffer = new byte[size];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            while (offset < size) {
                int read = input.read(buffer, offset, size - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            // A file that shrank during the read yields fewer bytes than its length and is
            // rejected as partial.
            if (offset != size) {
                throw new IllegalArgumentException("partial diagnostics envelope");
            }
        }
        return new JSONObject(new String(buffer, StandardCharsets.UTF_8));
    }

    private static boolean isSafeIdentifier(String value) {
        // Allows 1–128 characters drawn from letters, digits and "_.:@-".
        return value != null && !value.isEmpty() && value.length() <= 128
                && value.matches("[A-Za-z0-9_.:@-]+");
    }

    private static boolean isSha256Hex(String value) {
        // Requires exactly 64 lowercase hex characters, so uppercase hex is rejected.
        return value != null && value.matches("[0-9a-f]{64}");
    }

    private static boolean isUuid(String value) {
        // Only checks for 36 characters of hex digits and dashes, not the exact group layout.
        return value != null && value.matches("[0-9a-fA-F-]{36}");
    }

    private static void writeAtomically(File target, String value) throws IOException {
        // The temp file sits in the same directory, so the final rename does not cross file
        // systems.
        File temp = new File(target.getParentFile(), target.getName() + ".tmp");
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream output = new FileOutputStream(temp, false)) {
            output.write(data);
            output.flush();
            // The sync forces the bytes to storage before the rename makes the file visible under
            // its real name.
            output.getFD().sync();
        }
        // The existing target is deleted first because File.renameTo may fail when the destination
        // exists.
        if (target.exists() && !target.delete()) {
            throw new IllegalStateException("replace failed");
        }
        if (!temp.renameTo(target)) {
            deleteFile(temp);
            throw new IllegalStateException("atomic rename failed");
        }
    }

    private static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }
}
