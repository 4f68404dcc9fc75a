/*
 * Shows one of three wallet record lists (ledger entries, recharges or withdrawals) as a scrolling
 * column of cards, chosen by the intent's mode extra. onCreate builds the toolbar and list, shows
 * a loading placeholder, then starts a single repository request. On success the callback rebuilds
 * the list through a show method; on failure it writes the error into the placeholder. Each show
 * method calls updateEmptyState first, because it clears everything, placeholder included, before
 * any card is added. The static helpers turn ledger types, amounts in cents and timestamps into
 * the strings each card displays.
 */
package com.galbedex.wallet;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class WalletRecordsActivity extends BaseToolbarActivity {

    /**
     * Vertical holder for the placeholder and every record card; updateEmptyState clears it and
     * the show methods refill it.
     */
    private LinearLayout listContainer;
    /**
     * One placeholder view reused for the loading text, the error text and the no-records text.
     */
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mode = getIntent().getStringExtra("mode");
        // A missing mode falls back to the ledger; any other unrecognized value also lands in the
        // ledger branch of both pageTitle and loadRecords.
        if (mode == null) {
            mode = "ledger";
        }

        ViewGroup content = buildToolbar(pageTitle(mode));
        ScrollView scrollView = new ScrollView(this);
        // Stretches the list to at least the viewport height, so the fixed-height placeholder sits
        // in a full-height column.
        scrollView.setFillViewport(true);

        listContainer = new LinearLayout(this);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        listContainer.setPadding(dp(16), dp(16), dp(16), dp(24));

        // The placeholder is attached before any data arrives; showMessage only changes its text,
        // so on failure it stays where it is.
        emptyView = createLabel("正在加载…", 14, getColor(ColorRes.subtleText));
        emptyView.setGravity(Gravity.CENTER);
        listContainer.addView(emptyView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(120)));
        scrollView.addView(listContainer);
        // Zero height with weight 1 lets a LinearLayout parent give the scroll view all the height
        // left under the toolbar.
        content.addView(scrollView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);
        loadRecords(mode);
    }

    /**
     * Sends exactly one request per mode, since each branch returns after its call. A null page
     * passes null items, which the show methods treat as no records.
     */
    private void loadRecords(String mode) {
        if ("recharge".equals(mode)) {
            WalletRepository.getInstance().listRecharges(new WalletRepository.WalletResultCallback() {
                @Override
                public void onSuccess(Object value) {
                    WalletPage page = (WalletPage) value;
                    showRechargeRecords(page == null ? null : page.items);
                }

                @Override
                public void onFailure(String message) {
                    showMessage(message);
                }
            });
            return;
        }
        if ("withdrawal".equals(mode)) {
            WalletRepository.getInstance().listWithdrawals(new WalletRepository.WalletResultCallback() {
                @Override
                public void onSuccess(Object value) {
                    WalletPage page = (WalletPage) value;
                    showWithdrawalRecords(page == null ? null : page.items);
                }

                @Override
                public void onFailure(String message) {
                    showMessage(message);
                }
            });
            return;
        }
        WalletRepository.getInstance().listLedger(new WalletRepository.WalletResultCallback() {
            @Override
            public void onSuccess(Object value) {
                WalletPage page = (WalletPage) value;
                showLedgerRecords(page == null ? null : page.items);
            }

            @Override
            public void onFailure(String message) {
                showMessage(message);
            }
        });
    }

    private String pageTitle(String mode) {
        if ("recharge".equals(mode)) {
            return "充值记录";
        }
        if ("withdrawal".equals(mode)) {
            return "提现记录";
        }
        return "账单";
    }

    private void showLedgerRecords(List<WalletLedger> items) {
        // Runs before any card is added, so new cards never stack under the loading placeholder or
        // an earlier result.
        updateEmptyState(items != null && !items.isEmpty());
        if (items == null) {
            return;
        }
        for (WalletLedger item : items) {
            long amount = ledgerAmount(item);
            // The sign comes from ledgerAmount. For example, -500 becomes "-¥ 5.00", and 0 becomes
            // "¥ 0.00" yet still gets the income colour because the flag is amount >= 0.
            String amountText = (amount > 0 ? "+" : amount < 0 ? "-" : "") + "¥ " + formatMoney(Math.abs(amount));
            addRecordItem(ledgerTypeLabel(item.type), formatTime(item.created_at), amountText, amount >= 0,
                    ledgerDescription(item.type), false);
        }
    }

    private void showRechargeRecords(List<WalletRecharge> items) {
        updateEmptyState(items != null && !items.isEmpty());
        if (items == null) {
            return;
        }
        for (WalletRecharge item : items) {
            // A note appears only for status rejected with a non-blank review note, and only then
            // is it highlighted.
            String description = "rejected".equals(item.status) && isNotBlank(item.review_note)
                    ? "未通过原因：" + item.review_note
                    : "";
            addRecordItem("充值", formatTime(item.created_at),
                    "¥ " + formatMoney(item.amount) + "  ·  " + withdrawalStatusLabel(item.status),
                    false, description, isNotBlank(description));
        }
    }

    private void showWithdrawalRecords(List<WalletWithdrawal> items) {
        updateEmptyState(items != null && !items.isEmpty());
        if (items == null) {
            return;
        }
        for (WalletWithdrawal item : items) {
            // The text comes from WithdrawalStatusLabels, and highlighting follows its rejected
            // check rather than whether the text is blank.
            String description = withdrawalReason(item);
            addRecordItem("提现", formatTime(item.created_at),
                    "¥ " + formatMoney(item.amount) + "  ·  " + withdrawalStatusLabel(item.status),
                    false, description, WithdrawalStatusLabels.isRejected(item));
        }
    }

    /**
     * Builds one card with title, amount, optional description and time stacked in that order.
     * income picks the income colour for the amount and highlighted picks the highlight colour for
     * the description. A blank description adds no view, so such cards are shorter.
     */
    private void addRecordItem(String title, String time, String amount, boolean income, String description,
                               boolean highlighted) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(dp(18), dp(15), dp(18), dp(15));
        item.setBackgroundResource(Drawables.recordCardBackground);

        TextView titleText = createLabel(title, 16, getColor(ColorRes.titleText));
        titleText.setTypeface(null, Typeface.BOLD);
        item.addView(titleText);

        TextView amountText = createLabel(amount, 15, income ? getColor(ColorRes.incomeText) : getColor(ColorRes.bodyText));
        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        amountParams.topMargin = dp(8);
        item.addView(amountText, amountParams);

        if (isNotBlank(description)) {
            TextView descriptionText = createLabel(description, 13, highlighted
                    ? getColor(ColorRes.highlightText) : getColor(ColorRes.bodyText));
            descriptionText.setLineSpacing(0, 1.15f);
            LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            descriptionParams.topMargin = dp(7);
            item.addView(descriptionText, descriptionParams);
        }

        TextView timeText = createLabel(time, 12, getColor(ColorRes.subtleText));
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        timeParams.topMargin = dp(5);
        item.addView(timeText, timeParams);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Spaces consecutive cards 10dp apart.
        params.bottomMargin = dp(10);
        listContainer.addView(item, params);
    }

    private void showMessage(String message) {
        // A null or empty message falls back to a generic load-failed text.
        emptyView.setText(message == null || message.isEmpty() ? "记录加载失败" : message);
    }

    private void updateEmptyState(boolean hasRecords) {
        // Removes every child, placeholder included. When hasRecords is false, the placeholder is
        // re-added with the no-records text at the same 120dp height.
        listContainer.removeAllViews();
        if (!hasRecords) {
            emptyView.setText("暂无记录");
            listContainer.addView(emptyView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(120)));
        }
    }

    /**
     * For the four withdrawal hold and release types, only the available-balance change is shown.
     * Otherwise total_delta is used when non-zero; when it is zero, the available and frozen
     * deltas are summed, so available 200 and frozen 0 give 200. A null item yields 0.
     */
    private static long ledgerAmount(WalletLedger item) {
        if (item == null) {
            return 0;
        }
        if ("withdraw_reserve".equals(item.type)
                || "withdraw_freeze".equals(item.type)
                || "withdraw_release".equals(item.type)
                || "withdraw_rejected_frozen_release".equals(item.type)) {
            return item.available_delta;
        }
        return item.total_delta != 0 ? item.total_delta : item.available_delta + item.frozen_delta;
    }

    /**
     * Exact types are tested before the red_packet_ and transfer_ prefix checks, so the specific
     * labels win. Any other type with those prefixes gets the refund or return label, and null or
     * unknown types get the generic balance-change label.
     */
    private static String ledgerTypeLabel(String type) {
        if ("recharge_credit".equals(type)) {
            return "充值到账";
        }
        if ("withdraw_reserve".equals(type) || "withdraw_freeze".equals(type)) {
            return "提现申请";
        }
        if ("withdraw_reject_frozen".equals(type)) {
            return "提现驳回冻结";
        }
        if ("withdraw_release".equals(type) || "withdraw_rejected_frozen_release".equals(type)) {
            return "提现退回";
        }
        if ("withdraw_paid".equals(type)) {
            return "提现完成";
        }
        if ("red_packet_reserve".equals(type)) {
            return "红包冻结";
        }
        if ("red_packet_self_claim".equals(type) || "red_packet_claim_credit".equals(type)) {
            return "红包领取";
        }
        if ("red_packet_claim_debit".equals(type)) {
            return "红包领取支出";
        }
        if (type != null && type.startsWith("red_packet_")) {
            return "红包退款";
        }
        if ("transfer_reserve".equals(type)) {
            return "转账冻结";
        }
        if ("transfer_accept_credit".equals(type)) {
            return "转账到账";
        }
        if ("transfer_accept_debit".equals(type)) {
            return "转账支付";
        }
        if (type != null && type.startsWith("transfer_")) {
            return "转账退还";
        }
        return "余额变动";
    }

    /**
     * Types without a note return an empty string, which addRecordItem skips. The withdrawal
     * rejection case is tested before the refund check. The refund text covers any type containing
     * refund, ending in _expire, or equal to transfer_return.
     */
    private static String ledgerDescription(String type) {
        if ("withdraw_reserve".equals(type) || "withdraw_freeze".equals(type)) {
            return "已转入冻结金额，等待审核与打款";
        }
        if ("withdraw_reject_frozen".equals(type)) {
            return "申请已驳回，金额继续冻结";
        }
        if ("withdraw_release".equals(type) || "withdraw_rejected_frozen_release".equals(type)) {
            return "已退回可用余额";
        }
        if ("withdraw_paid".equals(type)) {
            return "提现打款已完成";
        }
        if ("red_packet_reserve".equals(type)
                || "transfer_reserve".equals(type)) {
            return "已从可用余额转入冻结余额，等待资金业务结算";
        }
        if (type != null
                && (type.contains("refund")
                || type.endsWith("_expire")
                || "transfer_return".equals(type))) {
            return "未结算金额已原路退回可用余额";
        }
        return "";
    }

    private static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Keeps the first 16 characters and swaps T for a space, so yyyy-MM-ddTHH:mm:ss becomes
     * yyyy-MM-dd HH:mm. Shorter strings pass through unchanged, and null gives an empty string.
     */
    private static String formatTime(String value) {
        if (value == null) {
            return "";
        }
        return value.length() >= 16 ? value.substring(0, 16).replace('T', ' ') : value;
    }

    // Amounts are stored in cents.
    private static String formatMoney(long cents) {
        // Divides by 100.0 and prints two decimals, so 12345 gives 123.45; fixing the locale keeps
        // the decimal separator independent of the device locale.
        return String.format(Locale.CHINA, "%.2f", cents / 100.0);
    }

    /**
     * Both wrappers below only delegate to WithdrawalStatusLabels.
     */
    private static String withdrawalReason(WalletWithdrawal item) {
        return WithdrawalStatusLabels.describeWithdrawal(item);
    }

    private static String withdrawalStatusLabel(String status) {
        return WithdrawalStatusLabels.withdrawalStatusLabel(status);
    }
}
