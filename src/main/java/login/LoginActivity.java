/*
 * One screen switches among four modes (password login, registration, password reset and a
 * new-device phone check). setMode shows or hides the fields for each mode, and submit and
 * sendCode pass the current mode's inputs to LoginPresenter. The presenter answers through the
 * LoginView callbacks. onPhoneUnbound moves to the phone check and keeps the uid that must be sent
 * back. showCaptchaRequired fetches a captcha image and stores its id, so the next login also
 * sends the typed answer. On success, the handlers in the registry's "login_menus" category run in
 * sort order, and then the home screen replaces this one.
 */
package login;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.chat.base.entity.UserInfoEntity;
import com.chat.login.entity.CountryCodeEntity;
import com.galbedex.app.R;
import com.galbedex.diagnostics.PrivacyPolicyDialog;

import java.util.ArrayList;
import java.util.List;

import actions.ActionRunnable;
import app.HomeActivity;
import endpoint.EndpointManager;

/**
 * Sign in by password (with the graphic captcha and the new-device phone check when the server asks
 * for them), register, and reset a forgotten password.
 */
public class LoginActivity extends AppCompatActivity implements LoginView {
    /**
     * PHONE_CHECK is entered only from onPhoneUnbound. Each of the other three modes has its own
     * switch link in onCreate.
     */
    enum Mode { LOGIN, REGISTER, FORGOT, PHONE_CHECK }

    private LoginPresenter presenter;
    private Mode mode;
    /**
     * Set only by onPhoneUnbound. In PHONE_CHECK it is used both to request the code and to submit
     * it.
     */
    private String checkUid;
    /**
     * Non-null only after a captcha image has been fetched. While it is set, a LOGIN submit goes
     * through loginByAccount with the typed answer. Every setMode clears it, so changing mode
     * drops a pending captcha.
     */
    private String captchaId;
    /**
     * Holds the spinner's entries in the same order as its positions. showCountries fills it and
     * zone() reads it.
     */
    private final List<CountryCodeEntity> countries = new ArrayList<>();

