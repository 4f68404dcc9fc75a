// Stand-in server's direct uploads and the upload storage host (storage.galbedex.test, the Qiniu
// upload protocol): an upload gets a signed token for one object key; the storage checks the
// token, keeps the bytes it is sent (a form upload, or parts joined on completion) and answers
// their hash; complete checks the stored object against the client's key, etag and size and gives
// the file's preview_url; access-url signs a time-limited read of a completed file.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Each upload gets an id and its own refresh, complete and delete routes, registered when it is
 * created; it also gets a form token HMAC-signed with a random secret made per instance, so only
 * tokens from the same instance pass the storage checks. The storage host is served by storage,
 * which keeps bytes in objects for complete to check against.
 */
public final class UploadEndpoints {
    public static final String STORAGE_HOST = "storage.galbedex.test";
    private static final String BUCKET = "galbedex-media";
    private static final long TOKEN_SECONDS = 3600;
    private static final Pattern FIELD_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /** One upload as the server keeps it; state is session, completed or deleted. */
    public static final class Upload {
        public final String id;
        public final String uid;
        public final String key;
        public final String purpose;
        public final String resourceId;
        public final String rechargeId;
        final long size;
        public volatile String state = "session";
        public volatile int refreshes;

        Upload(String id, String uid, JSONObject request, String rechargeId) {
            this.id = id;
            this.uid = uid;
            this.key = "files/" + uid + "/" + UUID.randomUUID();
            this.purpose = request.getString("purpose");
            this.resourceId = request.getString("resource_id");
            this.rechargeId = rechargeId;
            this.size = request.getLongValue("size");
        }

        public String previewUrl() {
            return "https://" + STORAGE_HOST + "/" + key;
        }
    }

    public final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    /** The stored objects by key. */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** The references of completed vouchers by recharge id. */
    public final Map<String, List<String>> vouchers = new ConcurrentHashMap<>();
    /** For tests: that many next storage requests answer 401; the next completions answer these. */
    public final AtomicInteger rejectStorage = new AtomicInteger();
    public final Queue<MockResponse> completeFailures = new ConcurrentLinkedQueue<>();
    /** For tests: how long the storage holds its answer to a stored upload. */
    public volatile long storageDelayMs;

    private final ApiServer api;
    private final AtomicLong ids = new AtomicLong();
    private final byte[] secret = new byte[32];
    /** Parts sent so far, by storage upload id; the object key is kept under part number 0. */
    private final Map<String, TreeMap<Integer, byte[]>> inParts = new ConcurrentHashMap<>();

    UploadEndpoints(ApiServer api) {
        this.api = api;
        new SecureRandom().nextBytes(secret);
        api.route("POST", "file/uploads", (request, uid) -> create(request, uid, null));
        api.route("GET", "file/access-url", (request, uid) -> {
            String ref = request.getRequestUrl().queryParameter("ref");
            for (Upload upload : uploads.values()) {
                if ("completed".equals(upload.state) && upload.previewUrl().equals(ref)) {
                    long expires = System.currentTimeMillis() / 1000 + TOKEN_SECONDS;
                    JSONObject body = new JSONObject();
                    body.put("url", ref + "?e=" + expires + "&sign=" + sign(upload.key + ":" + expires));
                    body.put("expires_at", expires);
                    return ApiServer.json(body);
                }
            }
            return ApiServer.error(404, 404, "文件不存在");
        });
    }

    /** Lets uid upload payment vouchers for the recharge (the wallet's endpoints call this for a new recharge). */
    public void acceptVouchers(String rechargeId, String owner) {
        api.route("POST", "wallet/recharges/" + rechargeId + "/voucher-upload", (request, uid) -> owner.equals(uid)
                ? create(request, uid, rechargeId) : ApiServer.error(404, 404, "充值单不存在"));
    }

    private MockResponse create(RecordedRequest request, String uid, String rechargeId) throws Exception {
        JSONObject body = JSON.parseObject(request.getBody().readUtf8());
        if (isEmpty(body.getString("filename")) || isEmpty(body.getString("purpose")) || body.getLongValue("size") <= 0) {
            return ApiServer.error(400, 400, "文件信息不完整");
        }
        Upload upload = new Upload("up" + ids.incrementAndGet(), uid, body, rechargeId);
        uploads.put(upload.id, upload);
        String path = "file/uploads/" + upload.id;
        api.route("POST", path + "/refresh", (r, caller) -> {
            if (!upload.uid.equals(caller) || !"session".equals(upload.state)) {
                return ApiServer.error(404, 404, "上传不存在");
            }
            upload.refreshes++;
            return credential(upload);
        });
        api.route("POST", path + "/complete", (r, caller) -> complete(upload, JSON.parseObject(r.getBody().readUtf8()), caller));
        api.route("DELETE", path, (r, caller) -> {
            if (!upload.uid.equals(caller) || "completed".equals(upload.state)) {
                return ApiServer.error(404, 404, "上传不存在");
            }
            upload.state = "deleted";
            objects.remove(upload.key);
            return ApiServer.json(new JSONObject());
        });
        return credential(upload);
    }

