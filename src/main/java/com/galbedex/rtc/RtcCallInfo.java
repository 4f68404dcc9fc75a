/*
 * Holds a call's state as read from server JSON. parse finds the call object and reads each field
 * from one or more alternative keys. It returns null when there is no usable call id. merge
 * overlays the non-empty fields of another record. The query methods compare the normalized status
 * and call type strings and resolve the peer of a participant. They also compare the fingerprint
 * the server stored for a participant with the one ClientIdentity.fingerprint derives from the
 * call id, uid and this device's instance id.
 */
package com.galbedex.rtc;

import com.alibaba.fastjson.JSONObject;

class RtcCallInfo {
    public String callId;
    public String channel;
    public String calleeUid;
    public String callerUid;
    public String status;
    public String callType;
    public long expiresAt;
    public long ringExpiresAt;
    public long version;
    public String callerFingerprint;
    public String calleeFingerprint;
    public String terminalReason;
    public String endedByUid;

    static RtcCallInfo parse(JSONObject object) {
        JSONObject data = RtcJsonUtil.unwrapData(object);
        if (data == null) {
            return null;
        }
        // An explicit "call": null means there is no call. In that case the method returns null
        // rather than falling back to reading the wrapper itself.
        if (data.containsKey("call") && data.get("call") == null) {
            return null;
        }
        // Lookup order is data.call, then data.active_call, then the data object itself. This is
        // how flat payloads and push events are also read.
        JSONObject callObject = RtcJsonUtil.getJSONObject(data, "call");
        if (callObject == null) {
            callObject = RtcJsonUtil.getJSONObject(data, "active_call");
        }
        if (callObject == null) {
            callObject = data;
        }
        if (callObject.isEmpty()) {
            return null;
        }
        // Every field except status is reassigned below, with "" or 0 when its key is absent. A
        // value bound here therefore survives only for status, and only when no status-like key
        // exists.
        RtcCallInfo info = callObject.toJavaObject(RtcCallInfo.class);
        if (info == null) {
            info = new RtcCallInfo();
        }
        info.callId = RtcJsonUtil.getString(callObject, "call_id", "id");
        info.channel = RtcJsonUtil.getString(callObject, "channel", "channel_name");
        info.callerUid = RtcJsonUtil.getString(callObject, "caller_uid");
        info.calleeUid = RtcJsonUtil.getString(callObject, "callee_uid");
        info.callType = RtcJsonUtil.getString(callObject, "call_type", "type");
        // normalizeStatus trims and lowercases the value and maps accept and answered to accepted.
        // For example, " Answered" becomes "accepted".
        String status = RtcJsonUtil.getString(callObject, "status", "state", "call_status");
        if (!RtcJsonUtil.isBlank(status)) {
            info.status = RtcJsonUtil.normalizeStatus(status);
        }
        info.expiresAt = RtcJsonUtil.getLong(callObject, "expires_at");
        info.ringExpiresAt = RtcJsonUtil.getLong(callObject, "ring_expires_at");
        // Takes the larger of the call object's version and the wrapper's version. Each side reads
        // the first non-zero of version, event_seq and call_version. For example, call version 3
        // and data event_seq 5 give 5. When the call object is the wrapper itself, both sides are
        // equal.
        info.version = Math.max(
                RtcJsonUtil.getLong(callObject, "version", "event_seq", "call_version"),
                RtcJsonUtil.getLong(data, "version", "event_seq", "call_version"));
        info.callerFingerprint = RtcJsonUtil.getString(callObject, "caller_client_instance_fingerprint");
        info.calleeFingerprint = RtcJsonUtil.getString(callObject, "callee_client_instance_fingerprint");
        info.terminalReason = RtcJsonUtil.getString(callObject, "terminal_reason");
        info.endedByUid = RtcJsonUtil.getString(callObject, "ended_by_uid");
        return RtcJsonUtil.isBlank(info.callId) ? null : info;
    }

