/*
 * Sends diagnostics HTTP requests with OkHttp and reduces every outcome to a Result action of
 * SUCCESS, RETRY, PAUSE or DROP, with parsed config or consent data attached when those calls
 * succeed. Config and consent calls read a size-capped JSON body and validate its fields, while
 * crash uploads only check the status. All requests share one OkHttpClient, the currentCall slot
 * and the cancelled flag: cancel aborts the tracked call and makes later requests fail until
 * clearCancellation resets the flag. A missing base URL or missing credentials short-circuit to
 * PAUSE before any network use.
 */
package com.galbedex.diagnostics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

final class DiagnosticsHttpClient {
    /**
     * httpCode 0 marks an exchange that threw; checks that fail before the network carry set codes
     * such as 400, 401 or 413 instead, and retryDelayMs is nonzero only for RETRY.
     */
    static final class Result {
        enum Action {
            SUCCESS,
            RETRY,
            PAUSE,
            DROP
        }

        final Action action;
        final int httpCode;
        final long retryDelayMs;

        private Result(Action action, int httpCode, long retryDelayMs) {
            this.action = action;
            this.httpCode = httpCode;
            this.retryDelayMs = retryDelayMs;
        }

        static Result pause(int httpCode) {
            return new Result(Action.PAUSE, httpCode, 0L);
        }

        static Result drop(int httpCode) {
            return new Result(Action.DROP, httpCode, 0L);
        }

        static Result retry(int httpCode, long delayMs) {
            return new Result(Action.RETRY, httpCode, delayMs);
        }

        static Result success(int httpCode) {
            return new Result(Action.SUCCESS, httpCode, 0L);
        }
    }

    /**
     * Failures carry empty strings and a zero maxReportBytes, so the fields mean something only
     * when result.action is SUCCESS; ConsentResult follows the same rule.
     */
    static final class ConfigResult {
        final Result result;
        final boolean enabled;
        final String policyVersion;
        final String policyUrl;
        final long maxReportBytes;

        private ConfigResult(Result result, boolean enabled, String policyVersion,
                             String policyUrl, long maxReportBytes) {
            this.result = result;
            this.enabled = enabled;
            this.policyVersion = policyVersion;
            this.policyUrl = policyUrl;
            this.maxReportBytes = maxReportBytes;
        }

        static ConfigResult failure(Result result) {
            return new ConfigResult(result, false, "", "", 0L);
        }

        static ConfigResult success(boolean enabled, String policyVersion,
                                    String policyUrl, long maxReportBytes) {
            return new ConfigResult(Result.success(200), enabled, policyVersion,
                    policyUrl, maxReportBytes);
        }
    }

    static final class ConsentResult {
        final Result result;
        final String policyVersion;
        final boolean accepted;
        final long decidedAtMs;
        final long revision;

        private ConsentResult(Result result, String policyVersion, boolean accepted,
                              long decidedAtMs, long revision) {
            this.result = result;
            this.policyVersion = policyVersion;
            this.accepted = accepted;
            this.decidedAtMs = decidedAtMs;
            this.revision = revision;
        }

        static ConsentResult failure(Result result) {
            return new ConsentResult(result, "", false, 0L, 0L);
        }

        static ConsentResult success(String policyVersion, boolean accepted,
                                     long decidedAtMs, long revision) {
            return new ConsentResult(Result.success(200), policyVersion, accepted,
                    decidedAtMs, revision);
        }
    }

    private static final MediaType JSON_MEDIA_TYPE =
            MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient client;
    /**
     * Holds the one call that execute is running, so cancel on another thread can abort it;
     * cancelled stays set until clearCancellation.
     */
    private final AtomicReference<Call> currentCall = new AtomicReference<>();
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    DiagnosticsHttpClient() {
        // Total call time is capped at 30 s, and connection retries, redirects and caching are
        // off, so a 3xx response reaches classify and is dropped.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .cache(null)
                .build();
    }

    void clearCancellation() {
        cancelled.set(false);
    }

    void cancel() {
        cancelled.set(true);
        // getAndSet(null) hands the call to exactly one canceller; the blocked call.execute then
        // throws, and the request methods turn that into RETRY with code 0.
        Call call = currentCall.getAndSet(null);
        if (call != null) {
            call.cancel();
        }
    }

