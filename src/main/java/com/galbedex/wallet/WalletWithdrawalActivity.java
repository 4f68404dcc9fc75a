/*
 * Runs the wallet withdrawal screen: it loads the available balance and the payout bank accounts
 * in parallel, then checks the amount the user types against the balance and the chosen account,
 * and enables the submit button only when every check passes. Submitting opens a confirmation
 * sheet that collects a six-digit payment password and calls the withdraw API. On success a
 * success sheet is shown, and both of its buttons finish the activity. The loaded flags, the
 * selected account and the submitting flag are shared by all callbacks, and validateForm reads
 * them to keep the error text and the submit button in step.
 */
package com.galbedex.wallet;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import theme.Palette;
import ui.Attrs;
import app.util.ToastHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WalletWithdrawalActivity extends BaseToolbarActivity {
    /**
     * Filled only by loadPayoutAccounts; it is cleared before each refill, so it always mirrors
     * the last successful response.
     */
    private final List<WalletPayoutAccount> accounts = new ArrayList<>();
    private TextView balanceView, bankNameView, hintView, errorView;
    private EditText amountInput;
    private MaterialButton submitButton;
    private WalletPayoutAccount selectedAccount;
    /**
     * Held in cents and clamped to zero or more when loaded; it is compared directly with
     * parseAmountCents output.
     */
    private long availableBalance;
    /**
     * balanceLoaded and accountsLoaded become false again after a failed load. submitting is true
     * only while a withdraw request is in flight, and it blocks both submit buttons.
     */
    private boolean balanceLoaded, accountsLoaded, submitting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup root = buildToolbar("提现");
        root.addView(getLayoutInflater().inflate(LayoutIds.activity_wallet_withdrawal,
                root, false), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        balanceView = findViewById(ViewIds.tv_withdrawal_balance);
        bankNameView = findViewById(ViewIds.tv_selected_bank_name);
        hintView = findViewById(ViewIds.tv_selected_account_hint);
        errorView = findViewById(ViewIds.tv_withdrawal_error);
        amountInput = findViewById(ViewIds.et_withdrawal_amount);
        submitButton = findViewById(ViewIds.btn_confirm_withdrawal);
        submitButton.setBackgroundTintList(ColorStateList.valueOf(Palette.primaryColor));
        findViewById(ViewIds.btn_withdraw_all).setOnClickListener(this::onMaxClicked);
        findViewById(ViewIds.card_select_account).setOnClickListener(this::onAccountPickerClicked);
        submitButton.setOnClickListener(this::onSubmitClicked);
        // Every edit to the amount re-runs validation without showing errors, so the submit button
        // tracks the input while the error text stays unchanged.
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateForm(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The two loads are independent, and either may finish first; each callback re-runs
        // validation so the final state does not depend on their order.
        loadBalance();
        loadPayoutAccounts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads accounts whenever the screen returns, for example after the management screen
        // opened from the picker, and then keeps the previous selection when its id still exists.
        if (bankNameView != null) {
            loadPayoutAccounts();
        }
    }

    private void requestWithdrawal() {
        // Validation with errors shown guards the confirm sheet, so it only opens once the amount
        // is positive and within the balance and selectedAccount is non-null.
        if (!validateForm(true)) {
            return;
        }
        showConfirmSheet(parseAmountCents(amountInput.getText().toString()));
    }

    // Converts a yuan amount to cents; invalid input yields 0.
    private long parseAmountCents(String value) {
        try {
            // Example: "12.345" becomes 1234.5 and rounds HALF_UP to 1235 cents. Empty or
            // non-numeric text, a null value, or a result too large for a long all throw and are
            // caught, giving 0, which validation rejects as no amount. Negative input gives a
            // negative value and is rejected the same way.
            return new BigDecimal(value.trim()).multiply(new BigDecimal("100"))
                    .setScale(0, RoundingMode.HALF_UP).longValueExact();
        } catch (Exception exception) {
            return 0;
        }
    }

    private void fillMaxAmount() {
        if (!balanceLoaded) {
            showToast("余额正在加载，请稍后");
            return;
        }
        if (availableBalance <= 0) {
            showToast("当前没有可提现余额");
            return;
        }
        // Setting the text fires the amount watcher, so validation runs again here; the cursor is
        // then moved to the end of the new text.
        amountInput.setText(formatAmount(availableBalance));
        amountInput.setSelection(amountInput.length());
    }

    private boolean isSelectedAccount(WalletPayoutAccount account) {
        // Compares by id rather than by reference, because resolveSelectedAccountInList may swap
        // in a fresh object from a reload; a null selected id never matches.
        return selectedAccount != null && selectedAccount.id != null
                && selectedAccount.id.equals(account.id);
    }

    private void onMaxClicked(View view) {
        fillMaxAmount();
    }

    private void onAccountPickerClicked(View view) {
        showAccountPicker();
    }

    private void onSubmitClicked(View view) {
        requestWithdrawal();
    }

    private void selectAccount(WalletPayoutAccount account,
                               BottomSheetDialog dialog, View view) {
        // Updates the card text first and then revalidates, since selecting an account can clear
        // the missing-account error.
        selectedAccount = account;
        renderSelectedAccount();
        validateForm(false);
        dialog.dismiss();
    }

    private void onManageAccountsClicked(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        startActivity(new Intent(this, PayoutAccountsActivity.class));
    }

    private void onPasswordConfirmed(EditText input, BottomSheetDialog dialog,
                                     MaterialButton confirm, long amount, View view) {
        String password = input.getText().toString();
        // Requires exactly six ASCII digits; on failure the sheet stays open and focus returns to
        // the password field.
        if (!password.matches("\\d{6}")) {
            showToast("请输入6位支付密码");
            input.requestFocus();
            return;
        }
        submitWithdrawal(dialog, confirm, input, amount, password);
    }

    private void showKeyboard(EditText input) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    private void onPasswordSheetShown(EditText input, BottomSheetDialog dialog,
                                      DialogInterface dialogInterface) {
        // The soft input mode asks the dialog window to show the keyboard. The delayed
        // showSoftInput call requests it again 180 ms later, after the sheet is displayed.
        input.requestFocus();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        input.postDelayed(() -> showKeyboard(input), 180);
    }

    private void openWithdrawalRecords(BottomSheetDialog dialog, View view) {
        Intent intent = new Intent(WalletWithdrawalActivity.this, WalletRecordsActivity.class);
        // The records screen reads the "mode" extra. This activity is finished afterwards, so
        // going back does not return to the completed form.
        intent.putExtra("mode", "withdrawal");
        startActivity(intent);
        dialog.dismiss();
        finish();
    }

    private void onSuccessDoneClicked(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    private void loadPayoutAccounts() {
        WalletApi.getInstance().listPayoutAccounts(new WalletApi.Callback() {
            @Override
            public void onSuccess(Object value) {
                // The response is cast without checks to a list of WalletPayoutAccount; a null
                // value leaves the list empty, which later routes the picker to the management
                // screen.
                accounts.clear();
                if (value != null) {
                    accounts.addAll((List<WalletPayoutAccount>) value);
                }
                accountsLoaded = true;
                // The selection must be resolved against the new list before rendering, because
                // the old object may be gone or stale.
                resolveSelectedAccountInList();
                renderSelectedAccount();
                validateForm(false);
            }

            @Override
            public void onFailure(String message) {
                accountsLoaded = false;
                // Clearing the selection and the loaded flag makes the picker card reload on tap
                // (showAccountPicker) and keeps validation failing until a load succeeds.
                selectedAccount = null;
                bankNameView.setText("银行卡加载失败");
                hintView.setText("轻触重试");
                showToast(message);
                validateForm(false);
            }
        });
    }

    private void loadBalance() {
        WalletApi.getInstance().getOverview(new WalletApi.Callback() {
            @Override
            public void onSuccess(Object value) {
                WalletOverview overview = (WalletOverview) value;
                // A response missing the overview or its account counts as not loaded, so
                // validation reports the balance as still loading and "--" is shown.
                balanceLoaded = overview != null && overview.account != null;
                if (!balanceLoaded) {
                    balanceView.setText("--");
                    validateForm(false);
                    return;
                }
                // A negative server balance is shown and used as 0, and fillMaxAmount then refuses
                // to fill.
                availableBalance = Math.max(0, overview.account.available_balance);
                balanceView.setText(formatAmount(availableBalance));
                validateForm(false);
            }

            @Override
            public void onFailure(String message) {
                balanceLoaded = false;
                balanceView.setText("--");
                showToast(message);
                validateForm(false);
            }
        });
    }

    private MaterialButton createOutlinedButton(String text) {
        // The three-argument constructor applies the outlined style attribute. The colors are then
        // set to match the primary palette color.
        MaterialButton button = new MaterialButton(this, null,
                Attrs.outlinedButtonStyle);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Palette.primaryColor);
        button.setStrokeColor(ColorStateList.valueOf(Palette.primaryColor));
        return button;
    }

    private MaterialButton createFilledButton(String text) {
        MaterialButton button = new MaterialButton(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(16);
        button.setBackgroundTintList(ColorStateList.valueOf(Palette.primaryColor));
        return button;
    }

    private void renderSelectedAccount() {
        // Before the first successful load the card keeps its existing text, either from the
        // layout or from the failure message, instead of showing the empty-list prompt.
        if (!accountsLoaded) {
            return;
        }
        if (selectedAccount == null) {
            bankNameView.setText("添加收款银行卡");
            hintView.setText("提现前需要添加本人银行卡");
            return;
        }
        // Default accounts get a suffix marker; the masked number and masked holder name come from
        // the server as they are.
        bankNameView.setText(selectedAccount.bank_name
                + (selectedAccount.is_default == 1 ? "  ·  默认" : ""));
        hintView.setText(selectedAccount.account_no_masked + "  ·  持卡人 "
                + selectedAccount.account_name_masked);
    }

    private void resolveSelectedAccountInList() {
        // Keeps the previous choice when an account with the same id is still present, replacing
        // it with the reloaded object.
        if (selectedAccount != null) {
            for (WalletPayoutAccount account : accounts) {
                if (account.id != null && account.id.equals(selectedAccount.id)) {
                    selectedAccount = account;
                    return;
                }
            }
        }
        // Otherwise falls back to the first default account, then the first account. Example: list
        // [A not default, B default] gives B; [A, C] with no default gives A; an empty list leaves
        // null.
        selectedAccount = null;
        for (WalletPayoutAccount account : accounts) {
            if (account.is_default == 1) {
                selectedAccount = account;
                break;
            }
        }
        if (selectedAccount == null && !accounts.isEmpty()) {
            selectedAccount = accounts.get(0);
        }
    }

    private LinearLayout createSheetLayout() {
        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(Color.WHITE);
        sheet.setPadding(dp(20), dp(22), dp(20), dp(24));
        return sheet;
    }

    private void showAccountPicker() {
        // Tapping the card while accounts are unloaded, or after a failure, only retries the load;
        // the picker is not opened.
        if (!accountsLoaded) {
            loadPayoutAccounts();
            return;
        }
        // With no accounts there is nothing to pick, so the user is sent to the management screen,
        // and onResume reloads the list on return.
        if (accounts.isEmpty()) {
            startActivity(new Intent(this, PayoutAccountsActivity.class));
            return;
        }
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        LinearLayout sheet = createSheetLayout();
        sheet.addView(createTitleView("选择收款银行卡", 20));
        TextView header = createLabel("提现款将打入你选择的银行卡", 13,
                getColor(ColorRes.text_secondary));
        LinearLayout.LayoutParams headerParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.topMargin = dp(6);
        headerParams.bottomMargin = dp(16);
        sheet.addView(header, headerParams);
        // Builds one row per account in list order; the check mark is drawn only on the row
        // matching the current selection by id.
        for (WalletPayoutAccount account : accounts) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(14), dp(16), dp(14));
            row.setBackgroundResource(Drawables.bg_account_row);
            LinearLayout info = new LinearLayout(this);
            info.setOrientation(LinearLayout.VERTICAL);
            info.addView(createTitleView(account.bank_name
                    + (account.is_default == 1 ? "  ·  默认" : ""), 16));
            TextView tail = createLabel(account.account_no_masked + "  ·  "
                            + account.account_name_masked, 13,
                    getColor(ColorRes.text_secondary));
            LinearLayout.LayoutParams tailParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            tailParams.topMargin = dp(5);
            info.addView(tail, tailParams);
            row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView check = createLabel(isSelectedAccount(account) ? "✓" : "",
                    22, Palette.primaryColor);
            check.setGravity(Gravity.CENTER);
            row.addView(check, new LinearLayout.LayoutParams(dp(40), dp(40)));
            // The lambda captures this row's account, so the tap selects it, re-renders the card,
            // revalidates and closes the sheet.
            row.setOnClickListener(view -> selectAccount(account, dialog, view));
            LinearLayout.LayoutParams rowParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.bottomMargin = dp(10);
            sheet.addView(row, rowParams);
        }
        MaterialButton manage = createOutlinedButton("管理银行卡");
        manage.setOnClickListener(view -> onManageAccountsClicked(dialog, view));
        LinearLayout.LayoutParams manageParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        manageParams.topMargin = dp(4);
        sheet.addView(manage, manageParams);
        dialog.setContentView(sheet);
        dialog.show();
    }

    private void showConfirmSheet(long amount) {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        LinearLayout sheet = createSheetLayout();
        sheet.addView(createTitleView("确认提现", 20));
        // The amount is already in cents and validated. selectedAccount is non-null here because
        // requestWithdrawal only calls this after validation passes.
        TextView summary = createLabel("提现金额\n¥ " + formatAmount(amount)
                        + "\n\n收款银行卡\n" + selectedAccount.bank_name + "  "
                        + selectedAccount.account_no_masked, 15,
                getColor(ColorRes.text_secondary));
        summary.setLineSpacing(0, 1.2f);
        summary.setPadding(dp(16), dp(14), dp(16), dp(14));
        summary.setBackgroundResource(Drawables.bg_summary_card);
        LinearLayout.LayoutParams summaryParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        summaryParams.topMargin = dp(14);
        sheet.addView(summary, summaryParams);
        EditText input = new EditText(this);
        input.setHint("请输入6位支付密码");
        input.setSingleLine(true);
        input.setTextSize(18);
        input.setPadding(dp(16), 0, dp(16), 0);
        input.setBackgroundResource(Drawables.bg_input);
        input.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The length filter caps input at six characters, and the number input type with password
        // variation masks the digits.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        LinearLayout.LayoutParams inputParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        inputParams.topMargin = dp(16);
        sheet.addView(input, inputParams);
        TextView hint = createLabel("支付密码仅用于本次提现确认，请勿向任何人透露。", 12,
                getColor(ColorRes.text_tertiary));
        LinearLayout.LayoutParams hintParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = dp(8);
        sheet.addView(hint, hintParams);
        MaterialButton confirm = createFilledButton("确认提交");
        // The confirm button starts disabled, and the watcher below enables it only for exactly
        // six digits while no request is in flight.
        confirm.setEnabled(false);
        LinearLayout.LayoutParams confirmParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        confirmParams.topMargin = dp(18);
        sheet.addView(confirm, confirmParams);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                confirm.setEnabled(!submitting && value != null
                        && value.toString().matches("\\d{6}"));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The amount is captured when the sheet is built, so later edits to the main amount field
        // do not change what this sheet submits.
        confirm.setOnClickListener(view -> onPasswordConfirmed(input, dialog, confirm, amount, view));
        dialog.setContentView(sheet);
        dialog.setOnShowListener(di -> onPasswordSheetShown(input, dialog, di));
        dialog.show();
    }

    private void showWithdrawalSubmittedSheet() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        LinearLayout sheet = createSheetLayout();
        sheet.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView mark = createLabel("✓", 34, Color.WHITE);
        mark.setGravity(Gravity.CENTER);
        mark.setBackgroundResource(Drawables.bg_circle);
        mark.setBackgroundTintList(ColorStateList.valueOf(Palette.primaryColor));
        sheet.addView(mark, new LinearLayout.LayoutParams(dp(58), dp(58)));
        TextView title = createTitleView("提现申请已提交", 20);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(16);
        sheet.addView(title, titleParams);
        TextView message = createLabel("财务审核后会安排打款，你可以在提现记录中查看进度。", 14,
                getColor(ColorRes.text_secondary));
        message.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams messageParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = dp(8);
        sheet.addView(message, messageParams);
        MaterialButton records = createFilledButton("查看提现记录");
        LinearLayout.LayoutParams recordsParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        recordsParams.topMargin = dp(22);
        sheet.addView(records, recordsParams);
        records.setOnClickListener(view -> openWithdrawalRecords(dialog, view));
        MaterialButton done = createOutlinedButton("完成");
        LinearLayout.LayoutParams doneParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        doneParams.topMargin = dp(10);
        sheet.addView(done, doneParams);
        done.setOnClickListener(view -> onSuccessDoneClicked(dialog, view));
        // The sheet cannot be dismissed by back or an outside tap; both buttons finish the
        // activity, so the form is never reused after a success.
        dialog.setCancelable(false);
        dialog.setContentView(sheet);
        dialog.show();
    }

    private TextView createTitleView(String value, float size) {
        TextView view = createLabel(value, size, getColor(
                ColorRes.text_primary));
        view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    private void submitWithdrawal(BottomSheetDialog dialog, MaterialButton confirm,
                                  EditText input, long amount, String password) {
        // Guards against a second tap while a request runs. The flag is set before validateForm so
        // that call disables the main submit button too.
        if (submitting) {
            return;
        }
        submitting = true;
        validateForm(false);
        confirm.setEnabled(false);
        confirm.setText("正在提交…");
        // selectedAccount is read now, at submit time; the password goes only to the API call and
        // is cleared from the field in both outcomes.
        WalletApi.getInstance().withdraw(amount, selectedAccount.id, password,
                new WalletApi.Callback() {
                    @Override
                    public void onSuccess(Object value) {
                        // On success the flag is reset before the success sheet replaces this one;
                        // the main submit button stays disabled because validation is not re-run.
                        input.setText("");
                        submitting = false;
                        dialog.dismiss();
                        showWithdrawalSubmittedSheet();
                    }

                    @Override
                    public void onFailure(String message) {
                        // Clearing the text fires the password watcher, which disables confirm;
                        // the explicit disable and label reset follow. validateForm re-enables the
                        // main submit button now that submitting is false.
                        input.setText("");
                        submitting = false;
                        validateForm(false);
                        confirm.setEnabled(false);
                        confirm.setText("确认提交");
                        showToast(message);
                    }
                });
    }

    private void showToast(String message) {
        // A null or empty server message is replaced by a generic failure text so the toast is
        // never blank.
        ToastHelper.getInstance().show(message == null || message.isEmpty()
                ? "操作失败，请稍后重试" : message);
    }

    private boolean validateForm(boolean showErrors) {
        // A null amountInput is treated as empty text, which yields 0 cents.
        String amountText = amountInput == null ? ""
                : amountInput.getText().toString();
        long amount = parseAmountCents(amountText);
        String error = "";
        // The checks run in a fixed order, and only the first failing one is reported: balance
        // loaded, positive amount, amount within the balance, account selected. Example: a balance
        // of 5000 cents and input "60" gives 6000 and fails the balance check.
        if (!balanceLoaded) {
            error = "余额尚未加载完成";
        } else if (amount <= 0) {
            error = "请输入提现金额";
        } else if (amount > availableBalance) {
            error = "提现金额不能超过可提现余额";
        } else if (selectedAccount == null) {
            error = "请选择收款银行卡";
        }
        // When errors are not requested and the form is still invalid, the error view is left as
        // it was, so a shown error stays until the form becomes valid.
        if (showErrors && !error.isEmpty()) {
            errorView.setText(error);
            errorView.setVisibility(View.VISIBLE);
        } else if (error.isEmpty()) {
            errorView.setVisibility(View.GONE);
        }
        // The submit button needs both a valid form and no request in flight.
        submitButton.setEnabled(error.isEmpty() && !submitting);
        return error.isEmpty();
    }

    private String formatAmount(long cents) {
        // Divides cents by 100 as a double and prints two decimals, for example 123456 gives
        // "1234.56". Locale.CHINA keeps the decimal separator a dot, so parseAmountCents can read
        // the text back when fillMaxAmount writes it.
        return String.format(Locale.CHINA, "%.2f", cents / 100d);
    }
}
