/*
 * Writes one warning-level log line for each connection or token event, but only while a
 * registered gate reports logging as enabled. Raw connection states pass through
 * ImConnectionStatePolicy and toEvent first, and states with no matching event are dropped. Each
 * line carries the wall-clock time, a process-wide sequence number and the event's wire name.
 */
package com.chat.uikit.im;

import android.util.Log;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public abstract class ImConnectionDiagnosticLog {
    public interface LogGate {
        boolean isEnabled();
    }

    public enum Event {
        TOKEN_MISSING("token_missing"),
        IM_INITIALIZED("im_initialized"),
        CONNECT_REQUESTED("connect_requested"),
        CONNECTED("connected"),
        RECONNECTING("reconnecting"),
        SYNCING("syncing"),
        NETWORK_UNAVAILABLE("network_unavailable"),
        AUTHENTICATION_REJECTED("authentication_rejected"),
        TOKEN_REFRESH_ATTEMPTED("token_refresh_attempted"),
        TOKEN_REFRESH_SUCCEEDED("token_refresh_succeeded"),
        TOKEN_REFRESH_FAILED("token_refresh_failed"),
        TRANSPORT_FAILED("transport_failed"),
        SESSION_KICKED("session_kicked");

        /**
         * The lowercase name written into log lines in place of the enum constant.
         */
        private final String wireName;

        Event(String wireName) {
            this.wireName = wireName;
        }
    }

    private static final String TAG = "GalbeDexConnection";
    /**
     * Shared across threads and incremented only for lines actually written, so the numbers are
     * consecutive among logged lines.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();
    /**
     * volatile, so a gate set on one thread is seen by loggers on other threads. Null turns
     * logging off.
     */
    private static volatile LogGate sink;

    public static void setSink(LogGate diagnosticSink) {
        sink = diagnosticSink;
    }

    /**
     * CONNECTING is reported as RECONNECTING. UNKNOWN and null produce no event.
     */
    static Event toEvent(ImConnectionStatePolicy.State state) {
        if (state == null) return null;
        switch (state) {
            case CONNECTED:
                return Event.CONNECTED;
            case CONNECTING:
                return Event.RECONNECTING;
            case SYNCING:
                return Event.SYNCING;
            case NETWORK_UNAVAILABLE:
                return Event.NETWORK_UNAVAILABLE;
            case AUTHENTICATION_FAILED:
                return Event.AUTHENTICATION_REJECTED;
            case TRANSPORT_FAILED:
                return Event.TRANSPORT_FAILED;
            case KICKED:
                return Event.SESSION_KICKED;
            default:
                return null;
        }
    }

    public static void log(Event event) {
        if (event == null) return;
        // Read once into a local so that a concurrent setSink cannot swap the gate between the
        // null check and the isEnabled call.
        LogGate diagnosticSink = sink;
        if (diagnosticSink == null || !diagnosticSink.isEnabled()) return;
        Log.w(TAG, formatLine(System.currentTimeMillis(), SEQUENCE.incrementAndGet(), event));
    }

    public static void logState(int rawState, String rawReason) {
        Event event = toEvent(ImConnectionStatePolicy.stateOf(rawState, rawReason));
        if (event != null) log(event);
    }

    static String formatLine(long timestampMs, long sequence, Event event) {
        // A null event is written as transport_failed, and both numbers are clamped at zero; for
        // example, a timestamp of -5 prints ts_ms=0.
        Event safeEvent = event == null ? Event.TRANSPORT_FAILED : event;
        // Locale.ROOT keeps the number formatting independent of the device locale.
        return String.format(
                Locale.ROOT,
                "ts_ms=%d seq=%d event=%s",
                Math.max(0L, timestampMs),
                Math.max(0L, sequence),
                safeEvent.wireName
        );
    }
}
