// Stand-in for com.qiniu.android.storage.UploadManager of the Qiniu upload SDK 8.x (only 7.5.2 is
// served): put sends one file over HTTP(S) with OkHttp to the first host of the configured zone,
// as a multipart form (key, token, crc32, file) up to putThreshold, and above it as a resumable
// upload in parts of chunkSize (in parallel when asked, resumed from the recorder): init, one PUT
// per part, then complete. Each request carries "Authorization: UpToken <token>"; a reply counts
// only with the storage's X-Reqid header. The completion handler runs on the upload's own thread.
package com.qiniu.android.storage;

import android.util.Base64;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

public final class UploadManager {
    private static final MediaType JSON = MediaType.parse("application/json");

    private final Configuration config;
    private final OkHttpClient client;

    public UploadManager(Configuration config) {
        this.config = config;
        client = new OkHttpClient.Builder()
                .connectTimeout(config.connectTimeout, TimeUnit.SECONDS)
                .writeTimeout(config.writeTimeout, TimeUnit.SECONDS)
                .readTimeout(config.responseTimeout, TimeUnit.SECONDS)
                .build();
    }

    public void put(File file, String key, String token, UpCompletionHandler handler, UploadOptions options) {
        UploadOptions chosen = options != null ? options : new UploadOptions(null, null, false, null, null);
        new Thread(() -> {
            Reply reply;
            try {
                reply = new Task(file, key, token, chosen).run();
            } catch (Exception e) {
                reply = new Reply(new ResponseInfo(ResponseInfo.InvalidArgument, "", e.toString()), null);
            }
            // The handler is called on the "qiniu-upload" thread started above, so any UI work in
            // it has to be moved to the main thread by the caller; the real SDK calls the
            // completion handler on the Android main thread.
            handler.complete(key, reply.info, reply.body);
        }, "qiniu-upload").start();
    }

    private static final class Reply {
        final ResponseInfo info;
        final JSONObject body;

        Reply(ResponseInfo info, JSONObject body) {
            this.info = info;
            this.body = body;
        }
    }

    private final class Task {
        final File file;
        final String key;
        final String token;
        final UploadOptions options;
        final long size;
        final AtomicLong sent = new AtomicLong();

        Task(File file, String key, String token, UploadOptions options) {
            this.file = file;
            this.key = key;
            this.token = token;
            this.options = options;
            size = file.length();
        }

        Reply run() throws Exception {
            String bucket = bucketOf(token);
            if (bucket == null) {
                return new Reply(new ResponseInfo(ResponseInfo.InvalidToken, "", "invalid token"), null);
            }
            if (!file.isFile() || config.zone == null || config.zone.upHosts().length == 0) {
                return new Reply(new ResponseInfo(ResponseInfo.InvalidArgument, "", "no file or host"), null);
            }
            // Only the zone's first upload host is ever used, and a failed request is retried
            // against that same host; the real SDK can move on to the zone's other upload hosts
            // when one fails.
            String host = config.zone.upHosts()[0];
            String base = (config.useHttps ? "https://" : "http://") + host;
            return size <= config.putThreshold ? form(base) : inParts(base + "/buckets/" + bucket + "/objects/"
                    + Base64.encodeToString(key.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP) + "/uploads");
        }

        Reply form(String base) throws IOException {
            MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("key", key).addFormDataPart("token", token);
            for (Map.Entry<String, String> param : options.params.entrySet()) {
                form.addFormDataPart(param.getKey(), param.getValue());
            }
            if (options.checkCrc) {
                CRC32 crc = new CRC32();
                crc.update(read(0, (int) size));
                form.addFormDataPart("crc32", String.valueOf(crc.getValue()));
            }
            form.addFormDataPart("file", file.getName(), part(0, size));
            return call(new Request.Builder().url(base + "/").post(form.build()));
        }

