/*
 * Shows one wallet transfer fetched by the business_id extra, and lets the receiver of a pending
 * transfer accept it or return it. onCreate builds the view and calls loadTransfer, which asks
 * WalletRepository for the transfer and passes the result to bindTransfer. A confirmed choice goes
 * through submitDecision to respondTransfer, and success reloads the transfer so the screen shows
 * its new status. The submitting flag and the per-action idempotency keys are state shared across
 * these steps; the keys are saved in the instance state.
 */
package com.galbedex.wallet;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chat.base.ui.components.AvatarView;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKChannel;

import java.util.UUID;

public final class WalletTransferDetailActivity extends BaseToolbarActivity {

    private String businessId;
    private String acceptKey;
    private String returnKey;
    private boolean submitting;

    private AvatarView avatarView;
    private TextView counterpartyText;
    private TextView amountText;
    private TextView statusText;
    private TextView noteText;
    private TextView timeText;
    private TextView messageText;
    private Button acceptButton;
    private Button returnButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the window secure, which keeps the balance screen out of screenshots and
        // non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        businessId = getIntent().getStringExtra("business_id");
        if (savedInstanceState != null) {
            // Restoring the keys means a retry after the activity is recreated sends the same
            // idempotency key as the first attempt.
            acceptKey = savedInstanceState.getString("accept_key");
            returnKey = savedInstanceState.getString("return_key");
        }

