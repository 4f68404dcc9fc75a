package com.chat.base.base;

import app.network.BaseObserver;
import app.network.ResultCallback;
import app.network.RetrofitClient;
import app.network.SimpleResultCallback;
import com.chat.base.net.route.ApiClientFactory;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Base of the API models: requests run on an IO thread and answer on the main thread.
 */
public class WKBaseModel {
    /**
     * A service on the route that the route manifest selected while the route system is usable
     * (a whitelisted GET then moves to another route when this one fails), else on the plain client.
     */
    @SuppressWarnings("unchecked")
    protected static <T> T createService(Class<T> service) {
        ApiClientFactory.ServiceBinding<T> routed = ApiClientFactory.getInstance().createApiService(service);
        return routed != null ? routed.service : (T) RetrofitClient.getInstance().create(service);
    }

    protected void request(Observable<?> observable, SimpleResultCallback callback) {
        subscribe(observable, new BaseObserver() {
            @Override
            protected void onSuccess(Object object) {
                callback.onSuccess(object);
            }

            @Override
            protected void onFail(int code, String msg, String errorMap) {
                callback.onFail(code, msg);
            }
        });
    }

    protected void requestAndErrorBack(Observable<?> observable, ResultCallback callback) {
        subscribe(observable, new BaseObserver() {
            @Override
            protected void onSuccess(Object object) {
                callback.onSuccess(object);
            }

            @Override
            protected void onFail(int code, String msg, String errorMap) {
                callback.onFail(code, msg, errorMap);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static void subscribe(Observable<?> observable, BaseObserver observer) {
        ((Observable<Object>) observable).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