    /**
     * Copies only non-blank strings and positive numbers from other, so a partial record never
     * clears a known field. other is applied whatever its version is.
     */
    void merge(RtcCallInfo other) {
        if (other == null) {
            return;
        }
        if (!RtcJsonUtil.isBlank(other.callId)) {
            callId = other.callId;
        }
        if (!RtcJsonUtil.isBlank(other.channel)) {
            channel = other.channel;
        }
        if (!RtcJsonUtil.isBlank(other.callerUid)) {
            callerUid = other.callerUid;
        }
        if (!RtcJsonUtil.isBlank(other.calleeUid)) {
            calleeUid = other.calleeUid;
        }
        if (!RtcJsonUtil.isBlank(other.callType)) {
            callType = other.callType;
        }
        if (!RtcJsonUtil.isBlank(other.status)) {
            status = other.status;
        }
        if (other.expiresAt > 0) {
            expiresAt = other.expiresAt;
        }
        if (other.ringExpiresAt > 0) {
            ringExpiresAt = other.ringExpiresAt;
        }
        if (other.version > 0) {
            version = other.version;
        }
        if (!RtcJsonUtil.isBlank(other.callerFingerprint)) {
            callerFingerprint = other.callerFingerprint;
        }
        if (!RtcJsonUtil.isBlank(other.calleeFingerprint)) {
            calleeFingerprint = other.calleeFingerprint;
        }
        if (!RtcJsonUtil.isBlank(other.terminalReason)) {
            terminalReason = other.terminalReason;
        }
        if (!RtcJsonUtil.isBlank(other.endedByUid)) {
            endedByUid = other.endedByUid;
        }
    }

    /**
     * Status values come from normalizeStatus, so they are already lowercase.
     */
    boolean isTerminated() {
        return "rejected".equals(status) || "ended".equals(status) || "expired".equals(status);
    }

    boolean isRinging() {
        return "ringing".equals(status);
    }

    boolean isAccepted() {
        return "accepted".equals(status);
    }

    boolean isVideo() {
        return "video".equals(callType);
    }

    /**
     * A blank uid never counts as a participant.
     */
    boolean isParticipant(String uid) {
        return !RtcJsonUtil.isBlank(uid) && (uid.equals(callerUid) || uid.equals(calleeUid));
    }

    /**
     * The caller is checked first, so if caller and callee are the same uid, the callee is
     * returned. "" means ownUid is not in the call or the peer is unknown.
     */
    String getPeerUid(String ownUid) {
        if (ownUid == null) {
            return "";
        }
        if (ownUid.equals(callerUid)) {
            return calleeUid == null ? "" : calleeUid;
        }
        if (ownUid.equals(calleeUid)) {
            return callerUid == null ? "" : callerUid;
        }
        return "";
    }

    String getFingerprintFor(String uid) {
        if (uid == null) {
            return "";
        }
        if (uid.equals(callerUid)) {
            return callerFingerprint == null ? "" : callerFingerprint;
        }
        if (uid.equals(calleeUid)) {
            return calleeFingerprint == null ? "" : calleeFingerprint;
        }
        return "";
    }

    /**
     * True only when a fingerprint is stored for uid and it equals the one derived for this
     * device. A missing fingerprint gives false.
     */
    boolean matchesLocalFingerprint(String uid, String localInstanceId) {
        String actualFingerprint = getFingerprintFor(uid);
        String expectedFingerprint = ClientIdentity.fingerprint(callId, uid, localInstanceId);
        return !RtcJsonUtil.isBlank(actualFingerprint) && actualFingerprint.equals(expectedFingerprint);
    }

    /**
     * The counterpart of matchesLocalFingerprint. When no fingerprint is stored, both methods
     * return false, so the device is neither confirmed nor ruled out.
     */
    boolean hasForeignFingerprint(String uid, String localInstanceId) {
        String actualFingerprint = getFingerprintFor(uid);
        String expectedFingerprint = ClientIdentity.fingerprint(callId, uid, localInstanceId);
        return !RtcJsonUtil.isBlank(actualFingerprint) && !actualFingerprint.equals(expectedFingerprint);
    }
}
