package com.chat.base.net.ud;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import core.AccountManager;

/**
 * Chat media uploads, one DirectUploadWorker per message keyed by its clientSeq. A row observes
 * the upload of its message; the listener gets that same key back. Call it on the main thread.
 */
public final class UploadManager {
    public interface UploadListener {
        void onProgress(Object key, int progress);

        void onComplete(Object key, String url);

        void onError(Object key, String message);
    }

    private static final UploadManager INSTANCE = new UploadManager();

    private final Map<Object, Runnable> observing = new ConcurrentHashMap<>();

    public static UploadManager getInstance() {
        return INSTANCE;
    }

    /** Starts the message's upload, unless one for clientSeq is still running. */
    public void upload(Long clientSeq, String filePath, String mimeType, String channelId, int channelType) {
        WorkManager.getInstance(AccountManager.getInstance().getContext()).enqueueUniqueWork(name(clientSeq),
                ExistingWorkPolicy.KEEP, FileUploader.request(FileUploader.input(filePath, "")
                        .putString("mime_type", mimeType).putString("channel_id", channelId).putInt("channel_type", channelType)));
    }

    /** Reports the progress, the preview_url or the error category of clientSeq's upload to listener, in place of any earlier one. */
    public void observe(Long clientSeq, UploadListener listener) {
        cancel(clientSeq);
        LiveData<List<WorkInfo>> work = WorkManager.getInstance(AccountManager.getInstance().getContext())
                .getWorkInfosForUniqueWorkLiveData(name(clientSeq));
        Observer<List<WorkInfo>> observer = infos -> {
            for (WorkInfo info : infos) {
                if (info.getState() == WorkInfo.State.RUNNING) {
                    listener.onProgress(clientSeq, info.getProgress().getInt("progress", 0));
                } else if (info.getState() == WorkInfo.State.SUCCEEDED) {
                    listener.onComplete(clientSeq, info.getOutputData().getString("preview_url"));
                } else if (info.getState().isFinished()) {
                    String category = info.getOutputData().getString("error_category");
                    listener.onError(clientSeq, category == null ? "cancelled" : category);
                }
            }
        };
        work.observeForever(observer);
        observing.put(clientSeq, () -> work.removeObserver(observer));
    }

    /** Hands clientSeq's upload, once finished, to callback: its preview_url, or a failure. */
    public void whenFinished(Long clientSeq, FileUploader.UploadCallback callback) {
        LiveData<List<WorkInfo>> work = WorkManager.getInstance(AccountManager.getInstance().getContext())
                .getWorkInfosForUniqueWorkLiveData(name(clientSeq));
        work.observeForever(new Observer<List<WorkInfo>>() {
            @Override
            public void onChanged(List<WorkInfo> infos) {
                for (WorkInfo info : infos) {
                    if (info.getState().isFinished()) {
                        work.removeObserver(this);
                        String url = info.getOutputData().getString("preview_url");
                        if (info.getState() == WorkInfo.State.SUCCEEDED && url != null && !url.isEmpty()) {
                            callback.onUploaded(url);
                        } else {
                            callback.onFailed();
                        }
                    }
                }
            }
        });
    }

    /** Stops observing key's upload; the upload itself goes on. */
    public void cancel(Object key) {
        Runnable stop = observing.remove(key);
        if (stop != null) {
            stop.run();
        }
    }

    private static String name(Long clientSeq) {
        return "chat_upload:" + clientSeq;
    }
}
