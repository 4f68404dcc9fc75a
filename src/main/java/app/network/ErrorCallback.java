/*
 * Callback contract that receives a failure as a numeric code and message.
 */
package app.network;

public interface ErrorCallback {
    void onError(int code, String err);
}
