/*
 * Keeps a small on-device event trace for calls. logEvent and recordTermination build a line with
 * a timestamp and a process-wide sequence number and hand it to one RtcEventLog, which validates
 * each line and keeps the file within 256 entries and 64 KiB. Nothing is persisted until install
 * has run; before that, events reach only logcat and terminations are dropped. The snapshot
 * handler puts app and platform version headers in front of the stored lines.
 */
package com.galbedex.rtc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import endpoint.EndpointManager;

/**
 * Local, bounded trace of call-lifecycle events. It is exposed through EndpointManager
 * handlers for status, snapshot, clear and record.
 */
abstract class RtcDiagnosticTrace {
    /**
     * Shared by events and terminations, so their sequence numbers interleave and still show the
     * order when timestamps tie.
     */
    private static final AtomicLong sequence = new AtomicLong();

    /**
     * Null until install; callers copy it into a local first, so the check and the call use the
     * same instance.
     */
    private static volatile RtcEventLog log;

    enum Event {
        RTC_INITIALIZED("rtc_initialized"),
        APP_FOREGROUND("app_foreground"),
        IM_CONNECTED("im_connected"),
        INVITE_RECEIVED("invite_received"),
        ACTIVE_RECOVERY_REQUESTED("active_recovery_requested"),
        ACTIVE_RECOVERY_SKIPPED("active_recovery_skipped"),
        ACTIVE_RECOVERY_EMPTY("active_recovery_empty"),
        ACTIVE_RECOVERY_FAILED("active_recovery_failed"),
        ACTIVE_RECOVERY_RINGING("active_recovery_ringing"),
        ACTIVE_RECOVERY_ACCEPTED("active_recovery_accepted"),
        INCOMING_ACTIVITY_REQUESTED("incoming_activity_requested"),
        INCOMING_NOTIFICATION_REQUESTED("incoming_notification_requested"),
        NOTIFICATION_POSTED("notification_posted"),
        NOTIFICATION_POST_FAILED("notification_post_failed"),
        NOTIFICATION_PERMISSION_MISSING("notification_permission_missing"),
        FULL_SCREEN_ALLOWED("full_screen_allowed"),
        FULL_SCREEN_BLOCKED("full_screen_blocked"),
        FULL_SCREEN_NOT_REQUIRED("full_screen_not_required"),
        NOTIFICATION_CANCELLED("notification_cancelled"),
        RING_TIMER_SCHEDULED("ring_timer_scheduled"),
        RING_TIMER_RECONCILE_REQUESTED("ring_timer_reconcile_requested"),
        RING_TIMER_FINISHED("ring_timer_finished"),
        PUSH_FIREBASE_AVAILABLE("push_firebase_available"),
        PUSH_FIREBASE_UNAVAILABLE("push_firebase_unavailable"),
        PUSH_OEM_INITIALIZATION_REQUESTED("push_oem_initialization_requested");

        /**
         * The lowercase form written to the file; it has to fit the [a-z_]+ part of the pattern
         * RtcEventLog accepts.
         */
        private final String wireName;

        Event(String wireName) {
            this.wireName = wireName;
        }

        static String wireNameOf(Event event) {
            return event.wireName;
        }
    }

    static synchronized void install(Context context) {
        // A null context or a second call does nothing, so the handlers are registered only once.
        if (context == null || log != null) return;
        // The snapshot handler keeps the application context beyond this call.
        Context application = context.getApplicationContext();
        // The no-backup directory keeps the file out of device backups.
        log = new RtcEventLog(new File(application.getNoBackupFilesDir(),
                "enterprise_rtc/rtc_events_v1.log"));
        EndpointManager.getInstance().register("enterprise_rtc_diagnostics_available", payload -> true);
        EndpointManager.getInstance().register("enterprise_rtc_diagnostics_snapshot", payload -> buildSnapshot(application));
        EndpointManager.getInstance().register("enterprise_rtc_diagnostics_clear", payload -> {
            clearLog();
            return true;
        });
        EndpointManager.getInstance().register("enterprise_rtc_diagnostics_record", payload -> {
            Event event = parseEvent(payload);
            // Unknown or non-string payloads report false and record nothing.
            if (event == null) return false;
            logEvent(event);
            return true;
        });
        logEvent(Event.RTC_INITIALIZED);
    }

