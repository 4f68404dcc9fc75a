/*
 * Connects the login screen to LoginModel. Most public actions call the model and pass the result
 * to the view. For most of them, code 200 triggers a success callback, while other codes hide
 * loading and show the message. The view is held through a WeakReference and read again before
 * every use, so results that arrive after the screen is gone are dropped. Password login adds a
 * decision over the error body: an unbound phone (code 110), a captcha requirement, or a plain
 * error with an optional retry delay. A separate countdown locks the login button and account
 * input for sixty seconds.
 */
package login;

import com.chat.base.base.WKBasePresenter;
import com.chat.base.entity.UserInfoEntity;
import com.chat.login.entity.CountryCodeEntity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.ResourceObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import res.LoginStrings;

public class LoginPresenter implements WKBasePresenter {

    /**
     * A weak reference, so the presenter does not keep a closed screen alive; every handler
     * null-checks get() first.
     */
    private final WeakReference<LoginView> viewRef;
    /**
     * The length of the countdown. The interval takes one more tick than this so that both the
     * full value and zero are shown.
     */
    private final int countdownSeconds=60;

    public LoginPresenter(LoginView view) {
        this.viewRef =new WeakReference<>(view);
    }

    /**
     * On 200 the view gets onSmsResult; otherwise loading is hidden and the message is shown.
     */
    public void resetPassword(String zone, String phone, String code, String password) {
        LoginModel.getInstance().resetPassword(zone, phone, code, password, (code1, msg) -> {
            handleResetResult(code1, msg);
        });
    }

    /**
     * The view receives the raw code and message whatever the outcome.
     */
    public void checkPhone(String phone) {
        LoginModel.getInstance().checkLoginPhone(phone, (code, msg) -> {
            handleErrorCode(code, msg);
        });
    }

    /**
     * interval(0, 1s) emits elapsed counts 0, 1, 2 and so on, starting at once. take(61) stops
     * after elapsed 60, and remainingSeconds maps the counts to 60 down to 0. Ticks are produced
     * on the io scheduler and delivered on the Android main thread, where the views are changed.
     */
    public void startCountdown() {
        Observable.interval(0L, 1L, TimeUnit.SECONDS)
                .take(countdownSeconds+1L)
                .map(elapsed -> remainingSeconds(elapsed))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResourceObserver<Long>() {
                    // Each tick disables the button, dims it to 20% opacity, locks the account
                    // input and shows the prefix string followed by the remaining seconds; 45
                    // shows the prefix then "45 s".
                    public void onTick(Long tick) {
                        if (LoginPresenter.this.viewRef.get()==null||LoginPresenter.this.viewRef.get().getLoginButton()==null) {
                            return;
                        }
                        LoginPresenter.this.viewRef.get().getLoginButton().setEnabled(false);
                        LoginPresenter.this.viewRef.get().getLoginButton().setAlpha(0.2F);
                        LoginPresenter.this.viewRef.get().getAccountInput().setEnabled(false);
                        LoginPresenter.this.viewRef.get().getLoginButton().setText(String.format("%s%s s",LoginPresenter.this.viewRef.get().getContext().getString(LoginStrings.countdown_prefix),tick));

                    }
                    @Override
                    public void onNext(Long tick) {
                        onTick(tick);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                    // After the zero tick, the button and input are enabled again, full opacity is
                    // restored and the finished text is set. Nothing happens if the view or the
                    // button is gone.
                    @Override
                    public void onComplete() {
                        if (LoginPresenter.this.viewRef.get()==null||LoginPresenter.this.viewRef.get().getLoginButton()==null) {
                            return;
                        }
                        LoginPresenter.this.viewRef.get().getLoginButton().setEnabled(true);
                        LoginPresenter.this.viewRef.get().getLoginButton().setAlpha(1.0f);
                        LoginPresenter.this.viewRef.get().getLoginButton().setText(LoginStrings.countdown_finished);
                        LoginPresenter.this.viewRef.get().getAccountInput().setEnabled(true);
                    }
                });
    }

    /**
     * Appends a retry hint when the error body has a positive retry_after_seconds; a value of 30
     * adds a wait of about 30 seconds to the message. A missing or zero value, or JSON that fails
     * to parse, returns the message unchanged.
     */
    private String appendRetryHint(String message, String errorJson) {
        try {
            JSONObject jsonObject = new JSONObject(errorJson);
            int retryAfterSeconds = jsonObject.optInt("retry_after_seconds");
            if (retryAfterSeconds > 0) {
                return message + "，请约 " + retryAfterSeconds + " 秒后重试";
            }
        } catch (JSONException ignored) {
        }
        return message;
    }