        /** Init (or the recorded upload), the parts not yet recorded, then complete in part order. */
        Reply inParts(String uploads) throws Exception {
            String recordKey = config.recorder != null && config.keyGen != null
                    ? config.keyGen.gen(key, file.getAbsolutePath()) : null;
            JSONObject record = loadRecord(recordKey);
            if (record == null) {
                Reply init = call(new Request.Builder().url(uploads).post(RequestBody.create(new byte[0], null)));
                if (!init.info.isOK() || init.body == null) {
                    return init;
                }
                record = new JSONObject().put("uploadId", init.body.getString("uploadId"))
                        .put("expireAt", init.body.optLong("expireAt")).put("size", size).put("parts", new JSONObject());
            }
            String upload = uploads + "/" + record.getString("uploadId");
            JSONObject done = record.getJSONObject("parts");
            long chunk = Math.max(1, config.chunkSize);
            int count = (int) ((size + chunk - 1) / chunk);
            ExecutorService pool = Executors.newFixedThreadPool(
                    config.useConcurrentResumeUpload ? Math.max(1, config.concurrentTaskCount) : 1);
            List<Future<Reply>> pending = new ArrayList<>();
            JSONObject saved = record;
            for (int number = 1; number <= count; number++) {
                long offset = (number - 1) * chunk;
                long length = Math.min(chunk, size - offset);
                if (done.has(String.valueOf(number))) {
                    progress(length);
                    continue;
                }
                int partNumber = number;
                pending.add(pool.submit(() -> {
                    Reply reply = call(new Request.Builder().url(upload + "/" + partNumber)
                            .header("Content-MD5", md5(read(offset, (int) length))).put(part(offset, length)));
                    if (reply.info.isOK() && reply.body != null) {
                        synchronized (saved) {
                            done.put(String.valueOf(partNumber), reply.body.getString("etag"));
                            if (recordKey != null) config.recorder.set(recordKey, saved.toString().getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    return reply;
                }));
            }
            pool.shutdown();
            Reply reply = null;
            for (Future<Reply> part : pending) {
                Reply result = part.get();
                if (!result.info.isOK()) {
                    reply = reply == null ? result : reply;
                    pool.shutdownNow();
                }
            }
            if (reply == null) {
                JSONArray parts = new JSONArray();
                for (int number = 1; number <= count; number++) {
                    parts.put(new JSONObject().put("partNumber", number).put("etag", done.getString(String.valueOf(number))));
                }
                JSONObject body = new JSONObject().put("parts", parts).put("fname", file.getName()).put("mimeType", options.mimeType);
                reply = call(new Request.Builder().url(upload).post(RequestBody.create(body.toString(), JSON)));
            }
            // A finished upload, or one the storage refuses, is not resumed again.
            if (recordKey != null && (reply.info.isOK() || !reply.info.couldRetry() && !reply.info.isCancelled())) {
                config.recorder.del(recordKey);
            }
            return reply;
        }

        JSONObject loadRecord(String recordKey) {
            byte[] data = recordKey == null ? null : config.recorder.get(recordKey);
            if (data == null) {
                return null;
            }
            try {
                JSONObject record = new JSONObject(new String(data, StandardCharsets.UTF_8));
                boolean live = record.optLong("size") == size && record.optLong("expireAt") > System.currentTimeMillis() / 1000;
                return live ? record : null;
            } catch (JSONException e) {
                return null;
            }
        }

        /** One try, then up to retryMax more while the failure is worth retrying. */
        Reply call(Request.Builder request) {
            request.header("Authorization", "UpToken " + token);
            Reply reply = null;
            for (int attempt = 0; attempt <= config.retryMax && (reply == null || reply.info.couldRetry()); attempt++) {
                if (cancelled()) {
                    return new Reply(new ResponseInfo(ResponseInfo.Cancelled, "", "cancelled"), null);
                }
                try (Response response = client.newCall(request.build()).execute()) {
                    String text = response.body() == null ? "" : response.body().string();
                    JSONObject body = null;
                    try {
                        body = new JSONObject(text);
                    } catch (JSONException ignored) {
                        // Not the storage's JSON: the reply's status still tells the outcome.
                    }
                    String reqId = response.header("X-Reqid", response.header("X-Log"));
                    reply = new Reply(new ResponseInfo(response.code(), reqId, body == null ? text : body.optString("error", null)), body);
                } catch (IOException e) {
                    reply = new Reply(new ResponseInfo(cancelled() ? ResponseInfo.Cancelled : ResponseInfo.NetworkError, "", e.toString()), null);
                }
            }
            return reply;
        }

        boolean cancelled() {
            return options.cancellationSignal != null && options.cancellationSignal.isCancelled();
        }

        void progress(long bytes) {
            if (options.progressHandler != null && size > 0) {
                options.progressHandler.progress(key, Math.min(1.0, (double) sent.addAndGet(bytes) / size));
            }
        }

        byte[] read(long offset, int length) throws IOException {
            byte[] data = new byte[length];
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                input.seek(offset);
                input.readFully(data);
            }
            return data;
        }

        /** The file's bytes from offset, sent in 64 KiB pieces that report progress and stop on cancel. */
        RequestBody part(long offset, long length) {
            MediaType type = MediaType.parse(options.mimeType);
            return new RequestBody() {
                @Override
                public MediaType contentType() {
                    return type;
                }

                @Override
                public long contentLength() {
                    return length;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    for (long at = 0; at < length; at += 1 << 16) {
                        if (cancelled()) {
                            throw new IOException("cancelled");
                        }
                        int piece = (int) Math.min(1 << 16, length - at);
                        sink.write(read(offset + at, piece));
                        progress(piece);
                    }
                }
            };
        }
    }

    /** The bucket of an upload token "<access key>:<signature>:<url-safe base64 policy>", or null. */
    static String bucketOf(String token) {
        String[] parts = token == null ? new String[0] : token.split(":");
        if (parts.length != 3) {
            return null;
        }
        try {
            JSONObject policy = new JSONObject(new String(Base64.decode(parts[2], Base64.URL_SAFE), StandardCharsets.UTF_8));
            String scope = policy.optString("scope");
            return scope.isEmpty() || policy.optLong("deadline") == 0 ? null : scope.split(":")[0];
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
