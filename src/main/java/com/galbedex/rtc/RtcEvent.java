/*
 * Turns a pushed call-event string into an immutable record, accepting only the enterprise_rtc_v1
 * and enterprise_rtc_v2 schemas. It also parses an RtcCallInfo from the same payload. When the
 * top-level call id, version or call type is missing, it takes them from that call info. Using the
 * current uid and the local client instance id, the instance methods decide several things:
 * whether another device accepted the call, whether this device won the accept, who the peer is,
 * and whether the event is meant for this user.
 */
package com.galbedex.rtc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

final class RtcEvent {
    final String eventId;
    final String schema;
    final String action;
    final String callId;
    final String actorUid;
    final String fromUid;
    final String toUid;
    final String callType;
    final String actorFingerprint;
    final long version;
    final RtcCallInfo callInfo;

    private RtcEvent(String schema,
                     String action,
                     String callId,
                     String eventId,
                     long version,
                     String actorUid,
                     String actorFingerprint,
                     String toUid,
                     String fromUid,
                     String callType,
                     RtcCallInfo callInfo) {
        this.schema = schema;
        this.action = action;
        this.callId = callId;
        this.eventId = eventId;
        this.version = version;
        this.actorUid = actorUid;
        this.actorFingerprint = actorFingerprint;
        this.toUid = toUid;
        this.fromUid = fromUid;
        this.callType = callType;
        this.callInfo = callInfo;
    }

    /**
     * Returns null for blank input, malformed JSON, an unknown schema, or a missing call id or
     * action.
     */
    static RtcEvent parse(String content) {
        if (RtcJsonUtil.isBlank(content)) {
            return null;
        }
        JSONObject event;
        try {
            event = JSON.parseObject(content);
        } catch (RuntimeException e) {
            return null;
        }
        String schema = RtcJsonUtil.getString(event, "schema");
        if (!"enterprise_rtc_v1".equals(schema) && !"enterprise_rtc_v2".equals(schema)) {
            return null;
        }
        // RtcCallInfo.parse unwraps "data" and looks for call or active_call, so the event object
        // itself may be read as the call.
        RtcCallInfo callInfo = RtcCallInfo.parse(event);
        String callId = RtcJsonUtil.getString(event, "call_id", "id");
        if (RtcJsonUtil.isBlank(callId) && callInfo != null) {
            callId = callInfo.callId;
        }
        String action = RtcJsonUtil.getString(event, "action");
        if (RtcJsonUtil.isBlank(callId) || RtcJsonUtil.isBlank(action)) {
            return null;
        }
        // Keeps the larger of the event-level version and the call info's version. For example,
        // event version 0 with call version 7 gives 7.
        long eventVersion = RtcJsonUtil.getLong(event, "version", "event_seq", "call_version");
        if (callInfo != null && callInfo.version > eventVersion) {
            eventVersion = callInfo.version;
        }
        // The two fields read the same keys in opposite order. When only one of actor_uid or
        // from_uid is present, both fields get that value.
        String actorUid = RtcJsonUtil.getString(event, "actor_uid", "from_uid");
        String fromUid = RtcJsonUtil.getString(event, "from_uid", "actor_uid");
        String callType = RtcJsonUtil.getString(event, "call_type");
        if (RtcJsonUtil.isBlank(callType) && callInfo != null) {
            callType = callInfo.callType;
        }
        return new RtcEvent(
                schema,
                action,
                callId,
                RtcJsonUtil.getString(event, "event_id"),
                eventVersion,
                actorUid,
                RtcJsonUtil.getString(event, "actor_client_instance_fingerprint"),
                RtcJsonUtil.getString(event, "to_uid"),
                fromUid,
                callType,
                callInfo);
    }

    /**
     * answered_elsewhere always counts. For accepted, the event counts if either of two conditions
     * holds. The first is that the call info stores a fingerprint for the current user that
     * differs from this device's. The second is that the current user is the actor and the actor
     * fingerprint differs from this device's. Blank fingerprints never count as foreign.
     */
    boolean isAcceptedByOtherDevice(String currentUid, String localInstanceId) {
        if ("answered_elsewhere".equals(action)) {
            return true;
        }
        if (!"accepted".equals(action)) {
            return false;
        }
        if (callInfo != null && callInfo.hasForeignFingerprint(currentUid, localInstanceId)) {
            return true;
        }
        String expectedActorFingerprint = ClientIdentity.fingerprint(callId, currentUid, localInstanceId);
        return currentUid != null
                && currentUid.equals(actorUid)
                && !RtcJsonUtil.isBlank(actorFingerprint)
                && !actorFingerprint.equals(expectedActorFingerprint);
    }

    /**
     * Requires the v2 schema, the accepted action, and RtcAcceptResolution.resolve returning
     * MATCHED_WINNER. A v1 event never wins.
     */
    boolean isWinningAccept(String currentUid, String localInstanceId) {
        return "enterprise_rtc_v2".equals(schema)
                && "accepted".equals(action)
                && RtcAcceptResolution.resolve(callInfo, callId, currentUid, localInstanceId) == RtcAcceptResolution.Result.MATCHED_WINNER;
    }

    /**
     * Tries the call info's peer for ownUid first, then fromUid, then actorUid. The result can be
     * "" if all of them are blank.
     */
    String resolvePeerUid(String ownUid) {
        if (callInfo != null) {
            String derived = callInfo.getPeerUid(ownUid);
            if (!RtcJsonUtil.isBlank(derived)) {
                return derived;
            }
        }
        if (!RtcJsonUtil.isBlank(fromUid)) {
            return fromUid;
        }
        return actorUid;
    }

    /**
     * An event with no to_uid is treated as meant for any user.
     */
    boolean isTargetedTo(String currentUid) {
        return RtcJsonUtil.isBlank(toUid) || toUid.equals(currentUid);
    }
}
