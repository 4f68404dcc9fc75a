package com.chat.base.net.ud;

import android.text.TextUtils;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.net.URLConnection;
import java.util.UUID;

import core.AccountManager;

/**
 * Uploads one local file with DirectUploadWorker and hands the file reference (the server's
 * preview_url) to the callback on the main thread. Call it on the main thread.
 */
public final class FileUploader {
    public interface UploadCallback {
        void onUploaded(String url);

        void onFailed();
    }

    private static final FileUploader INSTANCE = new FileUploader();

    public static FileUploader getInstance() {
        return INSTANCE;
    }

    /**
     * One upload per key at a time: a second upload under the same key replaces the one still
     * running, whose callback then fails.
     */
    public void upload(String filePath, String key, UploadCallback callback) {
        OneTimeWorkRequest request = request(input(filePath, "avatar"));
        WorkManager.getInstance(AccountManager.getInstance().getContext())
                .enqueueUniqueWork("upload:" + key, ExistingWorkPolicy.REPLACE, request);
        deliver(request.getId(), null, callback);
    }

    /** An identity document of the application; an owner that is a LifecycleOwner bounds the callback. */
    public void uploadIdentityDocument(String applicationId, String filePath, Object owner, UploadCallback callback) {
        enqueue(input(filePath, "identity").putString("resource_id", applicationId), owner, callback);
    }

    /** A payment voucher of the recharge; the worker sends it to the recharge's voucher upload. */
    public void uploadRechargeVoucher(String rechargeId, String filePath, Object owner, UploadCallback callback) {
        enqueue(input(filePath, "recharge_voucher").putString("recharge_id", rechargeId), owner, callback);
    }

    private void enqueue(Data.Builder input, Object owner, UploadCallback callback) {
        OneTimeWorkRequest request = request(input);
        WorkManager.getInstance(AccountManager.getInstance().getContext()).enqueue(request);
        deliver(request.getId(), owner, callback);
    }

    static Data.Builder input(String filePath, String purpose) {
        String mimeType = URLConnection.guessContentTypeFromName(filePath);
        return new Data.Builder().putString("file_path", filePath).putString("purpose", purpose)
                .putString("mime_type", mimeType == null ? "application/octet-stream" : mimeType);
    }

    static OneTimeWorkRequest request(Data.Builder input) {
        return new OneTimeWorkRequest.Builder(DirectUploadWorker.class).setInputData(input.build()).build();
    }

    /** The work's preview_url, or a failure once it failed or was cancelled. */
    private void deliver(UUID id, Object owner, UploadCallback callback) {
        LiveData<WorkInfo> work = WorkManager.getInstance(AccountManager.getInstance().getContext()).getWorkInfoByIdLiveData(id);
        Observer<WorkInfo> observer = new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo info) {
                if (info == null || !info.getState().isFinished()) {
                    return;
                }
                work.removeObserver(this);
                String url = info.getOutputData().getString("preview_url");
                if (info.getState() == WorkInfo.State.SUCCEEDED && !TextUtils.isEmpty(url)) {
                    callback.onUploaded(url);
                } else {
                    callback.onFailed();
                }
            }
        };
        if (owner instanceof LifecycleOwner) {
            work.observe((LifecycleOwner) owner, observer);
        } else {
            work.observeForever(observer);
        }
    }
}
