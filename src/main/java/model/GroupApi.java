/*
 * Retrofit declarations of three group calls, each returning an RxJava Observable. GroupModel and
 * GroupInviteModel create the service with createService and pass the Observable to request.
 */
package model;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.entity.ChannelInfoEntity;
import com.chat.base.net.entity.CommonResponse;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Group endpoints, relative to the API base.
 */
interface GroupApi {
    /**
     * The body holds group_no and auth_code, filled in by GroupModel.joinByScan.
     */
    @POST("group/scanjoin")
    Observable<CommonResponse> joinByScan(@Body JSONObject body);

    /**
     * GroupModel passes a byte channel type, widened here to int.
     */
    @GET("channel/info")
    Observable<ChannelInfoEntity> getChannelInfo(@Query("channel_id") String channelId, @Query("channel_type") int channelType);

    @GET("group/invite/url")
    Observable<JSONObject> getInviteUrl(@Query("channel_id") String channelId, @Query("invite_no") String inviteNo);
}