    ConfigResult fetchConfig(String apiBaseUrl) {
        String baseUrl = PolicyUrls.normalizePolicyUrlWithSlash(apiBaseUrl);
        // An empty normalized base pauses with code 400 before any request is built; this endpoint
        // sends no token or scope headers.
        if (baseUrl.isEmpty()) {
            return ConfigResult.failure(Result.pause(400));
        }
        Request request = new Request.Builder()
                .url(baseUrl + "diagnostics/config")
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store")
                .get()
                .build();
        try (Response response = execute(request)) {
            Result result = classify(
                    response.code(),
                    parseRetryAfter(response.header("Retry-After")),
                    200);
            if (result.action != Result.Action.SUCCESS || response.code() != 200) {
                return ConfigResult.failure(result);
            }
            // Bodies over 8192 bytes throw, and the catch below turns that into RETRY rather than
            // DROP.
            byte[] body = readBodyLimited(response.body(), 8192);
            JSONObject config = new JSONObject(new String(body, StandardCharsets.UTF_8));
            // A body missing any of the four keys is dropped with 422 instead of being retried.
            if (!config.has("enabled")
                    || !config.has("policy_version")
                    || !config.has("policy_url")
                    || !config.has("max_report_bytes")) {
                return ConfigResult.failure(Result.drop(422));
            }
            // Unlike consent parsing, an empty policy version passes here; only lengths are
            // capped.
            String policyVersion = config.optString("policy_version", "").trim();
            String policyUrl = config.optString("policy_url", "").trim();
            long maxReportBytes = config.optLong("max_report_bytes", -1L);
            // Accepted ranges are a version of up to 64 chars, a URL of up to 2048 chars and a
            // report size of 1 to 65536 bytes; 65536 passes, while 65537 or a missing value (read
            // as -1) drops.
            if (policyVersion.length() > 64
                    || policyUrl.length() > 2048
                    || maxReportBytes <= 0L
                    || maxReportBytes > 65536L) {
                return ConfigResult.failure(Result.drop(422));
            }
            return ConfigResult.success(
                    config.optBoolean("enabled", false),
                    policyVersion,
                    policyUrl,
                    maxReportBytes
            );
        } catch (Exception ignore) {
            // Any exception, including cancellation, timeouts and malformed JSON, yields RETRY
            // with code 0 and no delay.
            return ConfigResult.failure(Result.retry(0, 0L));
        }
    }

    Result uploadCrash(String apiBaseUrl,
                       String sessionToken,
                       String assignedAccountId,
                       JSONObject payload) {
        // Crash uploads expect 204, so a 200 counts as an unexpected 2xx and classify retries it.
        return postJson(apiBaseUrl, sessionToken, assignedAccountId, "diagnostics/crashes", payload);
    }

    ConsentResult fetchConsent(String apiBaseUrl, String sessionToken, String assignedAccountId) {
        String baseUrl = PolicyUrls.normalizePolicyUrlWithSlash(apiBaseUrl);
        if (baseUrl.isEmpty() || sessionToken == null || sessionToken.isEmpty()
                || assignedAccountId == null || assignedAccountId.isEmpty()) {
            return ConsentResult.failure(Result.pause(401));
        }
        Request request = requestBuilder(baseUrl + "diagnostics/consent", sessionToken, assignedAccountId)
                .get()
                .build();
        return executeConsentRequest(request);
    }

    ConsentResult updateConsent(String apiBaseUrl,
                                String sessionToken,
                                String assignedAccountId,
                                String policyVersion,
                                boolean accepted,
                                long expectedRevision) {
        // The outer catch covers failures while building the request; failures during the exchange
        // are caught inside executeConsentRequest and come back as RETRY.
        try {
            String baseUrl = PolicyUrls.normalizePolicyUrlWithSlash(apiBaseUrl);
            if (baseUrl.isEmpty() || sessionToken == null || sessionToken.isEmpty()
                    || assignedAccountId == null || assignedAccountId.isEmpty()) {
                return ConsentResult.failure(Result.pause(401));
            }
            JSONObject payload = new JSONObject();
            payload.put("policy_version", policyVersion);
            payload.put("accepted", accepted);
            // A 409 reply to this revision-guarded update is retried after 1000 ms by
            // executeConsentRequest.
            payload.put("expected_revision", expectedRevision);
            byte[] bodyBytes = payload.toString().getBytes(StandardCharsets.UTF_8);
            Request request = requestBuilder(baseUrl + "diagnostics/consent", sessionToken, assignedAccountId)
                    .post(RequestBody.create(bodyBytes, JSON_MEDIA_TYPE))
                    .build();
            return executeConsentRequest(request);
        } catch (Exception ignore) {
            return ConsentResult.failure(Result.drop(400));
        }
    }

    static String encodeAccountScope(String assignedAccountId) {
        // The scope header carries TextSanitizer.sha256Hex of the id, not the id itself, and null
        // is hashed as an empty string.
        return TextSanitizer.sha256Hex(nullToEmpty(assignedAccountId));
    }

