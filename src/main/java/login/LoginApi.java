/*
 * Declares the Retrofit endpoints behind the login screen: sign-in, registration, captcha, country
 * codes, SMS checks, password reset, third-party login polling, profile updates and login
 * approval. Each method returns an RxJava Observable that Retrofit turns into an HTTP call when it
 * is subscribed. Most request bodies are fastjson objects built by LoginModel, which subscribes
 * through its base-class request helpers. loginAccount is also called by LoginRouteHelper on
 * whichever route binding is active at the time.
 */
package login;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.net.entity.CommonResponse;
import com.chat.login.entity.CountryCodeEntity;
import com.chat.login.entity.LoginCaptchaEntity;
import com.chat.login.entity.ThirdAuthCode;
import com.chat.login.entity.ThirdLoginResult;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface LoginApi {
    @POST("users/{uid}/avatar")
    Observable<CommonResponse> uploadAvatar(@Path("uid") String uid, @Body JSONObject jsonObject);

    /**
     * The X-Request-ID header lets every attempt of one login, including a retry on an alternate
     * route, carry the same identifier that LoginModel generated.
     */
    @POST("user/account/login")
    Observable<UserInfoEntity> loginAccount(@Header("X-Request-ID") String requestId,
                                            @Body JSONObject jsonObject);

    @POST("user/account/register")
    Observable<UserInfoEntity> registerAccount(@Body JSONObject jsonObject);

    @GET("user/login/captcha")
    Observable<LoginCaptchaEntity> fetchLoginCaptcha(@Query("ticket") String ticket);

    @POST("user/login/check_phone")
    Observable<UserInfoEntity> checkLoginPhone(@Body JSONObject jsonObject);

    //获取国家区号列表
    @GET("common/countries")
    Observable<List<CountryCodeEntity>> fetchCountries();

    @POST("user/sms/login_check_phone")
    Observable<CommonResponse> sendLoginSmsCheck(@Body JSONObject jsonObject);

    @POST("user/pc/quit")
    Observable<CommonResponse> quitPc();

    @GET("user/thirdlogin/authcode")
    Observable<ThirdAuthCode> fetchThirdAuthCode();

    @GET("user/thirdlogin/authstatus")
    Observable<ThirdLoginResult> fetchThirdLoginStatus(@Query("authcode") String authcode);

    @POST("user/sms/forgetpwd")
    Observable<CommonResponse> sendForgetPwdSms(@Body JSONObject jsonObject);

    @POST("user/pwdforget")
    Observable<CommonResponse> resetPassword(@Body JSONObject jsonObject);

    // 更新用户设置
    @PUT("user/current")
    Observable<CommonResponse> updateCurrentUser(@Body JSONObject jsonObject);

    @PUT("user/my/setting")
    Observable<CommonResponse> updateMySetting(@Body JSONObject jsonObject);

    /**
     *  批准登录
     */
    @POST("user/grant_login")
    Observable<CommonResponse> grantLogin(@Body JSONObject jsonObject);
}