    private Spinner zoneSpinner;
    private EditText accountInput;
    private EditText nameInput;
    private EditText passwordInput;
    private EditText inviteInput;
    private EditText codeInput;
    private EditText captchaInput;
    private ImageView captchaImage;
    private Button sendCodeButton;
    private Button submitButton;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        zoneSpinner = findViewById(R.id.login_zone);
        accountInput = findViewById(R.id.login_account);
        nameInput = findViewById(R.id.login_name);
        passwordInput = findViewById(R.id.login_password);
        inviteInput = findViewById(R.id.login_invite);
        codeInput = findViewById(R.id.login_code);
        captchaInput = findViewById(R.id.login_captcha_answer);
        captchaImage = findViewById(R.id.login_captcha_image);
        sendCodeButton = findViewById(R.id.login_send_code);
        submitButton = findViewById(R.id.login_submit);
        messageView = findViewById(R.id.login_message);
        presenter = new LoginPresenter(this);
        submitButton.setOnClickListener(v -> submit());
        sendCodeButton.setOnClickListener(v -> sendCode());
        findViewById(R.id.login_to_login).setOnClickListener(v -> setMode(Mode.LOGIN));
        findViewById(R.id.login_to_register).setOnClickListener(v -> setMode(Mode.REGISTER));
        findViewById(R.id.login_to_forgot).setOnClickListener(v -> setMode(Mode.FORGOT));
        // setMode touches every input, so it must run after all the findViewById lookups above.
        setMode(Mode.LOGIN);
        // The result arrives later through showCountries, which fills both the list and the
        // spinner.
        presenter.loadCountries();
        PrivacyPolicyDialog.showIfNeeded(this);
    }

    private void setMode(Mode mode) {
        this.mode = mode;
        // Clearing the id here and hiding the captcha views below keeps the two in step: no
        // captcha is shown unless showCaptchaRequired fetches a new one.
        captchaId = null;
        show(zoneSpinner, mode == Mode.FORGOT);
        show(accountInput, mode != Mode.PHONE_CHECK);
        show(nameInput, mode == Mode.REGISTER);
        show(passwordInput, mode != Mode.PHONE_CHECK);
        show(inviteInput, mode == Mode.REGISTER);
        show(codeInput, mode == Mode.FORGOT || mode == Mode.PHONE_CHECK);
        show(sendCodeButton, mode == Mode.FORGOT || mode == Mode.PHONE_CHECK);
        show(captchaImage, false);
        show(captchaInput, false);
        accountInput.setHint(mode == Mode.LOGIN ? "账号" : "手机号");
        passwordInput.setHint(mode == Mode.FORGOT ? "新密码" : "密码");
        submitButton.setText(mode == Mode.LOGIN ? "登录" : mode == Mode.REGISTER ? "注册"
                : mode == Mode.FORGOT ? "重置密码" : "验证并登录");
        messageView.setText("");
    }

    private static void show(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private static String text(EditText input) {
        return input.getText().toString().trim();
    }

    /**
     * Falls back to "0086" when the position is not a valid index, for example -1 before
     * showCountries has filled the spinner.
     */
    private String zone() {
        int position = zoneSpinner.getSelectedItemPosition();
        return position >= 0 && position < countries.size() ? countries.get(position).code : "0086";
    }

    private void submit() {
        switch (mode) {
            case LOGIN:
                // A non-null captchaId means the server asked for a captcha, so the captcha id and
                // its answer go along with the credentials.
                if (captchaId != null) {
                    presenter.loginByAccount(text(accountInput), text(passwordInput), captchaId, text(captchaInput));
                } else {
                    presenter.loginByPassword(text(accountInput), text(passwordInput));
                }
                break;
            case REGISTER:
                presenter.registerAccount(text(accountInput), text(nameInput), text(passwordInput), text(inviteInput));
                break;
            case FORGOT:
                presenter.resetPassword(zone(), text(accountInput), text(codeInput), text(passwordInput));
                break;
            case PHONE_CHECK:
                // checkUid comes from the server through onPhoneUnbound, not from a text field.
                presenter.loginByUidCode(checkUid, text(codeInput));
                break;
        }
    }

    private void sendCode() {
        // In PHONE_CHECK the code is requested by uid. In FORGOT it goes to the zone and number
        // typed in the account field.
        if (mode == Mode.PHONE_CHECK) {
            presenter.checkPhone(checkUid);
        } else {
            presenter.sendPhoneCode(zone(), text(accountInput));
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onPhoneUnbound(int code, String uid, String phone) {
        // setMode runs first because it empties the message view and clears captchaId; the uid and
        // the message are set after it.
        setMode(Mode.PHONE_CHECK);
        checkUid = uid;
        messageView.setText("新设备登录，请验证手机 " + phone);
    }

    @Override
    public void showCountries(List<CountryCodeEntity> result) {
        countries.clear();
        countries.addAll(result);
        List<String> labels = new ArrayList<>();
        for (CountryCodeEntity country : result) {
            // Only a leading "00" is stripped, so a code of "0044" is shown as "+44" and a code of
            // "44" stays "+44".
            labels.add(country.name + " +" + country.code.replaceFirst("^00", ""));
        }
        // The labels are built in the same order as countries, so a spinner position indexes both
        // lists.
        zoneSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels));
    }

    @Override
    public void onSmsResult(int code, String msg) {
        // The message is written after setMode, which would otherwise empty it.
        setMode(Mode.LOGIN);
        messageView.setText("密码已重置，请重新登录");
    }

    @Override
    public void onLoginSuccess(UserInfoEntity userInfoEntity) {
        // invokes returns the category's answers ordered by sort value. Only answers that are
        // ActionRunnable are run; any other answer is ignored. All of them finish before the home
        // screen starts.
        for (Object action : EndpointManager.getInstance().invokes("login_menus", this)) {
            if (action instanceof ActionRunnable) {
                ((ActionRunnable) action).run();
            }
        }
        startActivity(new Intent(this, HomeActivity.class));
        // Finishing removes the login screen, so going back from home does not return here.
        finish();
    }

    @Override
    public void showErrorCode(int code, String msg) {
        // Code 200 is taken as "code sent" and starts the countdown. Any other code shows the
        // message as an error.
        if (code == 200) {
            messageView.setText("验证码已发送");
            presenter.startCountdown();
        } else {
            showError(msg);
        }
    }

    @Override
    public void showCaptchaRequired(String account, String password, String captchaTicket) {
        // The account and password are not used here. The inputs still hold them, and submit reads
        // them again together with the captcha answer.
        presenter.fetchCaptcha(captchaTicket, (code, msg, entity) -> {
            if (entity == null) {
                showError(msg);
                return;
            }
            captchaId = entity.captchaId;
            // Everything up to the first comma is dropped before decoding. With no comma, indexOf
            // gives -1, so the substring starts at 0 and the whole string is decoded.
            byte[] png = Base64.decode(entity.image.substring(entity.image.indexOf(',') + 1), Base64.DEFAULT);
            captchaImage.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
            captchaInput.setText("");
            show(captchaImage, true);
            show(captchaInput, true);
            messageView.setText("请输入图形验证码");
        });
    }

    @Override
    public Button getLoginButton() {
        return sendCodeButton;
    }

    @Override
    public EditText getAccountInput() {
        return accountInput;
    }

    @Override
    public void showError(String msg) {
        messageView.setText(msg);
    }

    @Override
    public void hideLoading() {
    }
}
