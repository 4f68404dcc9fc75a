/*
 * Builds the password form in code. The "configured" extra decides whether the current-password
 * field exists. submit checks the fields on the device first, then sends them through
 * WalletApi.setPaymentPassword. Success closes the screen. Failure shows the server's message and
 * enables the button again.
 */
package com.galbedex.wallet;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import app.util.ToastHelper;

/**
 * Sets the 6-digit payment password, or changes it (extra "configured") with the current one.
 */
public class PaymentPasswordActivity extends BaseToolbarActivity {
    private EditText currentInput;
    private EditText passwordInput;
    private EditText repeatInput;
    private TextView errorView;
    private MaterialButton submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and out of the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        boolean configured = getIntent().getBooleanExtra("configured", false);
        ViewGroup root = buildToolbar(configured ? "修改支付密码" : "设置支付密码");
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(16), dp(8), dp(16), dp(16));
        // currentInput stays null when no password exists yet. submit reads that null to send no
        // current password and to choose the toast text.
        if (configured) {
            currentInput = addPasswordInput(form, "当前支付密码");
        }
        passwordInput = addPasswordInput(form, "新的6位支付密码");
        repeatInput = addPasswordInput(form, "再次输入新密码");
        errorView = createLabel("", 13, getColor(ColorRes.wallet_error));
        form.addView(errorView);
        submitButton = new MaterialButton(this);
        submitButton.setText("确定");
        submitButton.setOnClickListener(v -> submit());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(52));
        params.topMargin = dp(16);
        form.addView(submitButton, params);
        root.addView(form);
        setContentView(root);
    }

    private EditText addPasswordInput(LinearLayout form, String hint) {
        EditText input = new EditText(this);
        input.setHint(hint);
        // Shows a numeric keypad and hides the digits as they are typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The filter stops the field at six characters, but fewer can still be typed, so submit
        // still checks the length.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        form.addView(input, new LinearLayout.LayoutParams(-1, dp(56)));
        return input;
    }

    private void submit() {
        String current = currentInput == null ? null : currentInput.getText().toString();
        String password = passwordInput.getText().toString();
        // The checks run as current, then new, then repeat, and only the first failure shows.
        if (current != null && !current.matches("\\d{6}")) {
            errorView.setText("请输入6位当前支付密码");
            return;
        }
        if (!password.matches("\\d{6}")) {
            errorView.setText("支付密码须为6位数字");
            return;
        }
        if (!password.equals(repeatInput.getText().toString())) {
            errorView.setText("两次输入的密码不一致");
            return;
        }
        errorView.setText("");
        // The button stays disabled while the request is pending, so a second tap sends nothing.
        // Only onFailure enables it again, because success closes the screen.
        submitButton.setEnabled(false);
        WalletApi.getInstance().setPaymentPassword(current, password, new WalletApi.Callback() {
            @Override
            public void onSuccess(Object data) {
                ToastHelper.getInstance().show(current == null ? "支付密码已设置" : "支付密码已修改");
                finish();
            }

            @Override
            public void onFailure(String message) {
                submitButton.setEnabled(true);
                // A null or empty server message falls back to a general retry text.
                errorView.setText(message == null || message.isEmpty() ? "设置失败，请稍后重试" : message);
            }
        });
    }
}