    // Only push availability events may be recorded from outside this class.
    static Event parseEvent(Object value) {
        if (!(value instanceof String)) return null;
        String wireName = (String) value;
        Event[] events = new Event[]{
                Event.PUSH_FIREBASE_AVAILABLE,
                Event.PUSH_FIREBASE_UNAVAILABLE,
                Event.PUSH_OEM_INITIALIZATION_REQUESTED
        };
        for (Event event : events) {
            if (Event.wireNameOf(event).equals(wireName)) return event;
        }
        return null;
    }

    static void logEvent(Event event) {
        if (event == null) return;
        String entry = formatEvent(System.currentTimeMillis(), sequence.incrementAndGet(), event);
        // Events go to logcat as well as the file.
        Log.i("EnterpriseRtcTrace", entry);
        RtcEventLog logger = log;
        if (logger != null) logger.append(entry);
    }

    static void recordTermination(RtcTerminationTrace.Source source, int zegoErrorCode) {
        // Terminations are written only to the file, not to logcat; a null source is recorded as
        // CALL_STATE_CHANGED.
        RtcTerminationTrace.Source safeSource = source == null ? RtcTerminationTrace.Source.CALL_STATE_CHANGED : source;
        String entry = formatTermination(System.currentTimeMillis(), sequence.incrementAndGet(), safeSource, zegoErrorCode);
        RtcEventLog logger = log;
        if (logger != null) logger.append(entry);
    }

    static String formatEvent(long epochMs, long sequenceNumber, Event event) {
        // A null event falls back to ACTIVE_RECOVERY_SKIPPED.
        Event safeEvent = event == null ? Event.ACTIVE_RECOVERY_SKIPPED : event;
        // Negative time or sequence values are clamped to 0 because the validation pattern accepts
        // only unsigned digits; epochMs -5 is written as ts_ms=0.
        return String.format(Locale.ROOT,
                "ts_ms=%d seq=%d event=%s",
                Math.max(0L, epochMs),
                Math.max(0L, sequenceNumber),
                Event.wireNameOf(safeEvent));
    }

    static String formatTermination(long epochMs,
                                    long sequenceNumber,
                                    RtcTerminationTrace.Source source,
                                    int zegoErrorCode) {
        RtcTerminationTrace.Source safeSource = source == null ? RtcTerminationTrace.Source.CALL_STATE_CHANGED : source;
        String entry = String.format(Locale.ROOT,
                "ts_ms=%d seq=%d event=termination source=%s",
                Math.max(0L, epochMs),
                Math.max(0L, sequenceNumber),
                safeSource.wireName());
        // Integer.MIN_VALUE marks a termination without a zego code.
        if (zegoErrorCode == Integer.MIN_VALUE) return entry;
        // A code of -3 adds zego_code=-3, which the pattern accepts because it allows a leading
        // minus.
        return entry + " zego_code=" + zegoErrorCode;
    }

