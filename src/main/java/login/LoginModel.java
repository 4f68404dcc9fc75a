/*
 * Turns login-screen actions into calls on LoginApi and reports each outcome through a small
 * callback interface: an integer code, a message and sometimes a payload, where 200 means success.
 * Each method builds a fastjson body, subscribes through the base class's request or
 * requestAndErrorBack helper, and unpacks the typed response in an anonymous callback. Successful
 * account, code, registration and third-party logins go through saveUserInfo, which writes the
 * user, tokens, uid and name into ConfigManager before the caller is told of success. Only
 * password login routes through LoginRouteHelper, and it is also the only call that forwards the
 * raw error body to its callback.
 */
package login;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.config.ConfigManager;
import com.chat.base.config.DeviceConfig;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.net.entity.CommonResponse;
import com.chat.base.net.ud.FileUploader;
import com.chat.base.ui.components.AvatarView;
import com.chat.login.entity.CountryCodeEntity;
import com.chat.login.entity.LoginCaptchaEntity;
import com.chat.login.entity.ThirdAuthCode;
import com.chat.login.entity.ThirdLoginResult;

import network.ErrorBodyCallback;
import app.network.ErrorCallback;
import app.network.RetrofitClient;
import app.network.SimpleResultCallback;

import app.util.DeviceInfo;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;

public class LoginModel extends WKBaseModel {
    /**
     * Returns the one shared model. The holder class is initialized, and the instance built, on
     * the first call only; the JVM runs class initialization once, even under concurrent access.
     */
    public static LoginModel getInstance() {
        return InstanceHolder.get();
    }

    /**
     * Private, so getInstance is the only way to get the model.
     */
    private LoginModel() {
    }

    private static abstract class InstanceHolder {
        private static final LoginModel instance=new LoginModel();
        static LoginModel get() {
            return instance; }
    }

    /**
     * Persists a logged-in user. The IM token falls back to the session token when the server sent
     * none: token abc with an empty im_token stores abc as both. This runs before each success
     * callback, so ConfigManager already holds the new values when callers hear of success.
     */
    private void saveUserInfo(UserInfoEntity userInfoEntity) {
        ConfigManager.getInstance().setUserInfo(userInfoEntity);
        ConfigManager.getInstance().setToken(userInfoEntity.token);
        if (!TextUtils.isEmpty(userInfoEntity.im_token)) {
            ConfigManager.getInstance().setImToken(userInfoEntity.im_token);
        } else {
            ConfigManager.getInstance().setImToken(userInfoEntity.token);
        }
        ConfigManager.getInstance().setUid(userInfoEntity.uid);
        ConfigManager.getInstance().setUserName(userInfoEntity.name);
    }

    /**
     * Logs in with a uid and a verification code by posting both to check_phone. A non-null user
     * is saved and reported as 200. A failure passes on the server code and message with a null
     * user.
     */
    void loginByUidCode(String uid, String code, UserInfoCallback callback) {
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("uid",uid);
        jsonObject.put("code",code);
        request(createService(LoginApi.class).checkLoginPhone(jsonObject), new SimpleResultCallback() {

            @Override
            public void onSuccess(Object data) {
                handleUserInfo((UserInfoEntity) data);
            }

            public void handleUserInfo(UserInfoEntity data) {
                if (data != null) {
                    saveUserInfo(data);
                    callback.onResult(200, "", data);
                }
            }


            @Override
            public void onFail(int code, String msg) {
                callback.onResult(code, msg, null);
            }
        });
    }

    /**
     * Requests an SMS code through the forgot-password endpoint. The callback's count is 0 here
     * whether the call succeeds or fails.
     */
    void sendPhoneCode(String zone, String phone, CountCallback callback) {
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("zone", zone);
        jsonObject.put("phone", phone);
        request(createService(LoginApi.class).sendForgetPwdSms(jsonObject), new SimpleResultCallback() {


            @Override
            public void onSuccess(Object data) {
                handleResponse((CommonResponse) data);
            }


            public void handleResponse(CommonResponse data) {
                callback.onResult(200, "", 0);
            }

            @Override
            public void onFail(int code, String msg) {
                callback.onResult(code, msg, 0);
            }
        });
    }

