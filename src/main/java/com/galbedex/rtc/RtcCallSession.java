/*
 * Holds the server-issued media session for one call on top of the shared call info. fromJson
 * builds it from a response whose keys may use several spellings. checkAuthorization compares the
 * session with the locally expected call id, user and call type and requires an accepted zego
 * session. hasDistinctStreams and isRemoteStream check the stream-id pair.
 */
package com.galbedex.rtc;

import com.alibaba.fastjson.JSONObject;

public final class RtcCallSession extends RtcCallInfo {

    public String userId;

    public String provider;

    public long zegoAppId;

    public String zegoToken;

    /**
     * Copied from token_expires_at or token_expire_at as given in the response; no unit conversion
     * is done here.
     */
    public long tokenExpiresAt;

    public String localStreamId;

    public String remoteStreamId;

    public long lastUpdatedAt;

    /**
     * Returns null only when unwrapping yields nothing. A nested "session" object is used when
     * present, otherwise the unwrapped payload.
     */
    static RtcCallSession fromJson(JSONObject response) {
        JSONObject payload = RtcJsonUtil.unwrapData(response);
        if (payload == null) {
            return null;
        }
        JSONObject body = RtcJsonUtil.getJSONObject(payload, "session");
        if (body == null) {
            body = payload;
        }

        // Fields that the object mapping fills come first; the steps below only fill what it left
        // blank or zero, trying each listed alternate key.
        RtcCallSession session = body.toJavaObject(RtcCallSession.class);
        if (session == null) {
            session = new RtcCallSession();
        }

        if (RtcJsonUtil.isBlank(session.userId)) {
            String userId = RtcJsonUtil.getString(body, "user_id", "uid");
            if (!RtcJsonUtil.isBlank(userId)) {
                session.userId = userId;
            }
        }
        if (RtcJsonUtil.isBlank(session.callType)) {
            String callType = RtcJsonUtil.getString(body, "call_type", "type");
            if (!RtcJsonUtil.isBlank(callType)) {
                session.callType = callType;
            }
        }
        // Status is the exception: a status found in the body replaces the mapped one, after
        // normalization.
        String status = RtcJsonUtil.getString(body, "status", "state", "call_status");
        if (!RtcJsonUtil.isBlank(status)) {
            session.status = RtcJsonUtil.normalizeStatus(status);
        }
        // Zero or negative means the mapping found no app id.
        if (session.zegoAppId <= 0L) {
            session.zegoAppId = RtcJsonUtil.getLong(body, "zego_app_id", "app_id");
        }
        if (RtcJsonUtil.isBlank(session.zegoToken)) {
            String token = RtcJsonUtil.getString(body, "zego_token", "token");
            if (!RtcJsonUtil.isBlank(token)) {
                session.zegoToken = token;
            }
        }
        if (RtcJsonUtil.isBlank(session.localStreamId)) {
            String localStream = RtcJsonUtil.getString(body, "local_stream_id", "stream_id",
                    "publish_stream_id");
            if (!RtcJsonUtil.isBlank(localStream)) {
                session.localStreamId = localStream;
            }
        }
        if (RtcJsonUtil.isBlank(session.remoteStreamId)) {
            String remoteStream = RtcJsonUtil.getString(body, "remote_stream_id",
                    "peer_stream_id", "play_stream_id");
            if (!RtcJsonUtil.isBlank(remoteStream)) {
                session.remoteStreamId = remoteStream;
            }
        }
        if (RtcJsonUtil.isBlank(session.channel)) {
            String channel = RtcJsonUtil.getString(body, "channel", "room_id");
            if (!RtcJsonUtil.isBlank(channel)) {
                session.channel = channel;
            }
        }
        if (RtcJsonUtil.isBlank(session.provider)) {
            String provider = RtcJsonUtil.getString(body, "provider", "rtc_provider", "engine");
            if (!RtcJsonUtil.isBlank(provider)) {
                session.provider = provider;
            }
        }
        // Without an explicit provider, complete zego credentials imply zego.
        if (RtcJsonUtil.isBlank(session.provider)
                && session.zegoAppId > 0L
                && !RtcJsonUtil.isBlank(session.zegoToken)
                && !RtcJsonUtil.isBlank(session.localStreamId)
                && !RtcJsonUtil.isBlank(session.remoteStreamId)) {
            session.provider = "zego";
        }
        // Call info is parsed from the outer payload, not the nested body, and merged after
        // provider inference.
        RtcCallInfo callInfo = RtcCallInfo.parse(payload);
        if (callInfo != null) {
            session.merge(callInfo);
        }
        // The plural key wins when both spellings are present, and either one overrides a value
        // set by the mapping or the merge.
        if (body.containsKey("token_expires_at")) {
            session.tokenExpiresAt = RtcJsonUtil.toLong(body.get("token_expires_at"));
        } else if (body.containsKey("token_expire_at")) {
            session.tokenExpiresAt = RtcJsonUtil.toLong(body.get("token_expire_at"));
        }
        return session;
    }

