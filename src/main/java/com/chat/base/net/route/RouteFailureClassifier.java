/*
 * Maps a request failure to a Category, and each category fixes whether the caller may fall back
 * to the legacy path. Only DNS failure, timeout, connection reset and HTTP 502, 503 and 504 allow
 * it. classify walks the cause chain and returns the first category other than UNKNOWN; a null
 * error or a chain with no match yields UNKNOWN.
 */
package com.chat.base.net.route;

import com.alibaba.fastjson.JSONException;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLException;

import retrofit2.HttpException;

public abstract class RouteFailureClassifier {
    public enum Category {
        /**
         * The constructor argument is allowLegacyFallback. It is true for transient network and
         * gateway failures and false for auth, rate-limit, other client, TLS, parse, cancel and
         * unmatched errors.
         */
        DNS_FAILURE(true),
        TIMEOUT(true),
        CONNECTION_RESET(true),
        HTTP_502(true),
        HTTP_503(true),
        HTTP_504(true),
        HTTP_401(false),
        HTTP_403(false),
        HTTP_429(false),
        HTTP_4XX(false),
        TLS_ERROR(false),
        PARSE_ERROR(false),
        CANCELLED(false),
        HTTP_OTHER(false),
        UNKNOWN(false);

        private final boolean allowLegacyFallback;

        Category(boolean allowLegacyFallback) {
            this.allowLegacyFallback = allowLegacyFallback;
        }

        public boolean allowsLegacyFallback() {
            return allowLegacyFallback;
        }
    }

    public static final class ClassificationResult {
        public final Category category;

        private ClassificationResult(Category category) {
            this.category = category;
        }

        public boolean allowsLegacyFallback() {
            return category.allowsLegacyFallback();
        }
    }

    public static ClassificationResult classify(Throwable error) {
        // The identity set ends the walk if a cause chain loops back to a throwable already seen.
        // Example: a RuntimeException wrapping an HttpException with code 503 is UNKNOWN on the
        // first link and HTTP_503 on the second.
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable current = error; current != null && visited.add(current); current = current.getCause()) {
            Category category = categorize(current);
            if (category != Category.UNKNOWN) {
                return new ClassificationResult(category);
            }
        }
        return new ClassificationResult(Category.UNKNOWN);
    }

    /**
     * Checks run in a fixed order and the first match wins. An HttpException is decided by its
     * status alone, and TLS and cancellation are tested before DNS, timeout and reset.
     */
    private static Category categorize(Throwable error) {
        if (error instanceof HttpException) {
            int status = ((HttpException) error).code();
            if (status == 502) {
                return Category.HTTP_502;
            }
            if (status == 503) {
                return Category.HTTP_503;
            }
            if (status == 504) {
                return Category.HTTP_504;
            }
            if (status == 401) {
                return Category.HTTP_401;
            }
            if (status == 403) {
                return Category.HTTP_403;
            }
            if (status == 429) {
                return Category.HTTP_429;
            }
            // The specific codes are tested before this range, so 429 gives HTTP_429 while 404
            // gives HTTP_4XX. Any status outside 400–499 other than 502–504, such as 500, gives
            // HTTP_OTHER.
            if (status >= 400 && status < 500) {
                return Category.HTTP_4XX;
            }
            return Category.HTTP_OTHER;
        }

        if (error instanceof SSLException || error instanceof CertificateException) {
            return Category.TLS_ERROR;
        }
        // Any throwable whose message contains "canceled" in any case counts as cancelled, even a
        // SocketTimeoutException, because this test comes first. The spelling "cancelled" does not
        // contain that substring and does not match.
        if (error instanceof CancellationException || isCanceledMessage(error.getMessage())) {
            return Category.CANCELLED;
        }
        if (error instanceof UnknownHostException) {
            return Category.DNS_FAILURE;
        }
        if (error instanceof SocketTimeoutException) {
            return Category.TIMEOUT;
        }
        // SocketException is a subtype of IOException, so this amounts to any IOException whose
        // message contains "connection reset". Other IOExceptions fall through to the parse check.
        if ((error instanceof SocketException || error instanceof IOException) &&
                isConnectionResetMessage(error.getMessage())) {
            return Category.CONNECTION_RESET;
        }
        if (error instanceof JSONException || isParseError(error)) {
            return Category.PARSE_ERROR;
        }
        return Category.UNKNOWN;
    }

    private static boolean isCanceledMessage(String message) {
        return message != null && message.toLowerCase(Locale.US).contains("canceled");
    }

    private static boolean isConnectionResetMessage(String message) {
        return message != null
                && message.toLowerCase(Locale.US).contains("connection reset");
    }

    /**
     * Compares exact class names rather than types, so no compile-time reference to Gson or
     * org.json is needed. Subclasses of these exceptions do not match.
     */
    private static boolean isParseError(Throwable error) {
        String className = error.getClass().getName();
        return "com.google.gson.JsonParseException".equals(className)
                || "com.google.gson.stream.MalformedJsonException".equals(className)
                || "org.json.JSONException".equals(className);
    }
}