    /**
     * Fetches an auth code for third-party login and hands back only its authcode string, or an
     * empty string together with the failure code.
     */
    public void fetchThirdAuthCode(TokenCallback callback) {
        request(createService(LoginApi.class).fetchThirdAuthCode(), new SimpleResultCallback() {

            @Override
            public void onSuccess(Object data) {
                handleThirdAuthCode((ThirdAuthCode) data);
            }

            public void handleThirdAuthCode(ThirdAuthCode data) {
                callback.onResult(200, "", data.getAuthcode());
            }

            @Override
            public void onFail(int code, String msg) {
                callback.onResult(code, msg, "");
            }
        });
    }

    /**
     * Checks a third-party login by authcode. It counts as done only when the status is 1 and a
     * user result is present; the user is then saved and 200 reported. Other statuses leave the
     * callback uncalled, while request failures report their code and message.
     */
    public void checkThirdLogin(String authcode, ErrorCallback callback) {
        request(createService(LoginApi.class).fetchThirdLoginStatus(authcode), new SimpleResultCallback() {

            @Override
            public void onSuccess(Object data) {
                handleThirdLoginResult((ThirdLoginResult) data);
            }

            public void handleThirdLoginResult(ThirdLoginResult data) {
                if (data.getStatus() == 1 && data.getResult() != null) {
                    saveUserInfo(data.getResult());
                    callback.onError(200, "");
                }
            }

            @Override
            public void onFail(int code, String msg) {
                callback.onError(code, msg);
            }
        });
    }

    /**
     * Loads the list of country calling codes; on failure the list passed on is null.
     */
    void fetchCountries(CountryListCallback callback) {
        request(createService(LoginApi.class).fetchCountries(), new SimpleResultCallback() {

            @Override
            public void onSuccess(Object data) {
                handleCountries((List<CountryCodeEntity>) data);
            }

            public void handleCountries(List<CountryCodeEntity> data) {
                callback.onResult(200, "", data);
            }

            @Override
            public void onFail(int code, String msg) {
                callback.onResult(code, msg, null);
            }
        });
    }

    /**
     * Password login. Null captcha fields become empty strings, so the captcha keys are always
     * present in the body. Device id, name and model are sent in a nested device object.
     */
    void loginByAccount(String account, String password, String captchaId, String captchaAnswer,
                        LoginResultCallback callback) {
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("account", account);
        jsonObject.put("password", password);
        jsonObject.put("captcha_id", captchaId != null ? captchaId : "");
        jsonObject.put("captcha_answer", captchaAnswer != null ? captchaAnswer : "");
        jsonObject.put("flag", 0);
        JSONObject device=new JSONObject();
        device.put("device_id", DeviceConfig.getDeviceId());
        device.put("device_name", DeviceInfo.getInstance().getDeviceName());
        device.put("device_model", DeviceInfo.getInstance().getModel());
        jsonObject.put("device", device);
        // One request id is generated per login and captured by both the route helper and the
        // direct-call lambda, so every attempt for this login sends the same X-Request-ID.
        String requestId=UUID.randomUUID().toString();
        // requestAndErrorBack is used instead of request so that onFail also gets the raw error
        // body, which the presenter inspects for captcha and retry fields.
        requestAndErrorBack(
                LoginRouteHelper.loginWithFallback(
                        requestId,
                        jsonObject,
                        () -> ((LoginApi) RetrofitClient.getInstance().create(LoginApi.class)).loginAccount(requestId, jsonObject)
                ),

                new ErrorBodyCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        handleUserInfo((UserInfoEntity) data);
                    }

                    public void handleUserInfo(UserInfoEntity data) {
                        if (data != null) {
                            saveUserInfo(data);
                            callback.onResult(200, "", data, "");
                        }
                    }

                    @Override
                    public void onFail(int code, String msg, String errorJson) {
                        // A fresh entity is passed on every failure, never null, so the presenter
                        // can read uid and phone for code 110 without a null check. For other
                        // codes its fields keep their defaults.
                        UserInfoEntity userInfoEntity=new UserInfoEntity();
                        // 110 时从返回的错误数据中读取 uid 和手机号
                        if (code == 110 && !TextUtils.isEmpty(errorJson)) {
                            try {
                                // A parse error is printed and swallowed, leaving uid and phone
                                // unset; optString returns an empty string for a missing key.
                                org.json.JSONObject jsonObject = new org.json.JSONObject(errorJson);
                                userInfoEntity.phone = jsonObject.optString("phone");
                                userInfoEntity.uid = jsonObject.optString("uid");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        callback.onResult(code, msg, userInfoEntity, errorJson);
                    }
                });
    }

