/*
 * Collects the amount, count and remark for a transfer or red packet in one chat channel and
 * checks them against limits loaded from WalletApi. It asks for a password in a PinDialog, sends
 * the payment, and then opens the matching detail screen. The submit click runs confirmSend, which
 * calls buildSendParams, shows the dialog and then calls sendPayment; the payment callback then
 * opens a detail screen. No payment can be sent until the capabilities have loaded. pendingKey and
 * pendingFingerprint survive activity recreation, so a retry after an uncertain result sends the
 * same request key.
 */
package com.galbedex.wallet;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chat.base.ui.components.AvatarView;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKChannel;

import java.util.UUID;

public final class WalletP2PSendActivity extends BaseToolbarActivity {
    /**
     * True only when the intent extra "kind" equals "transfer"; any other value, or no value,
     * means red packet mode.
     */
    private boolean transferMode;
    private String channelId;
    /**
     * parseChannelType only admits 1 or 2; 2 is treated as a group (count row, group packet
     * types), 1 as a one-to-one chat.
     */
    private int channelType;
    private String channelTitle;
    /**
     * Null until loadCapabilities succeeds; buildSendParams refuses to build a request while it is
     * null.
     */
    private WalletP2PCapabilities capabilities;
    private EditText amountInput;
    private EditText countInput;
    private EditText remarkInput;
    private TextView errorText;
    private TextView equalSplitTab;
    private TextView luckySplitTab;
    private Button submitButton;
    private PinDialog confirmDialog;
    /**
     * Only read for group red packets, where it picks group_lucky over group_equal.
     */
    private boolean luckyMode;
    /**
     * Blocks a second sendPayment call while a request is in flight.
     */
    private boolean submitting;
    /**
     * Request key passed to WalletApi; it changes only when pendingFingerprint changes, and both
     * are saved in onSaveInstanceState.
     */
    private String pendingKey;
    private String pendingFingerprint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this screen out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (savedInstanceState != null) {
            pendingKey = savedInstanceState.getString("pending_key");
            pendingFingerprint = savedInstanceState.getString("pending_fingerprint");
        }
        transferMode = "transfer".equals(getIntent().getStringExtra("kind"));
        channelId = getIntent().getStringExtra("channel_id");
        // An invalid channel type ends the activity before any view is built, and the return skips
        // the rest of setup.
        try {
            channelType = parseChannelType(getIntent());
        } catch (IllegalArgumentException error) {
            Toast.makeText(this, "会话类型无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ViewGroup root = buildToolbar(transferMode ? "转账" : "发红包");
        View body = getLayoutInflater().inflate(LayoutIds.walletP2PSend, root, false);
        // Zero height with weight 1 lets the form take the space the toolbar leaves.
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        // bindViews must run first because bindModeActions and the capability callbacks use the
        // fields it sets.
        bindViews(body);
        bindChannelHeader(body);
        bindModeActions(body);
        // Started last so its callbacks find errorText and submitButton already bound.
        loadCapabilities();
    }

    @Override
    protected void onDestroy() {
        // Closes an open confirmation dialog so it does not outlive the activity's window.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pending_key", pendingKey);
        outState.putString("pending_fingerprint", pendingFingerprint);
    }

    private void bindViews(View body) {
        amountInput = body.findViewById(ViewIds.amountInput);
        countInput = body.findViewById(ViewIds.countInput);
        remarkInput = body.findViewById(ViewIds.remarkInput);
        errorText = body.findViewById(ViewIds.errorText);
        equalSplitTab = body.findViewById(ViewIds.transferTab);
        luckySplitTab = body.findViewById(ViewIds.redPacketTab);
        submitButton = body.findViewById(ViewIds.submitButton);
    }

    /**
     * The title is the channel remark if it is set, otherwise the channel name, otherwise the
     * fallback; for example, a group with no remark and an empty name shows the group fallback.
     */
    private void bindChannelHeader(View body) {
        AvatarView avatar = body.findViewById(ViewIds.avatar);
        TextView name = body.findViewById(ViewIds.channelName);
        TextView hint = body.findViewById(ViewIds.channelHint);
        if (!TextUtils.isEmpty(channelId)) {
            // The byte cast is lossless because channelType is 1 or 2.
            avatar.showAvatarById(channelId, (byte) channelType);
        }
        WKChannel channel = TextUtils.isEmpty(channelId) ? null
                : WKIM.getInstance().getChannelManager().getChannel(channelId, (byte) channelType);
        String fallback = channelType == 2 ? "当前群聊" : "当前好友";
        channelTitle = channel == null ? fallback
                : (TextUtils.isEmpty(channel.channelRemark) ? channel.channelName : channel.channelRemark);
        if (TextUtils.isEmpty(channelTitle)) {
            channelTitle = fallback;
        }
        name.setText((transferMode ? "转账给 " : "发红包到 ") + channelTitle);
        hint.setText(channelType == 2 ? "仅创建时有效的群成员可领取" : "仅当前会话参与者可查看资金详情");
    }

    private void bindModeActions(View body) {
        TextView modeTitle = body.findViewById(ViewIds.modeTitle);
        TextView amountLabel = body.findViewById(ViewIds.amountLabel);
        View countRow = body.findViewById(ViewIds.countRow);
        View luckyRow = body.findViewById(ViewIds.luckyRow);
        modeTitle.setText(transferMode ? "转账" : "红包");
        amountLabel.setText(transferMode ? "转账金额" : "红包总金额");
        remarkInput.setHint(transferMode ? "添加转账备注（最多50字）" : "恭喜发财，大吉大利");
        submitButton.setText(transferMode ? "确认转账" : "塞钱进红包");
        // The count and split-mode rows appear only for group red packets, which start in equal
        // split mode.
        if (!transferMode && channelType == 2) {
            countRow.setVisibility(View.VISIBLE);
            luckyRow.setVisibility(View.VISIBLE);
            equalSplitTab.setOnClickListener(this::onEqualModeClick);
            luckySplitTab.setOnClickListener(this::onLuckyModeClick);
            setLuckyMode(false);
        }
        submitButton.setOnClickListener(this::onSubmitClick);
    }

    /**
     * Snapshot of validated input that the dialog callback captures, so edits made while the
     * dialog is open do not change what is sent.
     */
    private static final class SendParams {
        final long amount;
        final int count;
        final String type;
        final String remark;

        SendParams(long amount, int count, String type, String remark) {
            this.amount = amount;
            this.count = count;
            this.type = type;
            this.remark = remark;
        }
    }

    /**
     * A validation failure only updates errorText; each valid submit creates a new PinDialog and
     * replaces confirmDialog.
     */
    private void confirmSend() {
        final SendParams params;
        try {
            params = buildSendParams();
        } catch (RuntimeException exception) {
            showError(exception.getMessage());
            return;
        }
        confirmDialog = new PinDialog(this, transferMode ? "确认转账" : "确认发送红包", 
                (transferMode ? "转账给 " : "发送到 ") + channelTitle,
                "¥ " + AmountFormatter.formatAmount(params.amount),
                password -> onPasswordConfirmed(params, password));
        confirmDialog.show();
    }



    private void onEqualModeClick(View view) {
        setLuckyMode(false);
    }

    private void onLuckyModeClick(View view) {
        setLuckyMode(true);
    }

    private void onSubmitClick(View view) {
        confirmSend();
    }

    private void onPasswordConfirmed(SendParams params, String password) {
        sendPayment(params, password);
    }

    /**
     * Amounts are integer units where 1 is ¥0.01, as the error messages show. The first rule that
     * fails throws, and confirmSend displays its message.
     */
    private SendParams buildSendParams() {
        WalletP2PCapabilities limits = capabilities;
        if (limits == null) {
            throw new IllegalArgumentException("正在读取钱包规则，请稍候");
        }
        if (TextUtils.isEmpty(channelId)) {
            throw new IllegalArgumentException("当前会话无效，请返回聊天后重试");
        }
        if (transferMode && channelType != 1) {
            throw new IllegalArgumentException("转账仅支持单聊好友");
        }
        long amount = AmountFormatter.parseAmount(amountInput.getText().toString());
        if (amount < 1L) {
            throw new IllegalArgumentException("金额不能低于 ¥0.01");
        }
        long maximum = transferMode ? limits.transfer_max_amount : limits.red_packet_max_total;
        // A maximum of zero or less means no cap; with a maximum of 20000, an amount of 20001 is
        // rejected.
        if (maximum > 0L && amount > maximum) {
            throw new IllegalArgumentException("金额超过本次允许的最高限额");
        }
        // Stays 1 for transfers and one-to-one red packets.
        int count = 1;
        if (!transferMode && channelType == 2) {
            String countText = countInput.getText().toString().trim();
            if (countText.isEmpty()) {
                throw new IllegalArgumentException("请填写红包个数");
            }
            try {
                count = Integer.parseInt(countText);
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("红包个数格式不正确");
            }
            if (count < 1) {
                throw new IllegalArgumentException("红包个数至少为 1 个");
            }
            if (limits.red_packet_max_count > 0 && count > limits.red_packet_max_count) {
                throw new IllegalArgumentException("红包个数超过当前上限");
            }
            // Each packet needs at least one unit; an amount of 5 (¥0.05) split into 6 packets is
            // rejected.
            if (amount < count) {
                throw new IllegalArgumentException("每个红包金额不能低于 ¥0.01");
            }
        }
        // Transfers also get private_fixed here, but createTransfer does not send the type.
        String type = channelType == 1 ? "private_fixed" : 
                (luckyMode ? "group_lucky" : "group_equal");
        String remark = remarkInput.getText().toString().trim();
        // Changing any part, such as the remark from empty to "hi", gives a new key; resubmitting
        // the same inputs keeps the old one.
        String fingerprint = (transferMode ? "t" : "r") + '|' + channelId + '|' + amount + '|'
                + count + '|' + type + '|' + remark;
        // A new request key is created only when the request content changes, so retries reuse it.
        if (!fingerprint.equals(pendingFingerprint)) {
            pendingFingerprint = fingerprint;
            pendingKey = UUID.randomUUID().toString();
        }
        return new SendParams(amount, count, type, remark);
    }

    private void loadCapabilities() {
        WalletApi.getInstance().getP2PCapabilities(new WalletApi.Callback() {
            @Override
            public void onSuccess(Object payload) {
                applyCapabilities((WalletP2PCapabilities) payload);
            }

            @Override
            public void onFailure(String message) {
                // capabilities stays null on failure, so submitting keeps showing the message that
                // the rules are still loading.
                errorText.setText(message == null || message.isEmpty() ? "钱包规则读取失败，请稍后重试" : message);
            }
        });
    }

    private void applyCapabilities(WalletP2PCapabilities data) {
        capabilities = data;
        // The flag for the current mode enables or disables submit and chooses between the limits
        // text and the not-available message.
        boolean enabled = transferMode ? data.transfer_enabled : data.red_packet_enabled;
        errorText.setText(enabled ? describeLimits(data) : "该功能当前未开放，请稍后再试");
        submitButton.setEnabled(enabled);
    }

    private String describeLimits(WalletP2PCapabilities data) {
        // A maximum of zero or less is no cap, as buildSendParams applies it.
        if (transferMode) {
            return (data.transfer_max_amount > 0
                    ? "单笔最高 ¥" + AmountFormatter.formatAmount(data.transfer_max_amount) : "单笔不限额")
                    + " · 24 小时内可确认收款或退还";
        }
        // The count limit is shown only for groups with a positive maximum count.
        String count = channelType == 2 && data.red_packet_max_count > 0 ? " · 最多 " + data.red_packet_max_count + " 个" : "";
        return (data.red_packet_max_total > 0
                ? "单个红包最高 ¥" + AmountFormatter.formatAmount(data.red_packet_max_total) : "单个红包不限额")
                + count + " · 24 小时未领完自动退款";
    }

    private void openRedPacketDetail(String businessId) {
        // finish keeps the back button from returning to the completed send form.
        startActivity(new Intent(this, WalletRedPacketDetailActivity.class).putExtra("business_id", businessId));
        finish();
    }

    private void openTransferDetail(String businessId) {
        startActivity(new Intent(this, WalletTransferDetailActivity.class).putExtra("business_id", businessId));
        finish();
    }

    /**
     * A missing intent or extra, any value other than 1 or 2, or a RuntimeException thrown while
     * reading the extra all end in IllegalArgumentException.
     */
    static int parseChannelType(Intent intent) {
        int value;
        try {
            value = intent == null ? -1 : intent.getIntExtra("channel_type", -1);
        } catch (RuntimeException exception) {
            value = -1;
        }
        if (value != 1 && value != 2) {
            throw new IllegalArgumentException("会话类型无效");
        }
        return value;
    }

    /**
     * Highlights the chosen split tab with the selected background, selected colour and bold text,
     * and resets the other tab.
     */
    private void setLuckyMode(boolean enabled) {
        luckyMode = enabled;
        equalSplitTab.setBackgroundResource(enabled ? android.R.color.transparent : Drawables.tab_selected_bg);
        luckySplitTab.setBackgroundResource(enabled ? Drawables.tab_selected_bg : android.R.color.transparent);
        equalSplitTab.setTextColor(getColor(enabled ? ColorRes.tab_unselected_text : ColorRes.tab_selected_text));
        luckySplitTab.setTextColor(getColor(enabled ? ColorRes.tab_selected_text : ColorRes.tab_unselected_text));
        equalSplitTab.setTypeface(null, enabled ? Typeface.NORMAL : Typeface.BOLD);
        luckySplitTab.setTypeface(null, enabled ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * The key sent is the one buildSendParams set for these params. On success the button stays
     * disabled because the activity finishes.
     */
    private void sendPayment(SendParams params, String password) {
        if (submitting) {
            return;
        }
        submitting = true;
        submitButton.setEnabled(false);
        WalletApi.Callback callback = new WalletApi.Callback() {
            @Override
            public void onSuccess(Object payload) {
                submitting = false;
                if (confirmDialog != null) confirmDialog.dismiss();
                // Any payload that is not a WalletTransfer is cast to WalletRedPacket.
                if (payload instanceof WalletTransfer) {
                    openTransferDetail(((WalletTransfer) payload).id);
                } else {
                    openRedPacketDetail(((WalletRedPacket) payload).id);
                }
            }

            @Override
            public void onFailure(String message) {
                submitting = false;
                submitButton.setEnabled(true);
                String detail = message == null ? "支付未完成" : message;
                // While the dialog is open, the error appears in the dialog with a hint to retry
                // here. Otherwise showError receives the raw message and replaces a null with its
                // generic text.
                if (confirmDialog != null && confirmDialog.isShowing()) {
                    confirmDialog.showError(detail + "。结果不确定时请在当前页面重试，系统会复用同一请求标识。");
                } else {
                    showError(message);
                }
            }
        };
        if (transferMode) {
            WalletApi.getInstance().createTransfer(pendingKey, channelId, params.amount, params.remark, password, callback);
        } else {
            WalletApi.getInstance().sendRedPacket(pendingKey, channelId, channelType, params.type, params.amount, params.count, params.remark, password, callback);
        }
    }

    private void showError(String message) {
        // Also switches errorText to the error colour; later setText calls in this class leave
        // that colour in place.
        errorText.setText(message == null || message.trim().isEmpty() ? "请检查填写内容后重试" : message);
        errorText.setTextColor(getColor(ColorRes.wallet_error));
    }

}
