/*
 * Logs why a call ended. Each Source carries a snake_case wire name; buildMessage formats it with
 * an optional zego_code. logTermination writes that message as a warning under one tag and hands
 * the same source and code to RtcDiagnosticTrace.recordTermination. Integer.MIN_VALUE stands for
 * no code.
 */
package com.galbedex.rtc;

import android.util.Log;

abstract class RtcTerminationTrace {

    enum Source {
        MEDIA_PERMISSION_DENIED("media_permission_denied"),
        LOCAL_REJECT("local_reject"),
        LOCAL_HANGUP("local_hangup"),
        BACK_PRESSED("back_pressed"),
        LOGOUT("logout"),
        ACTIVITY_DESTROYED("activity_destroyed"),
        ACTIVITY_FINISHING("activity_finishing"),
        RING_TIMEOUT("ring_timeout"),
        PASSIVE_RECOVERY_REQUESTED("passive_recovery_requested"),
        PASSIVE_RECOVERY_LIMITED("passive_recovery_limited"),
        PASSIVE_RECOVERY_RELAUNCHED("passive_recovery_relaunched"),
        TOKEN_REQUEST_FAILED("token_request_failed"),
        SESSION_CONTEXT_MISMATCH("session_context_mismatch"),
        SESSION_CALL_ID_MISMATCH("session_call_id_mismatch"),
        SESSION_USER_MISSING("session_user_missing"),
        SESSION_USER_MISMATCH("session_user_mismatch"),
        SESSION_CALL_TYPE_MISMATCH("session_call_type_mismatch"),
        SESSION_STATUS_MISMATCH("session_status_mismatch"),
        SESSION_PROVIDER_MISMATCH("session_provider_mismatch"),
        SESSION_CONFIGURATION_INVALID("session_configuration_invalid"),
        TOKEN_REFRESH_SESSION_MISMATCH("token_refresh_session_mismatch"),
        ZEGO_ENGINE_INIT_EXCEPTION("zego_engine_init_exception"),
        ZEGO_CAPTURE_ENABLE_FAILED("zego_capture_enable_failed"),
        ZEGO_ROOM_LOGIN_FAILED("zego_room_login_failed"),
        ZEGO_ROOM_RECONNECT_FAILED("zego_room_reconnect_failed"),
        ZEGO_ROOM_KICKED_OUT("zego_room_kicked_out"),
        ZEGO_PUBLISHER_FAILED("zego_publisher_failed"),
        ZEGO_MIC_PERMISSION_NOT_GRANTED("zego_mic_permission_not_granted"),
        ZEGO_MIC_DEVICE_OCCUPIED("zego_mic_device_occupied"),
        ZEGO_MIC_DEVICE_UNAVAILABLE("zego_mic_device_unavailable"),
        REMOTE_MEDIA_CONNECT_TIMEOUT("remote_media_connect_timeout"),
        REMOTE_REJOIN_TIMEOUT("remote_rejoin_timeout"),
        ROOM_RECONNECT_TIMEOUT("room_reconnect_timeout"),
        REMOTE_REJECTED("remote_rejected"),
        REMOTE_ENDED("remote_ended"),
        REMOTE_EXPIRED("remote_expired"),
        ANSWERED_ELSEWHERE("answered_elsewhere"),
        CALL_STATE_CHANGED("call_state_changed"),
        ACCEPT_RACE_COMPENSATION("accept_race_compensation"),
        LATE_START_COMPENSATION("late_start_compensation");

        /**
         * Log text for the source, kept apart from the enum constant name.
         */
        private final String wireName;

        Source(String wireName) {
            this.wireName = wireName;
        }

        String wireName() {
            return this.wireName;
        }

    }

    /**
     * Passes Integer.MIN_VALUE so buildMessage omits the zego_code part.
     */
    static void logWithoutCode(Source source) {
        logTermination(source, Integer.MIN_VALUE);
    }

    static void logTermination(Source source, int code) {
        Log.w("EnterpriseRtcTerm", buildMessage(source, code));
        // Receives the source as passed, even null, while the logged message substitutes
        // CALL_STATE_CHANGED.
        RtcDiagnosticTrace.recordTermination(source, code);
    }

    static String buildMessage(Source source, int code) {
        // Null sources are reported as CALL_STATE_CHANGED rather than failing.
        if (source == null) {
            source = Source.CALL_STATE_CHANGED;
        }

        String message = "termination source=" + source.wireName();
        // E.g. RING_TIMEOUT with MIN_VALUE gives termination source=ring_timeout, and
        // ZEGO_ROOM_LOGIN_FAILED with 7 gives termination source=zego_room_login_failed
        // zego_code=7.
        return code == Integer.MIN_VALUE ? message : message + " zego_code=" + code;
    }
}
