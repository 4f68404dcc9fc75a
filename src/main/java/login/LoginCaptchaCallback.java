/*
 * Callback through which LoginPresenter.fetchCaptcha hands back captcha results.
 */
package login;

import com.chat.login.entity.LoginCaptchaEntity;

public interface LoginCaptchaCallback {
    void onCaptcha(int code, String msg, LoginCaptchaEntity entity);
}
