/*
 * Shared instance that issues check-in API calls through the base model's request helper and hands
 * outcomes to a two-method callback. Each public method builds a fresh CheckinApi service and
 * passes its observable to execute, which adapts SimpleResultCallback to CheckinCallback.
 */
package com.galbedex.checkin;

import com.chat.base.base.WKBaseModel;

import app.network.SimpleResultCallback;

import io.reactivex.rxjava3.core.Observable;

final class CheckinModel extends WKBaseModel {
    private static final CheckinModel instance = new CheckinModel();

    static CheckinModel getInstance() {
        return instance;
    }

    interface CheckinCallback {
        void onResult(Object object);

        void onError(String message);
    }

    void loadOverview(CheckinCallback callback) {
        execute(createService(CheckinApi.class).getOverview(), callback);
    }

    void loadRecords(CheckinCallback callback) {
        // Records are always requested as page 1 with 30 entries, so later pages are not reachable
        // through this method.
        execute(createService(CheckinApi.class).getRecords(1, 30), callback);
    }

    void checkIn(CheckinCallback callback) {
        execute(createService(CheckinApi.class).checkIn(), callback);
    }

    private void execute(Observable<?> observable, CheckinCallback callback) {
        request(observable, new SimpleResultCallback() {
            @Override
            public void onSuccess(Object object) {
                callback.onResult(object);
            }

            @Override
            public void onFail(int code, String message) {
                // Only the message is forwarded; the failure code is dropped.
                callback.onError(message);
            }
        });
    }
}
