/*
 * Retrofit service declarations for a direct file upload flow: create an upload, or one tied to a
 * wallet recharge voucher, to obtain a credential; refresh that credential by upload id; then
 * complete the upload. It also resolves a stored file reference to an access URL and deletes an
 * upload. Each method returns an RxJava Observable, so no request is sent until it is subscribed.
 */
package app.network;

import com.chat.base.net.entity.DirectFileAccess;
import com.chat.base.net.entity.DirectUploadComplete;
import com.chat.base.net.entity.DirectUploadCredential;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface FileApi {
    @POST("file/uploads")
    Observable<DirectUploadCredential> createUpload(@Body DirectUploadCredential.Request body);

    /**
     * The recharge number fills the {id} path segment.
     */
    @POST("wallet/recharges/{id}/voucher-upload")
    Observable<DirectUploadCredential> uploadRechargeVoucher(
            @Path("id") String rechargeNo,
            @Body DirectUploadCredential.Request body
    );

    @POST("file/uploads/{id}/refresh")
    Observable<DirectUploadCredential> refreshUpload(@Path("id") String uploadId);

    @POST("file/uploads/{id}/complete")
    Observable<DirectUploadComplete.Response> completeUpload(
            @Path("id") String uploadId,
            @Body DirectUploadComplete.Request body
    );

    @GET("file/access-url")
    Observable<DirectFileAccess> getFileAccessUrl(@Query("ref") String ref);

    @DELETE("file/uploads/{id}")
    Observable<Object> deleteUpload(@Path("id") String uploadId);
}
