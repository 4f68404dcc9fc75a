/*
 * Wallet home screen that shows available, frozen and total balances with a short list of recent
 * balance changes, and routes to the recharge, withdrawal, payout account, payment password and
 * record pages. onCreate styles the window, inflates the layout and binds views and click
 * handlers, then applies insets and the theme color. onResume refreshes the overview and the
 * password status through asynchronous WalletApi callbacks that write into the bound views. The
 * passwordConfigured flag is shared state: both status callbacks set it, and the password setup
 * launcher forwards it as an extra. Withdrawal always re-queries password status before it opens
 * the withdrawal screen.
 */
package com.galbedex.wallet;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;

import theme.Palette;
import app.util.ToastHelper;

import java.util.Locale;

/** 企业钱包首页：余额总览、充值/提现、支付密码、账变流水。 */
public class WalletActivity extends AppCompatActivity {
    private TextView availableBalanceView;
    private TextView frozenBalanceView;
    private TextView totalBalanceView;
    private TextView ledgerView;
    private TextView emptyView;
    private MaterialButton rechargeButton;
    private MaterialButton withdrawButton;
    private TextView paymentPasswordView;
    /**
     * Last known "configured" answer from the password status endpoint; it is false until a
     * response arrives and is left unchanged when a request fails.
     */
    private boolean passwordConfigured;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window colors and system bar flags are set before the layout is inflated.
        setupWindow();
        setContentView(LayoutIds.activityWallet);
        // bindViews must run before applyThemeColor, because that method uses the recharge and
        // withdraw button fields assigned here and would otherwise hit null.
        bindViews();
        applyWindowInsets();
        applyThemeColor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check skips loading if the views were never bound; each of the two callbacks
        // updates only its own views.
        if (availableBalanceView != null) {
            // 每次回到页面时刷新余额总览和支付密码状态。
            loadOverview();
            loadPaymentPasswordStatus();
        }
    }

    private void applyThemeColor() {
        // Runs after bindViews so the button fields are set; the asset card and accent label are
        // looked up by id here rather than kept as fields.
        int primaryColor = Palette.primaryColor;
        // 充值按钮、资产卡和提现按钮跟随 Palette 主色。
        rechargeButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
        findViewById(ViewIds.assetCard).setBackgroundTintList(ColorStateList.valueOf(primaryColor));
        ((TextView) findViewById(ViewIds.accentLabel)).setTextColor(primaryColor);
        withdrawButton.setTextColor(primaryColor);
        withdrawButton.setStrokeColor(ColorStateList.valueOf(primaryColor));
    }

    private void applyWindowInsets() {
        // 系统栏安全区作为内容层的上下内边距。
        View content = findViewById(ViewIds.walletContent);
        // The layout padding is captured once so each inset dispatch adds the safe area to the
        // original values instead of stacking on the previous result; a top padding of 16 px with
        // a 24 px bar becomes 40 px on every pass, not 64 after a second one.
        int left = content.getPaddingLeft();
        int top = content.getPaddingTop();
        int right = content.getPaddingRight();
        int bottom = content.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            androidx.core.graphics.Insets safeArea = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Only top and bottom grow; left and right keep their layout padding even when a
            // cutout sits on a side.
            view.setPadding(left, top + safeArea.top, right, bottom + safeArea.bottom);
            // The insets are returned unconsumed after this view has padded itself.
            return insets;
        });
        // Requests an inset pass now so the padding is applied on first layout rather than waiting
        // for a later change.
        ViewCompat.requestApplyInsets(content);
    }

    private void bindViews() {
        View walletRoot = findViewById(ViewIds.walletContent);
        findViewById(ViewIds.closeButton).setOnClickListener(this::onCloseClicked);
        // The content background comes from a color resource, separate from the white system bars
        // set in setupWindow.
        walletRoot.setBackgroundColor(getColor(ColorRes.walletBackground));
        availableBalanceView = findViewById(ViewIds.availableBalance);
        frozenBalanceView = findViewById(ViewIds.frozenBalance);
        totalBalanceView = findViewById(ViewIds.totalBalance);
        ledgerView = findViewById(ViewIds.recentLedger);
        emptyView = findViewById(ViewIds.ledgerEmpty);
        rechargeButton = findViewById(ViewIds.rechargeButton);
        withdrawButton = findViewById(ViewIds.withdrawButton);
        paymentPasswordView = findViewById(ViewIds.paymentPasswordStatus);
        rechargeButton.setOnClickListener(this::onRechargeClicked);
        withdrawButton.setOnClickListener(this::onWithdrawClicked);
        // The five entry rows are found by id and wired here without being kept as fields.
        findViewById(ViewIds.payoutAccountsEntry).setOnClickListener(this::onPayoutAccountsClicked);
        findViewById(ViewIds.paymentPasswordEntry).setOnClickListener(this::onPaymentPasswordClicked);
        findViewById(ViewIds.ledgerRecordsEntry).setOnClickListener(this::onLedgerClicked);
        findViewById(ViewIds.rechargeRecordsEntry).setOnClickListener(this::onRechargeRecordsClicked);
        findViewById(ViewIds.withdrawalRecordsEntry).setOnClickListener(this::onWithdrawalRecordsClicked);
    }

    private void setupWindow() {
        Window window = getWindow();
        // 白色状态栏和导航栏，配合浅色系统栏图标。
        window.setStatusBarColor(Color.WHITE);
        window.setNavigationBarColor(Color.WHITE);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    private void onCloseClicked(View view) {
        // Closes only this screen and returns to whatever launched it.
        finish();
    }

    private void onRechargeClicked(View view) {
        // Recharge opens directly, with no password check, unlike withdrawal.
        startActivity(new Intent(this, WalletRechargeActivity.class));
    }

    private void onWithdrawClicked(View view) {
        // 提现前先确认支付密码已设置；未设置时直接进入密码设置。
        tryWithdraw();
    }

    private void onPayoutAccountsClicked(View view) {
        startActivity(new Intent(this, PayoutAccountsActivity.class));
    }

    private void onPaymentPasswordClicked(View view) {
        // Passes the cached configured flag, which is still false if no status response has
        // arrived yet.
        openPaymentPasswordSetup();
    }

    private void onLedgerClicked(View view) {
        // One records screen serves three modes, chosen by the "mode" extra set in openRecords.
        openRecords("ledger");
    }

    private void onRechargeRecordsClicked(View view) {
        openRecords("recharge");
    }

    private void onWithdrawalRecordsClicked(View view) {
        openRecords("withdrawal");
    }

    /**
     * Returns the signed cents shown for one entry. The four listed withdrawal types use
     * available_delta alone, so a freeze with available -1000 and frozen +1000 shows -¥ 10.00.
     * Other types, including withdraw_paid, prefer total_delta and fall back to available plus
     * frozen when it is zero; total 0, available 300, frozen 0 gives 300. A null entry yields 0.
     */
    private long computeLedgerDelta(WalletLedger ledger) {
        if (ledger == null) {
            return 0;
        }
        // 提现相关流水只展示可用余额的变动。
        if ("withdraw_reserve".equals(ledger.type)
                || "withdraw_freeze".equals(ledger.type)
                || "withdraw_release".equals(ledger.type)
                || "withdraw_rejected_frozen_release".equals(ledger.type)) {
            return ledger.available_delta;
        }
        return ledger.total_delta != 0 ? ledger.total_delta : ledger.available_delta + ledger.frozen_delta;
    }

    /**
     * Maps backend type codes to display labels; several codes share one label, such as the five
     * transfer refund variants, and null or any unlisted code falls back to the generic
     * balance-change label.
     */
    private String describeLedgerType(String type) {
        if (type == null) {
            return "余额变动";
        }
        switch (type) {
            case "recharge_credit":
                return "充值到账";
            case "withdraw_reserve":
            case "withdraw_freeze":
                return "提现申请";
            case "withdraw_release":
                return "提现退回";
            case "withdraw_paid":
                return "提现完成";
            case "withdraw_reject_frozen":
                return "驳回并冻结";
            case "withdraw_rejected_frozen_release":
                return "解冻退回";
            case "transfer_reserve":
                return "转账冻结";
            case "transfer_accept_credit":
                return "转账到账";
            case "transfer_accept_debit":
                return "转账支付";
            case "red_packet_reserve":
                return "红包冻结";
            case "red_packet_self_claim":
            case "red_packet_claim_credit":
                return "红包领取";
            case "red_packet_claim_debit":
                return "红包领取支出";
            case "transfer_expire":
            case "transfer_return":
            case "transfer_delivery_refund":
            case "transfer_reconcile_delivery_refund":
            case "transfer_reconcile_refund":
                return "转账退还";
            case "red_packet_expire":
            case "red_packet_delivery_refund":
            case "red_packet_reconcile_delivery_refund":
            case "red_packet_reconcile_refund":
                return "红包退款";
            default:
                return "余额变动";
        }
    }

    private void loadOverview() {
        // 金额以后端返回的分为单位。
        WalletApi.getInstance().getOverview(new WalletApi.Callback() {
            @Override
            public void onSuccess(Object data) {
                // The callback receives an untyped Object, so the cast relies on getOverview
                // delivering a WalletOverview; a null overview or missing account puts the page
                // into the error state instead of showing zeros.
                WalletOverview overview = (WalletOverview) data;
                if (overview == null || overview.account == null) {
                    showBalanceLoadError();
                    return;
                }
                long availableBalance = overview.account.available_balance;
                long frozenBalance = overview.account.frozen_balance;
                // Available balance is shown without a currency sign, while frozen and total get a
                // "¥ " prefix; formatAmount turns 12345 cents into 123.45.
                availableBalanceView.setText(formatAmount(availableBalance));
                frozenBalanceView.setText("¥ " + formatAmount(frozenBalance));
                // 总余额 = 可用 + 冻结。
                totalBalanceView.setText("¥ " + formatAmount(availableBalance + frozenBalance));
                // A null or empty list is still a successful load: the ledger text is hidden and
                // the no-bills message replaces the failure text that showBalanceLoadError would
                // set.
                if (overview.recent_ledger == null || overview.recent_ledger.isEmpty()) {
                    ledgerView.setVisibility(View.GONE);
                    emptyView.setText("暂无账单");
                    emptyView.setVisibility(View.VISIBLE);
                    return;
                }
                StringBuilder builder = new StringBuilder();
                // Each entry becomes two lines, the label with an optional time and then the
                // signed amount, and entries are separated by a blank line; a null entry still
                // renders the generic label and "¥ 0.00".
                for (int index = 0; index < overview.recent_ledger.size(); index++) {
                    WalletLedger ledger = overview.recent_ledger.get(index);
                    long delta = computeLedgerDelta(ledger);
                    if (index > 0) {
                        builder.append("\n\n");
                    }
                    builder.append(describeLedgerType(ledger == null ? null : ledger.type));
                    if (ledger != null && ledger.created_at != null && !ledger.created_at.isEmpty()) {
                        builder.append("  ·  ").append(formatCreatedAt(ledger.created_at));
                    }
                    builder.append("\n");
                    // The sign comes from delta and the digits from its absolute value, so -2500
                    // prints "-¥ 25.00" and 0 prints "¥ 0.00".
                    builder.append(delta > 0 ? "+¥ " : delta < 0 ? "-¥ " : "¥ ")
                            .append(formatAmount(Math.abs(delta)));
                }
                ledgerView.setText(builder);
                ledgerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String message) {
                // A failed request clears the balances the same way a malformed response does,
                // then shows the server message, or the default text if it is empty.
                showBalanceLoadError();
                showToast(message);
            }
        });
    }

    private void loadPaymentPasswordStatus() {
        WalletApi.getInstance().getPaymentPasswordStatus(new WalletApi.Callback() {
            @Override
            public void onSuccess(Object data) {
                WalletPaymentPasswordStatus status = (WalletPaymentPasswordStatus) data;
                // A null status counts as not configured.
                passwordConfigured = status != null && status.configured;
                // Locked takes priority in the label, so a configured but locked password shows
                // the locked text rather than the modify text.
                if (status != null && status.locked) {
                    paymentPasswordView.setText("已锁定  ›");
                } else {
                    paymentPasswordView.setText(passwordConfigured ? "修改  ›" : "未设置  ›");
                }
            }

            @Override
            public void onFailure(String message) {
                // Only the label changes here; passwordConfigured keeps its previous value.
                paymentPasswordView.setText("暂不可用  ›");
            }
        });
    }

    private void openPaymentPasswordSetup() {
        Intent intent = new Intent(this, PaymentPasswordActivity.class);
        // The setup screen learns whether a password already exists from the cached flag, not from
        // a new request.
        intent.putExtra("configured", passwordConfigured);
        startActivity(intent);
    }

    private void openRecords(String mode) {
        Intent intent = new Intent(this, WalletRecordsActivity.class);
        intent.putExtra("mode", mode);
        startActivity(intent);
    }

    /**
     * The only caller passes non-null, non-empty values, so no null check is made here.
     */
    private String formatCreatedAt(String value) {
        // 截取 "MM-dd HH:mm" 部分作为紧凑展示。
        if (value.length() >= 16) {
            // Characters 5 through 15 are kept and the T separator becomes a space, so an
            // ISO-style "yyyy-MM-ddTHH:mm:ss" value ends up as "MM-dd HH:mm"; values shorter than
            // 16 characters are returned unchanged.
            return value.substring(5, 16).replace('T', ' ');
        }
        return value;
    }

    private void showBalanceLoadError() {
        // 余额不可读时不显示旧值。
        availableBalanceView.setText("--");
        frozenBalanceView.setText("--");
        totalBalanceView.setText("--");
        ledgerView.setVisibility(View.GONE);
        emptyView.setText("余额加载失败，请稍后重试");
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches a fresh password status instead of relying on passwordConfigured, and refreshes that
     * flag as a side effect.
     */
    private void tryWithdraw() {
        WalletApi.getInstance().getPaymentPasswordStatus(new WalletApi.Callback() {
            @Override
            public void onSuccess(Object data) {
                WalletPaymentPasswordStatus status = (WalletPaymentPasswordStatus) data;
                passwordConfigured = status != null && status.configured;
                // An unset password takes precedence: the user is prompted and sent to setup even
                // if the status is also locked.
                if (!passwordConfigured) {
                    showToast("请先设置支付密码");
                    openPaymentPasswordSetup();
                    return;
                }
                // status is non-null here, since passwordConfigured can only be true for a
                // non-null status; a locked password blocks withdrawal with a toast and opens
                // nothing.
                if (status.locked) {
                    showToast("支付密码已锁定，请稍后再试");
                    return;
                }
                startActivity(new Intent(WalletActivity.this, WalletWithdrawalActivity.class));
            }

            @Override
            public void onFailure(String message) {
                // On failure nothing opens; only the message is shown.
                showToast(message);
            }
        });
    }

    private void showToast(String message) {
        // A null or empty message falls back to the generic failure text, so a toast is never
        // blank.
        ToastHelper.getInstance().show(message == null || message.isEmpty() ? "操作失败" : message);
    }

    private String formatAmount(long cents) {
        // Divides by 100 as a double and prints two decimals; Locale.CHINA keeps "." as the
        // decimal point, so 5 cents gives "0.05" and -150 gives "-1.50".
        return String.format(Locale.CHINA, "%.2f", cents / 100D);
    }

}
