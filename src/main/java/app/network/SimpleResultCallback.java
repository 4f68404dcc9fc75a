package app.network;

/**
 * This is like ResultCallback, but onFail gets no error body parameter.
 */
public interface SimpleResultCallback {
    void onSuccess(Object object);

    void onFail(int code, String msg);
}