        ViewGroup root = buildToolbar("转账详情");
        View content = getLayoutInflater().inflate(LayoutIds.walletTransferDetail, root, false);
        // A height of 0 with weight 1 makes the content fill the space below the toolbar.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        bindViews(content);
        loadTransfer();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("accept_key", acceptKey);
        outState.putString("return_key", returnKey);
    }

    private void bindViews(View v) {
        avatarView = v.findViewById(ViewIds.transferAvatar);
        counterpartyText = v.findViewById(ViewIds.transferCounterparty);
        amountText = v.findViewById(ViewIds.transferAmount);
        statusText = v.findViewById(ViewIds.transferStatus);
        noteText = v.findViewById(ViewIds.transferNote);
        timeText = v.findViewById(ViewIds.transferTime);
        messageText = v.findViewById(ViewIds.transferMessage);
        acceptButton = v.findViewById(ViewIds.transferAccept);
        returnButton = v.findViewById(ViewIds.transferReturn);
    }

    /**
     * Used both on first load and after a successful decision, so it clears any old message and
     * hides both buttons before the new data arrives.
     */
    private void loadTransfer() {
        messageText.setText("");
        acceptButton.setVisibility(View.GONE);
        returnButton.setVisibility(View.GONE);
        // A missing or empty extra stops the load here with an error instead of sending a request.
        if (TextUtils.isEmpty(businessId)) {
            showError("转账消息无效");
            return;
        }
        WalletRepository.getInstance().getTransfer(businessId, new WalletRepository.WalletResultCallback<WalletTransfer>() {
            @Override
            public void onSuccess(WalletTransfer transfer) {
                bindTransfer(transfer);
            }

            @Override
            public void onFailure(String message) {
                showError(message);
            }
        });
    }

    private void bindTransfer(WalletTransfer transfer) {
        // A fresh bind ends the lock that submitDecision set; after a successful decision, this is
        // the only place that clears it.
        submitting = false;
        // The transfer counts as incoming when the signed-in user is its receiver, and then the
        // sender is shown as the counterparty.
        boolean incoming = com.chat.base.config.ConfigManager.getInstance().getUid().equals(transfer.receiver_uid);
        String counterpartyUid = incoming ? transfer.sender_uid : transfer.receiver_uid;
        avatarView.showAvatarById(counterpartyUid, (byte) 1);
        WKChannel channel = WKIM.getInstance().getChannelManager().getChannel(counterpartyUid, (byte) 1);
        // The name falls back from the channel remark, to the channel name, to a generic
        // placeholder; it also falls back when both are empty.
        String counterpartyName = channel == null ? "对方"
                : (TextUtils.isEmpty(channel.channelRemark) ? channel.channelName : channel.channelRemark);
        if (TextUtils.isEmpty(counterpartyName)) counterpartyName = "对方";

        counterpartyText.setText(incoming ? counterpartyName + " 向你转账" : "转账给 " + counterpartyName);
        amountText.setText("¥ " + AmountFormatter.formatAmount(transfer.amount));
        statusText.setText(WalletStatusLabels.statusLabel(transfer.status));
        noteText.setText(TextUtils.isEmpty(transfer.note) ? "转账给你" : transfer.note);
        timeText.setText(buildStatusText(transfer));

        // Only the receiver of a pending transfer may accept or return it
        boolean pending = incoming && "pending_acceptance".equals(transfer.status);
        acceptButton.setVisibility(pending ? View.VISIBLE : View.GONE);
        returnButton.setVisibility(pending ? View.VISIBLE : View.GONE);
        // Listeners are attached even when the buttons are hidden, but a GONE button cannot be
        // clicked.
        acceptButton.setOnClickListener(v -> showConfirmDialog(transfer, true));
        returnButton.setOnClickListener(v -> showConfirmDialog(transfer, false));
    }

    /**
     * Accepted transfers show settled_at and returned ones show refunded_at; the two
     * automatic-refund statuses show no time; every other status, pending included, shows the
     * expiry time.
     */
    private String buildStatusText(WalletTransfer transfer) {
        String createdAt = formatTime(transfer.created_at);
        if ("accepted".equals(transfer.status)) {
            return "已于 " + formatTime(transfer.settled_at) + " 收款\n发起时间 " + createdAt;
        }
        if ("returned".equals(transfer.status)) {
            return "已于 " + formatTime(transfer.refunded_at) + " 原路退还\n发起时间 " + createdAt;
        }
        if ("expired_refunded".equals(transfer.status)
                || "delivery_failed_refunded".equals(transfer.status)) {
            return "款项已原路退还给发送人\n发起时间 " + createdAt;
        }
        return "请在 24 小时内确认收款或退还\n到期时间 " + formatTime(transfer.expires_at);
    }

    private String formatTime(String value) {
        if (TextUtils.isEmpty(value)) return "以服务端记录为准";
        // A timestamp with a T separator and a trailing Z becomes a space-separated time with the
        // Z removed; any other format passes through unchanged.
        return value.replace('T', ' ').replace("Z", "");
    }

    private void showConfirmDialog(WalletTransfer transfer, boolean accept) {
        // Ignores taps while a decision request is in flight.
        if (submitting) return;
        String title = accept ? "确认收款" : "确认退还";
        String message = accept
                ? "确认收取 ¥" + AmountFormatter.formatAmount(transfer.amount) + "？款项将进入钱包余额。"
                : "确认将 ¥" + AmountFormatter.formatAmount(transfer.amount) + " 原路退还给发送人？";
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton(title, (dialog, which) -> submitDecision(transfer.id, accept))
                .show();
    }

    /**
     * Disables both buttons at once, so that accept and return cannot both be sent.
     */
    private void submitDecision(String transferId, boolean accept) {
        submitting = true;
        acceptButton.setEnabled(false);
        returnButton.setEnabled(false);
        // Idempotency key, reused across retries and kept over recreation
        String key;
        // Each action has its own key, created once and never reset in this class, so later
        // submissions of the same action reuse it.
        if (accept) {
            if (acceptKey == null) acceptKey = UUID.randomUUID().toString();
            key = acceptKey;
        } else {
            if (returnKey == null) returnKey = UUID.randomUUID().toString();
            key = returnKey;
        }

        WalletRepository.getInstance().respondTransfer(
                transferId,
                accept ? "accept" : "return",
                key,
                new WalletRepository.WalletResultCallback<WalletTransfer>() {
                    @Override
                    public void onSuccess(WalletTransfer updated) {
                        // submitting stays true here until the reload's bindTransfer clears it,
                        // which blocks new dialogs in the meantime.
                        acceptButton.setEnabled(true);
                        returnButton.setEnabled(true);
                        loadTransfer();
                    }

                    @Override
                    public void onFailure(String message) {
                        // On failure the lock is cleared and the key is kept, so a retry is sent
                        // as the same request.
                        submitting = false;
                        acceptButton.setEnabled(true);
                        returnButton.setEnabled(true);
                        showError(message);
                    }
                });
    }

    private void showError(String message) {
        // A null or empty failure message is replaced with a generic "try again later" text.
        messageText.setText(TextUtils.isEmpty(message) ? "转账详情暂不可用，请稍后重试" : message);
    }
}
