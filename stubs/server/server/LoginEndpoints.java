// Stand-in server's account endpoints: registered users and passwords, the devices each user has
// confirmed, SMS codes it issued, captchas after repeated wrong passwords, a rate limit, third-party
// login codes that a signed-in user approves, and the user's settings.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;


public final class LoginEndpoints {
    static final int CAPTCHA_AFTER_FAILURES = 3;
    static final int RATE_LIMIT_FAILURES = 6;
    static final long RATE_WINDOW_MS = 60_000;

    static final class User {
        String uid;
        String account;
        String name;
        String password;
        String avatar;
        final Set<String> devices = new HashSet<>();
        final Map<String, Object> settings = new ConcurrentHashMap<>();
        final List<Long> failures = new ArrayList<>();
        String pendingDevice;
        boolean pcOnline;
    }

    private final ApiServer api;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, String> inbox = new ConcurrentHashMap<>();
    private final Map<String, String> captchaTickets = new ConcurrentHashMap<>();
    private final Map<String, String> captchaAnswers = new ConcurrentHashMap<>();
    private final Map<String, String> authCodes = new ConcurrentHashMap<>();
    private volatile String lastCaptchaAnswer;

    LoginEndpoints(ApiServer api) {
        this.api = api;
        api.publicRoute("GET", "common/countries", (request, uid) -> ApiServer.json(JSON.parseArray(
                "[{\"code\":\"0086\",\"name\":\"中国\"},{\"code\":\"00852\",\"name\":\"中国香港\"},{\"code\":\"001\",\"name\":\"美国\"}]")));
        api.publicRoute("POST", "user/account/register", (request, uid) -> register(ApiServer.body(request)));
        api.publicRoute("POST", "user/account/login", (request, uid) -> login(ApiServer.body(request)));
        api.publicRoute("GET", "user/login/captcha", (request, uid) -> captcha(request.getRequestUrl().queryParameter("ticket")));
        api.publicRoute("POST", "user/sms/login_check_phone", (request, uid) -> {
            User user = byUid(ApiServer.body(request).getString("uid"));
            if (user == null) {
                return ApiServer.error(400, 400, "用户不存在");
            }
            smsCodes.put("check/" + user.uid, sms(user.account));
            return ApiServer.ok("");
        });
        api.publicRoute("POST", "user/login/check_phone", (request, uid) -> {
            JSONObject body = ApiServer.body(request);
            User user = byUid(body.getString("uid"));
            if (user == null || !takeCode("check/" + user.uid, body.getString("code"))) {
                return ApiServer.error(400, 400, "验证码错误");
            }
            if (user.pendingDevice != null) {
                user.devices.add(user.pendingDevice);
                user.pendingDevice = null;
            }
            return ApiServer.json(session(user));
        });
        api.publicRoute("POST", "user/sms/forgetpwd", (request, uid) -> {
            JSONObject body = ApiServer.body(request);
            if (!users.containsKey(body.getString("phone"))) {
                return ApiServer.error(400, 400, "该手机号未注册");
            }
            smsCodes.put("forget/" + body.getString("zone") + "/" + body.getString("phone"), sms(body.getString("phone")));
            return ApiServer.ok("");
        });
        api.publicRoute("POST", "user/pwdforget", (request, uid) -> {
            JSONObject body = ApiServer.body(request);
            User user = users.get(body.getString("phone"));
            if (user == null || !takeCode("forget/" + body.getString("zone") + "/" + body.getString("phone"), body.getString("code"))) {
                return ApiServer.error(400, 400, "验证码错误");
            }
            user.password = body.getString("pwd");
            user.failures.clear();
            return ApiServer.ok("");
        });
        api.publicRoute("GET", "user/thirdlogin/authcode", (request, uid) -> {
            String code = UUID.randomUUID().toString();
            authCodes.put(code, "");
            JSONObject body = new JSONObject();
            body.put("authcode", code);
            return ApiServer.json(body);
        });
        api.publicRoute("GET", "user/thirdlogin/authstatus", (request, uid) -> {
            String granted = authCodes.get(request.getRequestUrl().queryParameter("authcode"));
            if (granted == null) {
                return ApiServer.error(400, 400, "授权码无效");
            }
            JSONObject body = new JSONObject();
            body.put("status", granted.isEmpty() ? 0 : 1);
            if (!granted.isEmpty()) {
                authCodes.remove(request.getRequestUrl().queryParameter("authcode"));
                body.put("result", session(byUid(granted)));
            }
            return ApiServer.json(body);
        });
        api.route("POST", "user/grant_login", (request, uid) -> {
            String code = ApiServer.body(request).getString("auth_code");
            if (!"".equals(authCodes.get(code))) {
                return ApiServer.error(400, 400, "授权码无效");
            }
            authCodes.put(code, uid);
            return ApiServer.ok("");
        });
        api.route("POST", "user/pc/quit", (request, uid) -> {
            byUid(uid).pcOnline = false;
            return ApiServer.ok("");
        });
        api.route("PUT", "user/current", (request, uid) -> {
            JSONObject body = ApiServer.body(request);
            User user = byUid(uid);
            if (body.containsKey("name")) {
                user.name = body.getString("name");
            }
            user.settings.putAll(body);
            return ApiServer.ok("");
        });
        api.route("POST", "users/{uid}/avatar", (request, uid) -> {
            String fileRef = ApiServer.body(request).getString("file_ref");
            if (!uid.equals(request.getRequestUrl().pathSegments().get(2))) {
                return ApiServer.error(403, 403, "只能修改自己的头像");
            }
            if (fileRef == null || fileRef.isEmpty()) {
                return ApiServer.error(400, 400, "缺少文件");
            }
            byUid(uid).avatar = fileRef;
            return ApiServer.ok("");
        });
        api.route("PUT", "user/my/setting", (request, uid) -> {
            byUid(uid).settings.putAll(ApiServer.body(request));
            return ApiServer.ok("");
        });
    }

