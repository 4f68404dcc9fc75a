// Stand-in server's identity check: each user has at most one current application; a draft takes
// the name and an 18-character ID number (kept masked), gets its document photos attached from the
// user's completed identity uploads, and is submitted for review once the required ones are there;
// review(..) is the reviewer's decision, which a test makes.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;

public final class IdentityEndpoints {
    /** Each user's current application; one server runs per JVM, and check-in reads it. */
    private static final Map<String, JSONObject> CURRENT = new ConcurrentHashMap<>();
    /** The server's setting: whether a new draft also needs a handheld photo. */
    public volatile boolean handheldRequired = false;

    private final ApiServer api;

    IdentityEndpoints(ApiServer api) {
        this.api = api;
        api.route("GET", "identity/current", (request, uid) -> {
            JSONObject body = new JSONObject();
            body.put("application", CURRENT.get(uid));
            return ApiServer.json(body);
        });
        api.route("POST", "identity/applications/draft", (request, uid) -> draft(JSON.parseObject(request.getBody().readUtf8()), uid));
    }

    /** Whether uid's identity is approved. */
    static boolean approved(String uid) {
        JSONObject application = CURRENT.get(uid);
        return application != null && "approved".equals(application.getString("status"));
    }

    /** uid's current application, or null. */
    public JSONObject current(String uid) {
        return CURRENT.get(uid);
    }

    /** The reviewer's decision on uid's pending application. */
    public void review(String uid, boolean approve, String note) {
        JSONObject application = CURRENT.get(uid);
        synchronized (application) {
            if (!"pending".equals(application.getString("status"))) {
                throw new IllegalStateException("no pending application");
            }
            application.put("status", approve ? "approved" : "rejected");
            application.put("review_note", note);
            application.put("reviewed_at", now());
        }
    }

    private MockResponse draft(JSONObject request, String uid) {
        String name = request.getString("real_name");
        String number = request.getString("id_number");
        if (name == null || name.trim().isEmpty() || number == null || number.length() != 18) {
            return ApiServer.error(400, 400, "请填写姓名和18位身份证号码");
        }
        JSONObject earlier = CURRENT.get(uid);
        if (earlier != null && ("pending".equals(earlier.getString("status")) || approved(uid))) {
            return ApiServer.error(409, 409, "已有审核中或已通过的认证");
        }
        JSONObject application = new JSONObject();
        application.put("id", UUID.randomUUID().toString());
        application.put("status", "draft");
        application.put("real_name_masked", name.charAt(0) + "*".repeat(name.length() - 1));
        application.put("id_number_masked", number.substring(0, 3) + "*".repeat(11) + number.substring(14));
        application.put("handheld_required", handheldRequired ? 1 : 0);
        application.put("documents", new JSONArray());
        CURRENT.put(uid, application);
        String path = "identity/applications/" + application.getString("id");
        for (String kind : new String[]{"front", "back", "handheld"}) {
            api.route("PUT", path + "/documents/" + kind, (r, caller) -> attach(application, caller, kind, JSON.parseObject(r.getBody().readUtf8())));
        }
        api.route("POST", path + "/submit", (r, caller) -> submit(application, caller));
        return ApiServer.json(application);
    }

    /** Attaches the caller's completed identity upload for this application as the document of kind. */
    private MockResponse attach(JSONObject application, String uid, String kind, JSONObject request) {
        if (CURRENT.get(uid) != application) {
            return ApiServer.error(404, 404, "申请不存在");
        }
        String ref = request.getString("file_ref");
        boolean uploaded = api.uploads.uploads.values().stream().anyMatch(upload -> upload.uid.equals(uid)
                && "completed".equals(upload.state) && "identity".equals(upload.purpose)
                && application.getString("id").equals(upload.resourceId) && upload.previewUrl().equals(ref));
        if (!uploaded) {
            return ApiServer.error(400, 400, "证件照片无效");
        }
        synchronized (application) {
            if (!"draft".equals(application.getString("status"))) {
                return ApiServer.error(409, 409, "申请已提交，不能修改");
            }
            JSONArray documents = application.getJSONArray("documents");
            documents.removeIf(document -> kind.equals(((JSONObject) document).getString("document_type")));
            JSONObject document = new JSONObject();
            document.put("document_type", kind);
            document.put("file_ref", ref);
            documents.add(document);
        }
        return ApiServer.ok("");
    }

    /** Sends the draft to review once front, back and (when required) handheld are attached. */
    private MockResponse submit(JSONObject application, String uid) {
        if (CURRENT.get(uid) != application) {
            return ApiServer.error(404, 404, "申请不存在");
        }
        synchronized (application) {
            if (!"draft".equals(application.getString("status"))) {
                return ApiServer.error(409, 409, "申请已提交");
            }
            Set<String> attached = application.getJSONArray("documents").stream()
                    .map(document -> ((JSONObject) document).getString("document_type")).collect(Collectors.toSet());
            if (!attached.contains("front") || !attached.contains("back")
                    || application.getIntValue("handheld_required") == 1 && !attached.contains("handheld")) {
                return ApiServer.error(400, 400, "请上传完整的证件照片");
            }
            application.put("status", "pending");
            application.put("submitted_at", now());
            return ApiServer.json(application);
        }
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
