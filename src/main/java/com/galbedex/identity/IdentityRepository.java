/*
 * Runs the identity-verification requests against IdentityApi through the base model's request
 * pipeline and reports each outcome to a two-method callback. Draft, current-state and submit
 * calls go straight through execute. uploadDocument first sends the image file through
 * FileUploader and then attaches the returned reference to the given application id under the
 * document kind.
 */
package com.galbedex.identity;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.net.ud.FileUploader;

import io.reactivex.rxjava3.core.Observable;
import app.network.SimpleResultCallback;

final class IdentityRepository extends WKBaseModel {
    /**
     * A single shared instance, created eagerly when the class loads.
     */
    private static final IdentityRepository INSTANCE = new IdentityRepository();

    static IdentityRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Callers get either data or a message; on success the data is the response object, or the
     * file reference for uploadDocument.
     */
    interface IdentityCallback<T> {
        void onSuccess(T data);
        void onError(String message);
    }

    void saveDraft(String realName, String idNumber, IdentityCallback callback) {
        // The name and ID number are sent under the keys real_name and id_number.
        JSONObject body = new JSONObject();
        body.put("real_name", realName);
        body.put("id_number", idNumber);
        execute(createService(IdentityApi.class).saveDraft(body), callback);
    }

    void loadCurrent(IdentityCallback callback) {
        execute(createService(IdentityApi.class).current(), callback);
    }

    void submitApplication(String applicationId, IdentityCallback callback) {
        execute(createService(IdentityApi.class).submit(applicationId), callback);
    }

    /**
     * Two steps: the image goes through FileUploader first, and only then is its reference attached to the
     * application under kind. On success the caller receives the file reference, not the server
     * response.
     */
    void uploadDocument(String applicationId, String kind, String filePath, Object owner, IdentityCallback callback) {
        FileUploader.getInstance().uploadIdentityDocument(applicationId, filePath, owner, new FileUploader.UploadCallback() {
            @Override
            public void onUploaded(String fileReference) {
                JSONObject body = new JSONObject();
                body.put("file_ref", fileReference);
                // The uploaded file reference is reported once the document is attached.
                execute(createService(IdentityApi.class).updateDocument(applicationId, kind, body), new IdentityCallback<Object>() {
                    @Override
                    public void onSuccess(Object data) {
                        callback.onSuccess(fileReference);
                    }

                    @Override
                    public void onError(String message) {
                        callback.onError(message);
                    }
                });
            }

            @Override
            public void onFailed() {
                // The upload callback carries no message, so a fixed user-facing text is reported
                // instead.
                callback.onError("证件照片上传失败，请重试");
            }
        });
    }

    /**
     * Adapts the base request callback to IdentityCallback; the failure code is dropped and only
     * its message is passed on.
     */
    private void execute(Observable<?> observable, IdentityCallback callback) {
        request(observable, new SimpleResultCallback() {
            @Override
            public void onSuccess(Object data) {
                callback.onSuccess(data);
            }

            @Override
            public void onFail(int code, String msg) {
                callback.onError(msg);
            }
        });
    }
}