    /** The upload with a new form token for its key. */
    private MockResponse credential(Upload upload) throws Exception {
        JSONObject policy = new JSONObject();
        policy.put("scope", BUCKET + ":" + upload.key);
        policy.put("deadline", System.currentTimeMillis() / 1000 + TOKEN_SECONDS);
        String encoded = Base64.getUrlEncoder().encodeToString(policy.toJSONString().getBytes(StandardCharsets.UTF_8));
        JSONObject form = new JSONObject();
        form.put("key", upload.key);
        form.put("token", "galbedex:" + sign(encoded) + ":" + encoded);
        JSONObject credential = new JSONObject();
        credential.put("provider", "qiniu");
        credential.put("upload_url", "https://" + STORAGE_HOST + "/");
        credential.put("form", form);
        credential.put("expires_at", policy.getLongValue("deadline"));
        JSONObject body = new JSONObject();
        body.put("upload_id", upload.id);
        body.put("file_id", "file-" + upload.id);
        body.put("preview_url", upload.previewUrl());
        body.put("credential", credential);
        return ApiServer.json(body);
    }

    private MockResponse complete(Upload upload, JSONObject request, String uid) throws Exception {
        if (!upload.uid.equals(uid) || "deleted".equals(upload.state)) {
            return ApiServer.error(404, 404, "上传不存在");
        }
        MockResponse failure = completeFailures.poll();
        if (failure != null) {
            return failure;
        }
        byte[] stored = objects.get(upload.key);
        if (stored == null || !upload.key.equals(request.getString("key")) || !hash(stored).equals(request.getString("etag"))
                || stored.length != request.getLongValue("size") || stored.length != upload.size) {
            return ApiServer.error(400, 400, "文件与上传不符");
        }
        synchronized (upload) {
            if (upload.rechargeId != null && !"completed".equals(upload.state)) {
                vouchers.computeIfAbsent(upload.rechargeId, id -> new ArrayList<>()).add(upload.previewUrl());
            }
            upload.state = "completed";
        }
        JSONObject body = new JSONObject();
        body.put("hash", hash(stored));
        body.put("size", stored.length);
        body.put("key", upload.key);
        body.put("preview_url", upload.previewUrl());
        return ApiServer.json(body);
    }

    /** The storage host: a signed read, a form upload, or the init, parts and completion of an upload in parts. */
    MockResponse storage(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        if ("GET".equals(request.getMethod())) {
            String key = path.substring(1);
            String expires = request.getRequestUrl().queryParameter("e");
            byte[] stored = objects.get(key);
            boolean signed = expires != null && sign(key + ":" + expires).equals(request.getRequestUrl().queryParameter("sign"))
                    && Long.parseLong(expires) >= System.currentTimeMillis() / 1000;
            // Qiniu's private download URLs carry the expiry in e and an access-key-prefixed
            // signature in a token parameter; this stub instead checks a bare HMAC in a parameter
            // named sign over key and expiry.
            return stored == null || !signed ? reply(404, error("no such file")) : new MockResponse().setBody(new okio.Buffer().write(stored));
        }
        if ("/".equals(path)) {
            return form(request);
        }
        // /buckets/<bucket>/objects/<url-safe base64 key>/uploads[/<upload id>[/<part number>]]
        String[] at = path.split("/");
        String key = new String(Base64.getUrlDecoder().decode(at[4]), StandardCharsets.UTF_8);
        String auth = request.getHeader("Authorization");
        MockResponse refused = refuse(auth == null ? null : auth.replaceFirst("^UpToken ", ""), at[2] + ":" + key);
        if (refused != null) {
            return refused;
        }
        if (at.length == 6) {
            String uploadId = "s" + ids.incrementAndGet();
            TreeMap<Integer, byte[]> parts = new TreeMap<>();
            parts.put(0, key.getBytes(StandardCharsets.UTF_8));
            inParts.put(uploadId, parts);
            JSONObject body = new JSONObject();
            body.put("uploadId", uploadId);
            body.put("expireAt", System.currentTimeMillis() / 1000 + 7 * 24 * 3600);
            return reply(200, body);
        }
        TreeMap<Integer, byte[]> parts = inParts.get(at[6]);
        if (parts == null || !key.equals(new String(parts.get(0), StandardCharsets.UTF_8))) {
            return reply(612, error("no such upload"));
        }
        if (at.length == 8) {
            byte[] data = request.getBody().readByteArray();
            // Qiniu treats Content-MD5 on a part upload as optional; this stub refuses a part
            // without it with 400, because a missing header never equals the computed MD5.
            if (!md5(data).equals(request.getHeader("Content-MD5"))) {
                return reply(400, error("md5 mismatch"));
            }
            parts.put(Integer.parseInt(at[7]), data);
            JSONObject body = new JSONObject();
            body.put("etag", md5(data));
            body.put("md5", md5(data));
            return reply(200, body);
        }
        okio.Buffer object = new okio.Buffer();
        JSONArray listed = JSON.parseObject(request.getBody().readUtf8()).getJSONArray("parts");
        for (int i = 0; i < listed.size(); i++) {
            byte[] data = parts.get(listed.getJSONObject(i).getIntValue("partNumber"));
            if (data == null || i > 0 && listed.getJSONObject(i).getIntValue("partNumber") <= listed.getJSONObject(i - 1).getIntValue("partNumber")
                    || !md5(data).equals(listed.getJSONObject(i).getString("etag"))) {
                return reply(400, error("parts do not match"));
            }
            object.write(data);
        }
        inParts.remove(at[6]);
        return stored(key, object.readByteArray());
    }

