/*
 * Declares the Retrofit endpoints for the call lifecycle: create, token, accept, reject and end,
 * plus lookups of active calls, one call and a call's session. Reject and end return
 * CommonResponse. The rest return raw JSONObject, which RtcCallApi relies on when it casts
 * responses.
 */
package com.galbedex.rtc;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.entity.CommonResponse;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit endpoints relative to the configured base URL. Every request sends the login token in
 * the "token" header.
 */
interface RtcCallService {
    @POST("rtc/calls")
    Observable<JSONObject> createCall(@Header("token") String token, @Body JSONObject body);

    /**
     * RtcCallApi falls back to getCallSession when this endpoint answers 404 or 405.
     */
    @POST("rtc/calls/{id}/token")
    Observable<JSONObject> fetchToken(@Header("token") String token,
                                      @Path("id") String callId,
                                      @Body JSONObject body);

    @POST("rtc/calls/{id}/reject")
    Observable<CommonResponse> rejectCall(@Header("token") String token,
                                          @Path("id") String callId,
                                          @Body JSONObject body);

    @POST("rtc/calls/{id}/accept")
    Observable<JSONObject> acceptCall(@Header("token") String token,
                                      @Path("id") String callId,
                                      @Body JSONObject body);

    @POST("rtc/calls/{id}/end")
    Observable<CommonResponse> endCall(@Header("token") String token,
                                       @Path("id") String callId,
                                       @Body JSONObject body);

    /**
     * Takes no call id or body; the server decides which calls count as active.
     */
    @GET("rtc/calls/active")
    Observable<JSONObject> getActiveCalls(@Header("token") String token);

    /**
     * Used only as the fallback for fetchToken, so it must answer with the same session JSON
     * shape.
     */
    @GET("rtc/calls/{id}/session")
    Observable<JSONObject> getCallSession(@Header("token") String token,
                                          @Path("id") String callId);

    @GET("rtc/calls/{id}")
    Observable<JSONObject> getCall(@Header("token") String token,
                                   @Path("id") String callId);
}