    /**
     * Returns the captcha_ticket string from the error body. It is empty when the key is missing
     * or the JSON cannot be parsed.
     */
    private String parseCaptchaTicket(String errorJson) {
        try {
            JSONObject jsonObject = new JSONObject(errorJson);
            return jsonObject.optString("captcha_ticket");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * True only when the body parses and captcha_required is true; null, empty or invalid bodies
     * count as no captcha.
     */
    private boolean isCaptchaRequired(String errorJson) {
        try {
            if (errorJson == null || errorJson.isEmpty()) {
                return false;
            }
            JSONObject jsonObject = new JSONObject(errorJson);
            return jsonObject.optBoolean("captcha_required");
        } catch (JSONException ignored) {
        }
        return false;
    }

    /**
     * For example, elapsed 15 gives 45 seconds left.
     */
    private Long remainingSeconds(Long elapsed) {
        return (long) countdownSeconds - elapsed;
    }

    private void handleResetResult(int code, String msg) {
        if (code==200) {
            if (this.viewRef.get()!=null) {
                this.viewRef.get().onSmsResult(code, msg);
            }
            return;
        }
        if (this.viewRef.get()!=null) {
            this.viewRef.get().hideLoading();
            this.viewRef.get().showError(msg);
        }
    }

    private void handleErrorCode(int code, String msg) {
        if (this.viewRef.get()!=null) {
            this.viewRef.get().showErrorCode(code, msg);
        }
    }

    /**
     * Hands the country list to the view on 200; otherwise hides loading and shows the message.
     */
    public void loadCountries() {
        LoginModel.getInstance().fetchCountries((code, msg, countries) -> {
            handleCountries(code, msg, countries);
        });
    }

    /**
     * Implements the base presenter interface; nothing is shown here.
     */
    @Override
    public void showLoading() {
    }

    private void handleCountries(int code,String msg,List<CountryCodeEntity> countries) {
        if (code==200) {
            if (this.viewRef.get()!=null) {
                this.viewRef.get().showCountries(countries);
            }
            return;
        }
        if (this.viewRef.get()!=null) {
            this.viewRef.get().hideLoading();
            this.viewRef.get().showError(msg);
        }
    }

    /**
     * Whatever the outcome, loading is hidden and the view gets the code and message; the count is
     * not used.
     */
    public void sendPhoneCode(String zone, String phone) {
        LoginModel.getInstance().sendPhoneCode(zone, phone, (code, msg, count) -> {
            handleSendCodeResult(code, msg, count);
        });
    }

    private void handleSendCodeResult(int code,String msg,int count) {
        if (this.viewRef.get()!=null) {
            this.viewRef.get().hideLoading();
            this.viewRef.get().showErrorCode(code, msg);
        }
    }

    /**
     * A successful code login hands the saved user to onLoginSuccess.
     */
    public void loginByUidCode(String uid, String code) {
        LoginModel.getInstance().loginByUidCode(uid, code, (code1, msg, userInfoEntity) -> {
            handleLoginResult(code1, msg, userInfoEntity);
        });
    }


    private void handleLoginResult(int code,String msg,UserInfoEntity userInfoEntity) {
        if (code==200) {
            if (this.viewRef.get()!=null) {
                this.viewRef.get().onLoginSuccess(userInfoEntity);
            }
            return;
        }
        if (this.viewRef.get()!=null) {
            this.viewRef.get().hideLoading();
            this.viewRef.get().showError(msg);
        }
    }

    /**
     * Passes the model's captcha result straight to the caller's callback, without going through
     * the view reference.
     */
    public void fetchCaptcha(String ticket, LoginCaptchaCallback callback) {
        LoginModel.getInstance().fetchLoginCaptcha(ticket, (code, msg, entity) ->
                callback.onCaptcha(code, msg, entity));
    }

    /**
     * Password login with empty captcha fields.
     */
    public void loginByPassword(String account, String password) {
        loginByAccount(account, password, "", "");
    }

    /**
     * The order of checks matters. Code 110 goes to onPhoneUnbound with the uid and phone parsed
     * by the model, before any captcha check. Next, a body with captcha_required makes the view
     * ask for a captcha, passing back the account, password and ticket. Anything else is shown as
     * an error, with a retry hint when the body has one.
     */
    public void loginByAccount(String account, String password, String captchaId, String captchaAnswer) {
        LoginModel.getInstance().loginByAccount(account, password, captchaId, captchaAnswer,
                (code, msg, userInfoEntity, errorJson) -> {
            if (code == 200) {
                if (this.viewRef.get() != null) {
                    this.viewRef.get().onLoginSuccess(userInfoEntity);
                }
                return;
            }
            if (this.viewRef.get() != null) {
                this.viewRef.get().hideLoading();
                if (code == 110) {
                    this.viewRef.get().onPhoneUnbound(code, userInfoEntity.uid, userInfoEntity.phone);
                } else if (isCaptchaRequired(errorJson)) {
                    String ticket = parseCaptchaTicket(errorJson);
                    this.viewRef.get().showCaptchaRequired(account, password, ticket);
                } else {
                    msg = appendRetryHint(msg, errorJson);
                    this.viewRef.get().showError(msg);
                }
            }
        });
    }

    /**
     * A successful registration is treated as a login: the view receives the saved user through
     * onLoginSuccess.
     */
    public void registerAccount(String phone, String name, String password, String inviteCode) {
        LoginModel.getInstance().register(phone, name, password, inviteCode, (code, msg, userInfoEntity) -> {
            handleRegisterResult(code, msg, userInfoEntity);
        });
    }

    private void handleRegisterResult(int code,String msg,UserInfoEntity userInfoEntity) {
        if (code == 200) {
            if (this.viewRef.get() != null) {
                this.viewRef.get().onLoginSuccess(userInfoEntity);
            }
            return;
        }
        if (this.viewRef.get() != null) {
            this.viewRef.get().hideLoading();
            this.viewRef.get().showError(msg);
        }
    }
}
