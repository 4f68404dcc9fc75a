/*
 * Retrofit declarations for three check-in endpoints: an overview GET, a paged records GET with
 * page and page_size queries, and a check-in POST.
 */
package com.galbedex.checkin;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

interface CheckinApi {
    @GET("checkin/overview")
    Observable<CheckinOverview> getOverview();

    @GET("checkin/records")
    Observable<CheckinPage> getRecords(
            @Query("page") int page,
            @Query("page_size") int pageSize
    );

    @POST("checkin")
    Observable<CheckinResult> checkIn();
}
