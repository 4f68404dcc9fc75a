package com.chat.base.net;

/**
 * A failed request: the HTTP status or the body's business status, its message and the raw body.
 */
public class ResponseThrowable extends Exception {
    private final int code;
    private final String errJson;

    public ResponseThrowable(int code, String message, String errJson, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.errJson = errJson;
    }

    public int getCode() {
        return code;
    }

    public String getErrJson() {
        return errJson;
    }
}
