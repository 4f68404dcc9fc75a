/*
 * Fetches a new IM token by POSTing to user/im/token through the base model's request helper. It
 * hands the result to the refresh controller's callback: the response's im_token on success, the
 * failure code otherwise.
 */
package com.chat.uikit.im;

import com.chat.base.base.WKBaseModel;
import com.chat.uikit.entity.ImTokenRefreshResponse;

import app.network.SimpleResultCallback;
import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.POST;

/**
 * Fetches a new IM token for the signed-in session from the API server; answers on the main thread.
 */
final class ImTokenModel extends WKBaseModel implements TokenRefreshController.TokenFetcher {
    interface ImApi {
        @POST("user/im/token")
        Observable<ImTokenRefreshResponse> refreshImToken();
    }

    @Override
    public void fetch(TokenRefreshController.TokenCallback callback) {
        request(createService(ImApi.class).refreshImToken(), new SimpleResultCallback() {
            @Override
            public void onSuccess(Object object) {
                // The cast assumes the helper delivers an ImTokenRefreshResponse for this request.
                callback.onToken(((ImTokenRefreshResponse) object).im_token);
            }

            @Override
            public void onFail(int code, String msg) {
                callback.onError(code);
            }
        });
    }
}