    /**
     * Names the first check that failed; MATCH only when all of them pass.
     */
    enum AuthorizationContextCheck {
        MATCH,
        CALL_ID,
        USER_ID_MISSING,
        USER_ID,
        CALL_TYPE,
        STATUS,
        PROVIDER
    }

    boolean isAuthorized(String callId, String localUid, String callType) {
        return checkAuthorization(callId, localUid, callType) == AuthorizationContextCheck.MATCH;
    }

    AuthorizationContextCheck checkAuthorization(String callId, String localUid, String callType) {
        // The order decides which mismatch is reported: a wrong call id is reported even when
        // every other field is also wrong.
        if (RtcJsonUtil.isBlank(callId) || !callId.equals(this.callId)) {
            return AuthorizationContextCheck.CALL_ID;
        }
        // A session without its own user id is reported apart from one belonging to a different
        // user.
        if (RtcJsonUtil.isBlank(userId)) {
            return AuthorizationContextCheck.USER_ID_MISSING;
        }
        if (RtcJsonUtil.isBlank(localUid) || !localUid.equals(this.userId)) {
            return AuthorizationContextCheck.USER_ID;
        }
        if (RtcJsonUtil.isBlank(callType) || !callType.equals(this.callType)) {
            return AuthorizationContextCheck.CALL_TYPE;
        }
        // Status has to equal lowercase accepted exactly, while the provider comparison ignores
        // case, so ZEGO also passes.
        if (!"accepted".equals(status)) {
            return AuthorizationContextCheck.STATUS;
        }
        if (!"zego".equalsIgnoreCase(provider)) {
            return AuthorizationContextCheck.PROVIDER;
        }
        return AuthorizationContextCheck.MATCH;
    }

    /**
     * Only the token is dropped; the app id and stream ids stay.
     */
    void clearZegoToken() {
        zegoToken = null;
    }

    /**
     * Returns false when either id is blank or when both name the same stream.
     */
    boolean hasDistinctStreams() {
        return !RtcJsonUtil.isBlank(localStreamId)
                && !RtcJsonUtil.isBlank(remoteStreamId)
                && !localStreamId.equals(remoteStreamId);
    }

    /**
     * A blank remote id never matches, even against a blank argument.
     */
    boolean isRemoteStream(String streamId) {
        return !RtcJsonUtil.isBlank(remoteStreamId) && remoteStreamId.equals(streamId);
    }

    @Override
    public String toString() {
        // The token, user id and stream ids are left out of the text.
        return "RtcCallSession{"
                + "call_id='" + callId + '\''
                + ", channel='" + channel + '\''
                + ", status='" + status + '\''
                + ", provider='" + provider + '\''
                + ", zego_app_id=" + zegoAppId
                + ", token_expires_at=" + tokenExpiresAt + '}';
    }
}