    /**
     * Ends the PC session. The ErrorCallback carries both outcomes, and on success it receives the
     * response's own status and msg, so callers must check the code rather than assume failure.
     */
    public void quitPc(ErrorCallback callback) {
        request(createService(LoginApi.class).quitPc(), new SimpleResultCallback() {

            @Override
            public void onSuccess(Object data) {
                handleResponse((CommonResponse) data);
            }

            public void handleResponse(CommonResponse data) {
                callback.onError(data.status, data.msg);
            }

            @Override
            public void onFail(int code, String msg) {
                callback.onError(code, msg);
            }
        });
    }

    /**
     * Registers with the phone as the account, plus name, password, invite code and the same
     * device block as password login. A non-null returned user is saved as the logged-in user
     * before 200 is reported.
     */
    void register(String phone, String name, String password, String inviteCode, UserInfoCallback callback) {
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("account", phone);
        jsonObject.put("name", name);
        jsonObject.put("password", password);
        jsonObject.put("invite_code", inviteCode);
        jsonObject.put("flag", 0);
        JSONObject device=new JSONObject();
        device.put("device_id", DeviceConfig.getDeviceId());
        device.put("device_name", DeviceInfo.getInstance().getDeviceName());
        device.put("device_model", DeviceInfo.getInstance().getModel());
        jsonObject.put("device", device);
        request(createService(LoginApi.class).registerAccount(jsonObject), new SimpleResultCallback() {

            @Override
            public void onSuccess(Object data) {
                handleUserInfo((UserInfoEntity) data);
            }

            public void handleUserInfo(UserInfoEntity data) {
                if (data != null) {
                    saveUserInfo(data);
                    callback.onResult(200, "", data);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                callback.onResult(code, msg, null);
            }
        });
    }

    /**
     * Fetches a captcha for the given ticket. The error body is ignored here, so a failure reports
     * only the code and message, with a null entity.
     */
    void fetchLoginCaptcha(String ticket, CaptchaCallback callback) {
        requestAndErrorBack(createService(LoginApi.class).fetchLoginCaptcha(ticket), new ErrorBodyCallback() {

            @Override
            public void onSuccess(Object data) {
                handleCaptchaEntity((LoginCaptchaEntity) data);
            }

            public void handleCaptchaEntity(LoginCaptchaEntity data) {
                callback.onResult(200, "", data);
            }

            @Override
            public void onFail(int code, String msg, String errorJson) {
                callback.onResult(code, msg, null);
            }
        });
    }

    /**
     * Resets the password using zone, phone and the SMS code; the new password is sent under the
     * key pwd. Success and failure both arrive through onError, and success carries the server's
     * own status.
     */
    void resetPassword(String zone, String phone, String code, String password, ErrorCallback callback) {
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("zone", zone);
        jsonObject.put("phone", phone);
        jsonObject.put("code", code);
        jsonObject.put("pwd", password);
        request(createService(LoginApi.class).resetPassword(jsonObject), new SimpleResultCallback() {

            @Override
            public void onSuccess(Object data) {
                handleResponse((CommonResponse) data);
            }

            public void handleResponse(CommonResponse data) {
                callback.onError(data.status, data.msg);
            }


            @Override
            public void onFail(int code, String msg) {
                callback.onError(code, msg);
            }
        });
    }

    /**
     * Posts the phone number under the key uid to the SMS login check; the response status and
     * message go to the callback unchanged.
     */
    public void checkLoginPhone(String phone, ErrorCallback callback) {
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("uid", phone);
        request(createService(LoginApi.class).sendLoginSmsCheck(jsonObject), new SimpleResultCallback() {


            @Override
            public void onSuccess(Object data) {
                handleResponse((CommonResponse) data);
            }


            public void handleResponse(CommonResponse data) {
                callback.onError(data.status, data.msg);
            }

            @Override
            public void onFail(int code, String msg) {
                callback.onError(code, msg);
            }
        });
    }

    /**
     * Sends a single key/value pair as the whole body of a PUT to user/current, so one call
     * updates one string field. For example, key k with value v sends {"k":"v"}.
     */
    public void updateUserSetting(String key, String value, ErrorCallback callback) {
        JSONObject jsonObject=new JSONObject();
        jsonObject.put(key, value);
        request(createService(LoginApi.class).updateCurrentUser(jsonObject), new SimpleResultCallback() {


            @Override
            public void onSuccess(Object data) {
                handleResponse((CommonResponse) data);
            }

            public void handleResponse(CommonResponse data) {
                callback.onError(data.status, data.msg);
            }

            @Override
            public void onFail(int code, String msg) {
                callback.onError(code, msg);
            }
        });
    }

    /**
     * Works like updateUserSetting, but sends an integer value in a PUT to user/my/setting; key k
     * with 1 sends {"k":1}.
     */
    public void updateIntSetting(String key, int value, ErrorCallback callback) {
        JSONObject jsonObject=new JSONObject();
        jsonObject.put(key, value);
        request(createService(LoginApi.class).updateMySetting(jsonObject), new SimpleResultCallback() {

            @Override
            public void onSuccess(Object data) {
                handleResponse((CommonResponse) data);
            }

            public void handleResponse(CommonResponse data) {
                callback.onError(data.status, data.msg);
            }

            @Override
            public void onFail(int code, String msg) {
                callback.onError(code, msg);
            }
        });
    }

    /**
     * Changes the avatar in two steps: the file is uploaded first, and only then is its returned
     * url posted as file_ref for the current uid. If either step fails, 400 is reported with no
     * message. On success it calls AvatarView.refreshAvatar with the uid and the new url, then
     * reports 200.
     */
    public void uploadAvatar(String filePath, ResultCallback callback) {
        FileUploader.getInstance().upload(filePath, filePath, new FileUploader.UploadCallback() {
            @Override
            public void onUploaded(final String url) {
                JSONObject jsonObject=new JSONObject();
                jsonObject.put("file_ref", url);
                // The uid is read from ConfigManager when the upload finishes, not when
                // uploadAvatar was called.
                request(createService(LoginApi.class).uploadAvatar(ConfigManager.getInstance().getUid(), jsonObject), new SimpleResultCallback() {

                    @Override
                    public void onSuccess(Object data) {
                        handleResponse((CommonResponse) data);
                    }

                    public void handleResponse(CommonResponse data) {
                        AvatarView.refreshAvatar(ConfigManager.getInstance().getUid(), (byte)1, url);
                        callback.onResult(200);
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        callback.onResult(400);
                    }
                });
            }

            @Override
            public void onFailed() {
                callback.onResult(400);
            }
        });
    }


    /**
     * Approves a pending login by posting its auth code. As with the other status-only calls, the
     * outcome arrives through onError.
     */
    public void grantLogin(String authCode, ErrorCallback callback) {
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("auth_code", authCode);
        request(createService(LoginApi.class).grantLogin(jsonObject), new SimpleResultCallback() {

            @Override
            public void onSuccess(Object data) {
                handleResponse((CommonResponse) data);
            }

            public void handleResponse(CommonResponse data) {
                callback.onError(data.status, data.msg);
            }

            @Override
            public void onFail(int code, String msg) {
                callback.onError(code, msg);
            }
        });
    }

    /**
     * Carries only a status code; uploadAvatar uses 200 and 400.
     */
    public interface ResultCallback {
        void onResult(int code);
    }

    /**
     * Here the token is the third-party authcode string, which is empty on failure.
     */
    public interface TokenCallback {
        void onResult(int code, String msg, String token);
    }

    public interface CountryListCallback {
        void onResult(int code, String msg, List<CountryCodeEntity> countries);
    }

    public interface CountCallback {
        void onResult(int code, String msg, int count);
    }

    public interface UserInfoCallback {
        void onResult(int code, String msg, UserInfoEntity userInfoEntity);
    }

    /**
     * Adds the raw error body to the user result so the presenter can parse captcha and retry
     * fields from it.
     */
    interface LoginResultCallback {
        void onResult(int code, String msg, UserInfoEntity userInfoEntity, String errorJson);
    }

    interface CaptchaCallback {
        void onResult(int code, String msg, LoginCaptchaEntity entity);
    }
}