    private MockResponse form(RecordedRequest request) throws Exception {
        String boundary = MediaType.parse(request.getHeader("Content-Type")).parameter("boundary");
        Map<String, byte[]> fields = new TreeMap<>();
        try (MultipartReader reader = new MultipartReader(request.getBody(), boundary)) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                Matcher name = FIELD_NAME.matcher(String.valueOf(part.headers().get("Content-Disposition")));
                if (name.find()) {
                    fields.put(name.group(1), part.body().readByteArray());
                }
            }
        }
        if (!fields.containsKey("key") || !fields.containsKey("file")) {
            return reply(400, error("key and file are required"));
        }
        String key = new String(fields.get("key"), StandardCharsets.UTF_8);
        MockResponse refused = refuse(fields.containsKey("token") ? new String(fields.get("token"), StandardCharsets.UTF_8) : null, BUCKET + ":" + key);
        if (refused != null) {
            return refused;
        }
        if (fields.containsKey("crc32")) {
            CRC32 crc = new CRC32();
            crc.update(fields.get("file"));
            if (!String.valueOf(crc.getValue()).equals(new String(fields.get("crc32"), StandardCharsets.UTF_8))) {
                return reply(406, error("crc32 mismatch"));
            }
        }
        return stored(key, fields.get("file"));
    }

    /** A 401 unless the token is this server's, unexpired and for scope (or a test asks for a 401). */
    private MockResponse refuse(String token, String scope) throws Exception {
        String[] parts = token == null ? new String[0] : token.split(":");
        boolean valid = parts.length == 3 && sign(parts[2]).equals(parts[1]);
        JSONObject policy = valid ? JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8)) : null;
        valid = valid && scope.equals(policy.getString("scope")) && policy.getLongValue("deadline") >= System.currentTimeMillis() / 1000;
        if (!valid || rejectStorage.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            return reply(401, error("bad token"));
        }
        return null;
    }

    private MockResponse stored(String key, byte[] data) throws Exception {
        objects.put(key, data);
        JSONObject body = new JSONObject();
        body.put("hash", hash(data));
        body.put("key", key);
        return reply(200, body).setHeadersDelay(storageDelayMs, TimeUnit.MILLISECONDS);
    }

    /** A storage reply: JSON with the request id that clients look for. */
    private static MockResponse reply(int code, JSONObject body) {
        return ApiServer.json(body).setResponseCode(code).setHeader("X-Reqid", UUID.randomUUID().toString());
    }

    private static JSONObject error(String message) {
        JSONObject body = new JSONObject();
        body.put("error", message);
        return body;
    }

    private String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret, "HmacSHA1"));
        return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /** The object hash the storage answers: url-safe base64 of its SHA-256. */
    static String hash(byte[] data) throws Exception {
        // Qiniu answers its own etag as the hash, which is SHA-1 based with a one-byte prefix;
        // this stub instead answers the unpadded url-safe base64 of a SHA-256, so only a client
        // expecting this form matches it.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