    /**
     * Order matters: the expected code wins first, then the drop, pause and retry sets, and
     * anything else drops. Examples: 200 with expected 204 retries as another 2xx, 429 with
     * Retry-After 120 retries after 120000 ms, 404 and 503 retry, 409 pauses, and 302 and 405
     * drop.
     */
    static Result classify(int statusCode, long retryAfterMs, int expectedSuccessCode) {
        if (statusCode == expectedSuccessCode) {
            return Result.success(statusCode);
        }
        if (statusCode == 400 || statusCode == 413 || statusCode == 415 || statusCode == 422) {
            return Result.drop(statusCode);
        }
        if (statusCode == 401 || statusCode == 403 || statusCode == 409) {
            return Result.pause(statusCode);
        }
        if ((statusCode >= 200 && statusCode <= 299) || statusCode == 429 || statusCode == 404 || statusCode >= 500) {
            return Result.retry(statusCode, retryAfterMs);
        }
        return Result.drop(statusCode);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private Result postJson(String apiBaseUrl, String sessionToken, String assignedAccountId,
                            String path, JSONObject payload) {
        String baseUrl = PolicyUrls.normalizePolicyUrlWithSlash(apiBaseUrl);
        if (baseUrl.isEmpty() || sessionToken == null || sessionToken.isEmpty()
                || assignedAccountId == null || assignedAccountId.isEmpty()
                || payload == null) {
            return Result.pause(401);
        }
        // The 65536 cap counts UTF-8 bytes, so multi-byte text reaches it with fewer characters;
        // an oversized payload drops with 413 before anything is sent.
        byte[] bodyBytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        if (bodyBytes.length > 65536) {
            return Result.drop(413);
        }
        Request request = requestBuilder(baseUrl + path, sessionToken, assignedAccountId)
                .post(RequestBody.create(bodyBytes, JSON_MEDIA_TYPE))
                .build();
        try (Response response = execute(request)) {
            return classify(
                    response.code(),
                    parseRetryAfter(response.header("Retry-After")),
                    204);
        } catch (Exception ignore) {
            return Result.retry(0, 0L);
        }
    }

    private Request.Builder requestBuilder(String url, String sessionToken, String assignedAccountId) {
        // Each authenticated request carries the raw session token and the hashed account scope,
        // and sends no-store.
        return new Request.Builder()
                .url(url)
                .header("token", sessionToken)
                .header("X-GalbeDex-Account-Scope", encodeAccountScope(assignedAccountId))
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store");
    }

    private Response execute(Request request) throws IOException {
        // The flag is checked before and after the call is published, because a cancel running
        // between these steps finds no call to abort; the second check covers that window.
        if (cancelled.get()) {
            throw new IOException("diagnostics request cancelled");
        }
        Call call = client.newCall(request);
        // Publishing a new call cancels any call still tracked, so overlapping requests on one
        // instance abort the older one.
        Call previousCall = currentCall.getAndSet(call);
        if (previousCall != null) {
            previousCall.cancel();
        }
        if (cancelled.get()) {
            currentCall.compareAndSet(call, null);
            call.cancel();
            throw new IOException("diagnostics request cancelled");
        }
        try {
            return call.execute();
        } finally {
            // compareAndSet clears the slot only if it still holds this call, so a newer call
            // stays tracked.
            currentCall.compareAndSet(call, null);
        }
    }

    private ConsentResult executeConsentRequest(Request request) {
        try (Response response = execute(request)) {
            // A revision conflict is retried shortly instead of pausing.
            if (response.code() == 409) {
                return ConsentResult.failure(Result.retry(409, 1000L));
            }
            Result result = classify(
                    response.code(),
                    parseRetryAfter(response.header("Retry-After")),
                    200);
            if (result.action != Result.Action.SUCCESS || response.code() != 200) {
                return ConsentResult.failure(result);
            }
            byte[] body = readBodyLimited(response.body(), 8192);
            JSONObject consent = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String policyVersion = consent.optString("policy_version", "").trim();
            // Requires a non-empty version of at most 64 chars, all three keys, and a revision of
            // 0 or more; optLong gives -1 for a non-numeric revision, so that also drops with 422.
            if (policyVersion.isEmpty() || policyVersion.length() > 64
                    || !consent.has("accepted")
                    || !consent.has("decided_at_ms")
                    || !consent.has("revision")
                    || consent.optLong("revision", -1L) < 0L) {
                return ConsentResult.failure(Result.drop(422));
            }
            return ConsentResult.success(
                    policyVersion,
                    consent.optBoolean("accepted", false),
                    Math.max(0L, consent.optLong("decided_at_ms", 0L)),
                    consent.optLong("revision", 0L));
        } catch (Exception ignore) {
            return ConsentResult.failure(Result.retry(0, 0L));
        }
    }

    private static byte[] readBodyLimited(ResponseBody body, int maxBytes) throws IOException {
        // contentLength is -1 when the length is unknown, which passes this check and leaves the
        // streaming count below to enforce the cap.
        if (body == null || body.contentLength() > maxBytes) {
            throw new IllegalArgumentException("invalid diagnostics response size");
        }
        try (InputStream stream = body.byteStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int total = 0;
            int read;
            while ((read = stream.read(buffer)) >= 0) {
                total += read;
                // The total is checked after each read and before the chunk is buffered, so an
                // unknown-length stream fails as soon as it passes maxBytes.
                if (total > maxBytes) {
                    throw new IllegalArgumentException("diagnostics response too large");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Only the delta-seconds form is read; an HTTP-date or other text gives 0. Results are clamped
     * to 0 through 24 hours: 120 gives 120000 ms, -5 gives 0, and 100000 gives 86400000.
     */
    private static long parseRetryAfter(String value) {
        if (value == null || value.isEmpty()) {
            return 0L;
        }
        try {
            long seconds = Long.parseLong(value.trim());
            return Math.min(TimeUnit.HOURS.toMillis(24L), Math.max(0L, TimeUnit.SECONDS.toMillis(seconds)));
        } catch (Exception ignore) {
            return 0L;
        }
    }
}
