/*
 * Chooses how a password login is sent. Normally it goes through the primary route binding from
 * ApiClientFactory. When failover is active and the error is classified as a route failure, the
 * login is retried once on an alternate route. When there is no primary binding, the caller's
 * direct call is used instead. Every attempt reuses the same request id and body.
 */
package login;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.net.route.ApiClientFactory;
import com.chat.base.net.route.RouteFailureClassifier;

import io.reactivex.rxjava3.core.Observable;

abstract class LoginRouteHelper {

    /**
     * Supplies the request used when the factory has no primary binding; LoginModel passes a
     * lambda over RetrofitClient.
     */
    interface DirectCall {
        Observable<UserInfoEntity> get();
    }

    static Observable<UserInfoEntity> loginWithFallback(String requestId, JSONObject body, DirectCall directCall) {
        // defer moves the route choice to subscription time, so each subscription reads the
        // factory's current bindings and failover state.
        return Observable.defer(() -> {
            ApiClientFactory apiClientFactory = ApiClientFactory.getInstance();
            ApiClientFactory.ServiceBinding<LoginApi> primaryBinding = apiClientFactory
                    .createApiService(LoginApi.class);
            if (primaryBinding == null) {
                return directCall.get();
            }

            Observable<UserInfoEntity> primaryCall = primaryBinding.service.loginAccount(requestId, body);
            // Without active failover, errors from the primary route reach the caller unchanged.
            if (!apiClientFactory.isFailoverActive()) {
                return primaryCall;
            }

            return primaryCall.onErrorResumeNext(error -> {
                // Errors not classified as allowing fallback are rethrown with no second attempt.
                if (!RouteFailureClassifier.classify(error).allowsLegacyFallback()) {
                    return Observable.error(error);
                }

                // The alternate binding is requested with the primary's selection and url. When
                // none is available, the original error is reported rather than a new one.
                ApiClientFactory.ServiceBinding<LoginApi> alternateBinding = apiClientFactory
                        .createServiceFor(LoginApi.class, primaryBinding.selection, primaryBinding.route.url);
                if (alternateBinding == null) {
                    return Observable.error(error);
                }

                // A successful alternate response makes its url the API base url for later
                // requests.
                return alternateBinding.service.loginAccount(requestId, body)
                        .doOnNext(response -> apiClientFactory.setApiBaseUrl(alternateBinding.route.url))
                        .doOnError(err -> {
                            // The API base URL also switches to the alternate route when that
                            // attempt ends in a route failure.
                            if (RouteFailureClassifier.classify(err).allowsLegacyFallback()) {
                                apiClientFactory.setApiBaseUrl(alternateBinding.route.url);
                            }
                        });
            });
        });
    }
}
