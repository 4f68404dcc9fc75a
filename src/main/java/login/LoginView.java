/*
 * Defines what the login screen must give LoginPresenter: result callbacks, error display, and the
 * button, input and context that the countdown updates.
 */
package login;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;

import com.chat.base.base.WKBaseView;
import com.chat.base.entity.UserInfoEntity;
import com.chat.login.entity.CountryCodeEntity;

import java.util.List;

public interface LoginView extends WKBaseView {

    Context getContext();

    /**
     *  登录返回 110 时回调，带回 uid 和手机号
     */
    void onPhoneUnbound(int code, String uid, String phone);

    void showCountries(List<CountryCodeEntity> result);

    void onSmsResult(int code, String msg);

    void onLoginSuccess(UserInfoEntity userInfoEntity);

    void showErrorCode(int code, String msg);

    /**
     * Default for screens without captcha support: it shows a fixed prompt to complete the image
     * captcha and ignores the account, password and ticket.
     */
    default void showCaptchaRequired(String account, String password, String captchaTicket) {
        showError("请完成图形验证码后重试");
    }

    Button getLoginButton();

    EditText getAccountInput();
}
