// Stand-in for com.qiniu.android.http.ResponseInfo of the Qiniu upload SDK 8.x (only 7.5.2 is
// served): the outcome of one upload, with the members DirectUploadWorker reads.
package com.qiniu.android.http;

public final class ResponseInfo {
    /** Codes below zero are not HTTP statuses. */
    public static final int NetworkError = -1;
    public static final int Cancelled = -2;
    public static final int InvalidArgument = -4;
    public static final int InvalidToken = -5;

    public final int statusCode;
    /** The storage's request id (X-Reqid); a reply without one did not come from the storage. */
    public final String reqId;
    public final String error;

    public ResponseInfo(int statusCode, String reqId, String error) {
        this.statusCode = statusCode;
        this.reqId = reqId == null ? "" : reqId;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == 200 && !reqId.isEmpty();
    }

    public boolean isCancelled() {
        return statusCode == Cancelled;
    }

    public boolean isNetworkBroken() {
        return statusCode == NetworkError;
    }

    public boolean isServerError() {
        return statusCode >= 500 && statusCode < 600;
    }

    /** A network failure, a server error, a 406 or a 200 that the storage did not sign is worth another try. */
    public boolean couldRetry() {
        return isNetworkBroken() || isServerError() || statusCode == 406 || statusCode == 200 && !isOK();
    }

    @Override
    public String toString() {
        return "ResponseInfo{status=" + statusCode + ", reqId=" + reqId + ", error=" + error + "}";
    }
}
