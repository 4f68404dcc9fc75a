/*
 * Declares the Retrofit endpoints of the identity-verification flow: saving a draft, reading the
 * current state, attaching an uploaded document to an application by kind, and submitting it. Each
 * method returns an RxJava Observable that IdentityRepository hands to its execute helper.
 */
package com.galbedex.identity;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.entity.CommonResponse;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

interface IdentityApi {
    @POST("identity/applications/draft")
    Observable<IdentityApplication> saveDraft(@Body JSONObject body);

    @GET("identity/current")
    Observable<IdentityCurrent> current();

    /**
     * Both path segments come from the arguments, and the body carries the uploaded file's
     * reference under file_ref.
     */
    @PUT("identity/applications/{id}/documents/{kind}")
    Observable<CommonResponse> updateDocument(@Path("id") String applicationId,
                                              @Path("kind") String kind,
                                              @Body JSONObject body);

    @POST("identity/applications/{id}/submit")
    Observable<IdentityApplication> submit(@Path("id") String applicationId);
}