    /** Registers a user with that phone and name, as the register screen does: its uid. */
    public String addUser(String phone, String name) {
        JSONObject body = new JSONObject();
        body.put("account", phone);
        body.put("name", name);
        // Each user added this way gets the same fixed password, secret1, and the device ID that
        // deviceId(..) gives when the body carries no device, whereas a person registering types
        // their own password.
        body.put("password", "secret1");
        register(body);
        return users.get(phone).uid;
    }

    /** The registered user's name, or null when no user has that uid. */
    public String nameOf(String uid) {
        User user = byUid(uid);
        return user == null ? null : user.name;
    }

    public String avatarOf(String uid) {
        User user = byUid(uid);
        return user == null ? null : user.avatar;
    }

    /** The code of the last SMS to this phone (a test reads it as the phone's owner would). */
    public String smsCodeFor(String phone) {
        return inbox.get(phone);
    }

    /** The text that the newest captcha image shows (a test reads it as a person would). */
    public String lastCaptchaAnswer() {
        return lastCaptchaAnswer;
    }

    public Object setting(String uid, String key) {
        return byUid(uid).settings.get(key);
    }

    private okhttp3.mockwebserver.MockResponse register(JSONObject body) {
        String account = body.getString("account");
        if (account == null || account.isEmpty() || body.getString("password") == null || body.getString("password").length() < 6) {
            return ApiServer.error(400, 400, "手机号或密码格式不正确");
        }
        if (users.containsKey(account)) {
            return ApiServer.error(400, 400, "该手机号已注册");
        }
        User user = new User();
        user.uid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        user.account = account;
        user.name = body.getString("name");
        user.password = body.getString("password");
        user.devices.add(deviceId(body));
        users.put(account, user);
        return ApiServer.json(session(user));
    }

    private okhttp3.mockwebserver.MockResponse login(JSONObject body) {
        User user = users.get(String.valueOf(body.getString("account")));
        if (user == null) {
            return ApiServer.error(400, 400, "账号或密码错误");
        }
        synchronized (user) {
            long now = System.currentTimeMillis();
            user.failures.removeIf(time -> now - time > RATE_WINDOW_MS);
            if (user.failures.size() >= RATE_LIMIT_FAILURES) {
                long wait = (RATE_WINDOW_MS - (now - user.failures.get(0)) + 999) / 1000;
                JSONObject error = ApiServer.status(429, "登录尝试过于频繁");
                error.put("retry_after_seconds", wait);
                return ApiServer.json(error).setResponseCode(429);
            }
            if (user.failures.size() >= CAPTCHA_AFTER_FAILURES) {
                String id = body.getString("captcha_id");
                String answer = id == null ? null : captchaAnswers.remove(id);
                if (answer == null || !answer.equalsIgnoreCase(String.valueOf(body.getString("captcha_answer")))) {
                    if (id != null && !id.isEmpty()) {
                        user.failures.add(now);
                    }
                    String ticket = UUID.randomUUID().toString();
                    captchaTickets.put(ticket, user.account);
                    JSONObject error = ApiServer.status(400, "请输入图形验证码");
                    error.put("captcha_required", true);
                    error.put("captcha_ticket", ticket);
                    return ApiServer.json(error).setResponseCode(400);
                }
            }
            if (!user.password.equals(body.getString("password"))) {
                user.failures.add(now);
                return ApiServer.error(400, 400, "账号或密码错误");
            }
            user.failures.clear();
            String device = deviceId(body);
            if (!user.devices.contains(device)) {
                user.pendingDevice = device;
                JSONObject error = ApiServer.status(110, "新设备登录，请验证手机号");
                error.put("uid", user.uid);
                error.put("phone", mask(user.account));
                return ApiServer.json(error).setResponseCode(400);
            }
            return ApiServer.json(session(user));
        }
    }

    private okhttp3.mockwebserver.MockResponse captcha(String ticket) throws Exception {
        if (ticket == null || captchaTickets.remove(ticket) == null) {
            return ApiServer.error(400, 400, "验证码已失效");
        }
        String answer = Integer.toString(1000 + random.nextInt(9000));
        String id = UUID.randomUUID().toString();
        captchaAnswers.put(id, answer);
        lastCaptchaAnswer = answer;
        BufferedImage image = new BufferedImage(96, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 96, 36);
        g.setColor(Color.DARK_GRAY);
        g.drawString(answer, 30, 23);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        JSONObject body = new JSONObject();
        body.put("image", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
        body.put("captcha_id", id);
        body.put("expires_in", 300);
        return ApiServer.json(body);
    }

    private JSONObject session(User user) {
        JSONObject body = new JSONObject();
        body.put("uid", user.uid);
        body.put("name", user.name);
        body.put("phone", user.account);
        body.put("token", api.openSession(user.uid));
        body.put("im_token", api.openSession(user.uid));
        return body;
    }

    private User byUid(String uid) {
        for (User user : users.values()) {
            if (user.uid.equals(uid)) {
                return user;
            }
        }
        return null;
    }

    /** A new code, sent to the phone. */
    private String sms(String phone) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        inbox.put(phone, code);
        return code;
    }

    private boolean takeCode(String key, String code) {
        return code != null && smsCodes.remove(key, code);
    }

    private static String deviceId(JSONObject body) {
        JSONObject device = body.getJSONObject("device");
        return device == null ? "" : String.valueOf(device.getString("device_id"));
    }

    private static String mask(String phone) {
        return phone.length() < 7 ? phone : phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

}
