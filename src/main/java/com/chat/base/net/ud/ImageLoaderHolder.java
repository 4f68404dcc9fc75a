package com.chat.base.net.ud;

import com.chat.base.base.WKBaseModel;
import com.chat.base.net.entity.DirectFileAccess;

import java.io.File;

import app.network.FileApi;
import app.network.SimpleResultCallback;

/**
 * Turns an image path into something to show: a local file as it is, a file reference into the
 * signed access URL the server gives for it. The result comes on the main thread; its url is
 * empty when the server gives none.
 */
public final class ImageLoaderHolder extends WKBaseModel {
    public static final class Result {
        public final String url;
        public final String path;

        Result(String url, String path) {
            this.url = url;
            this.path = path;
        }
    }

    public interface Callback {
        void onResult(Result result);
    }

    private static final ImageLoaderHolder INSTANCE = new ImageLoaderHolder();

    public static ImageLoaderHolder getInstance() {
        return INSTANCE;
    }

    public void load(String path, Callback callback) {
        if (new File(path).isFile()) {
            callback.onResult(new Result(path, path));
            return;
        }
        request(createService(FileApi.class).getFileAccessUrl(path), new SimpleResultCallback() {
            @Override
            public void onSuccess(Object data) {
                String url = ((DirectFileAccess) data).url;
                callback.onResult(new Result(url == null ? "" : url, path));
            }

            @Override
            public void onFail(int code, String msg) {
                callback.onResult(new Result("", path));
            }
        });
    }
}
