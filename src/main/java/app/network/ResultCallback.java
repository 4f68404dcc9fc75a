/*
 * Callback contract for a result object, or a failure code, message and raw error body.
 */
package app.network;

public interface ResultCallback {
    void onSuccess(Object object);

    void onFail(int code, String msg, String errorBody);
}