    private static String buildSnapshot(Context context) {
        RtcEventLog source = log;
        // Before install there is nothing to report, so the snapshot is empty.
        if (source == null) return "";
        String version = "unknown";
        long code = 0L;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                // Characters other than letters, digits, dot, underscore and hyphen become
                // underscores, so 1.2 beta is reported as 1.2_beta.
                version = info.versionName.replaceAll("[^A-Za-z0-9._-]", "_");
            }
            // getLongVersionCode exists from Android P on; older releases use the int field.
            code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception ignored) {
        }
        // The fixed header lines come before the stored entries.
        return "enterprise_rtc_diagnostics_v1\n"
                + "local_only=true automatic_upload=false identifiers_included=false\n"
                + "app_version=" + version + " version_code=" + code
                + " sdk_int=" + Build.VERSION.SDK_INT + "\n"
                + source.readAllText();
    }

    static void clearLog() {
        RtcEventLog current = log;
        if (current != null) current.clear();
    }

    static final class RtcEventLog {
        /**
         * Once the file holds 256 entries, or an append would take it past 64 KiB, the oldest
         * entries are dropped and the file is rewritten.
         */
        private static final int MAX_ENTRIES = 256;

        private static final int MAX_BYTES = 64 * 1024;

        /**
         * Longer lines are rejected by isValidEntry, both when appending and when read back.
         */
        private static final int MAX_LINE_LENGTH = 240;

        /**
         * Accepts the two line shapes built by formatEvent and formatTermination, with the source
         * and zego_code parts optional.
         */
        private static final Pattern VALID_LINE = Pattern.compile(
                "ts_ms=[0-9]+ seq=[0-9]+ event=[a-z_]+( source=[a-z_]+)?( zego_code=-?[0-9]+)?");

        private final File file;

        /**
         * -1 means not yet counted; the first append reads the file to set it, and after that it
         * is tracked in memory.
         */
        private int entryCount = -1;

        RtcEventLog(File file) {
            this.file = file;
        }

        private static boolean isValidEntry(String line) {
            return line != null
                    && line.length() <= MAX_LINE_LENGTH
                    && VALID_LINE.matcher(line).matches();
        }

        private Deque<String> readEntries() throws IOException {
            Deque<String> entries = new ArrayDeque<>();
            // A missing file is treated as an empty log.
            if (!file.exists()) return entries;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines that do not match the pattern, such as a cut-off line, are dropped.
                    if (isValidEntry(line)) entries.addLast(line);
                }
            }
            trimToLimits(entries);
            return entries;
        }

        // Drops the oldest entries until both the count and byte limits hold.
        private static void trimToLimits(Deque<String> entries) {
            long bytes = 0L;
            for (String item : entries) {
                // Each entry costs its UTF-8 length plus one byte for the newline.
                bytes += item.getBytes(StandardCharsets.UTF_8).length + 1L;
            }
            // For 257 entries of 100 characters the total is 257 × 101 = 25957 bytes, under 65536,
            // so only the count limit applies and the single oldest entry is removed.
            while (entries.size() > MAX_ENTRIES || bytes > MAX_BYTES) {
                String removed = entries.removeFirst();
                bytes -= removed.getBytes(StandardCharsets.UTF_8).length + 1L;
            }
        }

        private void writeEntries(Deque<String> entries) throws IOException {
            // Opened without append, so the file is truncated and fully rewritten.
            try (FileOutputStream stream = new FileOutputStream(file, false);
                 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                         stream, StandardCharsets.UTF_8))) {
                for (String item : entries) {
                    writer.write(item);
                    writer.newLine();
                }
                writer.flush();
            }
        }

        synchronized void append(String line) {
            // Invalid lines are dropped before any file access.
            if (!isValidEntry(line)) return;
            // I/O failures are swallowed and the entry is lost.
            try {
                File parent = file.getParentFile();
                // If the directory cannot be created, the entry is lost.
                if (parent != null && !parent.exists() && !parent.mkdirs()) return;
                byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
                if (entryCount < 0) entryCount = readEntries().size();
                // A trim is needed when the log already holds 256 entries or the new line would
                // push the file past 64 KiB; otherwise a plain append is enough.
                boolean needsTrim = entryCount >= MAX_ENTRIES || file.length() + bytes.length > MAX_BYTES;
                if (needsTrim) {
                    // Rewrite path: read the file, add the new line, drop the oldest entries, then
                    // rewrite the whole file.
                    Deque<String> entries = readEntries();
                    entries.addLast(line);
                    trimToLimits(entries);
                    writeEntries(entries);
                    entryCount = entries.size();
                    return;
                }
                // Append mode adds the line without rereading the file.
                try (FileOutputStream stream = new FileOutputStream(file, true)) {
                    stream.write(bytes);
                }
                entryCount++;
            } catch (Exception ignored) {
            }
        }

        synchronized void clear() {
            try {
                // If deletion fails, the file is truncated by writing an empty list instead.
                if (file.exists() && !file.delete()) {
                    writeEntries(new ArrayDeque<>());
                }
                // The count is set to zero without a read, which matches the emptied file.
                entryCount = 0;
            } catch (Exception ignored) {
            }
        }

        synchronized String readAllText() {
            StringBuilder builder = new StringBuilder();
            try {
                // Reads through readEntries, so invalid lines are skipped and the output is
                // trimmed to the limits.
                for (String entry : readEntries()) {
                    builder.append(entry).append('\n');
                }
            } catch (Exception ignored) {
                // A read failure yields an empty text rather than a partial one.
                return "";
            }
            return builder.toString();
        }
    }
}
