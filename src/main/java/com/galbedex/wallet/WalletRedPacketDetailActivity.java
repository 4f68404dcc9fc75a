/*
 * Shows one red packet, identified by the intent's business_id extra, and lets the viewer claim
 * it. onCreate inflates the detail layout, binds its views and calls loadPacket, whose success
 * path runs bindPacket to fill the header, status, progress and claimants list. A claim goes
 * through claimRedPacket, which sends a client-generated key with the request and, on success,
 * reloads the packet instead of updating views locally. The claiming flag and the saved claim key
 * are the state shared across these steps.
 */
package com.galbedex.wallet;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chat.base.ui.components.AvatarView;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKChannel;

import java.util.List;
import java.util.UUID;

public final class WalletRedPacketDetailActivity extends BaseToolbarActivity {

    private AvatarView avatarView;
    private TextView titleView;
    private TextView greetingView;
    private TextView amountView;
    private TextView statusView;
    private TextView claimButton;
    private TextView claimCountView;
    private ProgressBar progressBar;
    private TextView summaryView;
    private LinearLayout claimsContainer;
    private TextView messageView;

    /**
     * Read once from the intent; loadPacket refuses to request anything when it is empty.
     */
    private String businessId;
    /**
     * Guard against overlapping claim requests; set in claimRedPacket and cleared on failure or by
     * the next bindPacket.
     */
    private boolean claiming;
    /**
     * Created lazily on the first claim attempt and saved with the instance state.
     */
    private String claimKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        businessId = getIntent().getStringExtra("business_id");
        // Restores the key saved in onSaveInstanceState, so a claim started before recreation is
        // resent with the same key.
        claimKey = savedInstanceState == null
                ? null
                : savedInstanceState.getString("claim_key");
        ViewGroup content = buildToolbar("红包详情");
        View view = getLayoutInflater().inflate(LayoutIds.redPacketDetail, content, false);
        content.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);
        // Views must be bound before loadPacket, which touches messageView and claimButton right
        // away.
        bindViews(view);
        loadPacket();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("claim_key", claimKey);
    }

    private void bindViews(View view) {
        avatarView = view.findViewById(ViewIds.senderAvatar);
        titleView = view.findViewById(ViewIds.senderTitle);
        greetingView = view.findViewById(ViewIds.greeting);
        amountView = view.findViewById(ViewIds.viewerAmount);
        statusView = view.findViewById(ViewIds.packetStatus);
        claimButton = view.findViewById(ViewIds.claimButton);
        claimCountView = view.findViewById(ViewIds.claimCount);
        progressBar = view.findViewById(ViewIds.claimProgress);
        summaryView = view.findViewById(ViewIds.claimSummary);
        claimsContainer = view.findViewById(ViewIds.claimsList);
        messageView = view.findViewById(ViewIds.packetMessage);
    }

    private void loadPacket() {
        messageView.setText("");
        // Hides the claim button until a fresh bind decides whether the viewer may still claim.
        claimButton.setVisibility(View.GONE);
        if (TextUtils.isEmpty(businessId)) {
            showError("红包消息无效");
            return;
        }
        WalletRepository.getInstance().getRedPacket(
                businessId,
                new WalletRepository.WalletResultCallback() {
                    @Override
                    public void onSuccess(Object value) {
                        bindPacket((WalletRedPacket) value);
                    }

                    @Override
                    public void onFailure(String message) {
                        showError(message);
                    }
                });
    }

    private void bindPacket(WalletRedPacket packet) {
        // The guard is reset only here, so after a successful claim it stays set until the
        // reloaded packet is bound.
        claiming = false;
        messageView.setText("");
        avatarView.showAvatarById(packet.sender_uid, (byte) 1);
        WKChannel senderChannel = WKIM.getInstance().getChannelManager().getChannel(packet.sender_uid, (byte) 1);
        // Prefers the contact's remark, then the channel name; a missing channel or an empty
        // result both fall back to the default name.
        String senderName = senderChannel == null
                ? "好友"
                : (!TextUtils.isEmpty(senderChannel.channelRemark)
                ? senderChannel.channelRemark
                : senderChannel.channelName);
        if (TextUtils.isEmpty(senderName)) {
            senderName = "好友";
        }
        titleView.setText(senderName + " 的红包");
        greetingView.setText(TextUtils.isEmpty(packet.greeting)
                ? "恭喜发财，大吉大利"
                : packet.greeting);

        statusView.setText(WalletStatusLabels.redPacketStatusLabel(packet.status));
        if (packet.viewer_claim != null) {
            amountView.setText("¥ " + AmountFormatter.formatAmount(packet.viewer_claim.amount));
            amountView.setVisibility(View.VISIBLE);
        } else {
            amountView.setVisibility(View.GONE);
        }
        // Claimable only when the status is active and the viewer has no claim yet; otherwise the
        // button stays hidden and no click listener is attached.
        boolean canClaim = "active".equals(packet.status) && packet.viewer_claim == null;
        claimButton.setVisibility(canClaim ? View.VISIBLE : View.GONE);
        if (canClaim) {
            claimButton.setOnClickListener(view -> onClaimClicked(packet, view));
        }

        // total_count is clamped to at least 1 to avoid dividing by zero. The integer percentage
        // is kept within 0..100, so 3 of 8 gives 300 / 8 = 37. The count text still shows the raw
        // total.
        int total = Math.max(1, packet.total_count);
        int progress = Math.min(100, Math.max(0, packet.claimed_count * 100 / total));
        progressBar.setProgress(progress);
        claimCountView.setText(packet.claimed_count + "/" + packet.total_count);
        summaryView.setText("已领取 ¥" + AmountFormatter.formatAmount(packet.claimed_amount)
                + "，共 ¥" + AmountFormatter.formatAmount(packet.total_amount)
                + " · " + WalletStatusLabels.redPacketStatusLabel(packet.status));
        bindClaims(packet);
    }

    private void onClaimClicked(WalletRedPacket packet, View ignored) {
        // Claims by the packet's own id, not by the intent's business_id.
        claimRedPacket(packet.id);
    }

    private void claimRedPacket(String redPacketId) {
        // Drops taps while a claim is in flight; the button is disabled too.
        if (claiming) {
            return;
        }
        claiming = true;
        claimButton.setEnabled(false);
        // The 720ms spin starts before the request as feedback and is not tied to its result.
        ObjectAnimator.ofFloat(claimButton, View.ROTATION_Y, 0f, 360f)
                .setDuration(720)
                .start();
        // The claim key is kept across retries and restores so the claim stays idempotent.
        if (claimKey == null) {
            claimKey = UUID.randomUUID().toString();
        }
        WalletRepository.getInstance().claimRedPacket(
                redPacketId,
                claimKey,
                new WalletRepository.WalletResultCallback() {
                    @Override
                    public void onSuccess(Object value) {
                        // The reload shows the server's outcome, which hides the button once
                        // viewer_claim is set.
                        claimButton.setEnabled(true);
                        loadPacket();
                    }

                    @Override
                    public void onFailure(String message) {
                        // Clearing the guard lets the user retry, still with the same key.
                        claiming = false;
                        claimButton.setEnabled(true);
                        showError(message);
                    }
                });
    }

    private void bindClaims(WalletRedPacket packet) {
        // Clearing first keeps a reload from duplicating rows.
        claimsContainer.removeAllViews();
        List<WalletRedPacketClaim> claims = packet.claims;
        if (claims == null || claims.isEmpty()) {
            TextView emptyView = createLabel("还没有人领取，快来开个好彩头",
                    13, getColor(ColorRes.hintText));
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setPadding(0, dp(22), 0, dp(22));
            claimsContainer.addView(emptyView);
            return;
        }
        for (int index = 0; index < packet.claims.size(); index++) {
            WalletRedPacketClaim claim = packet.claims.get(index);
            View item = getLayoutInflater().inflate(LayoutIds.redPacketClaimItem, claimsContainer, false);
            AvatarView itemAvatar = item.findViewById(ViewIds.claimAvatar);
            itemAvatar.showAvatarById(claim.claimant_uid, (byte) 1);
            TextView nameView = item.findViewById(ViewIds.claimName);
            nameView.setText(TextUtils.isEmpty(claim.claimant_name) ? "群成员" : claim.claimant_name);
            TextView timeView = item.findViewById(ViewIds.claimTime);
            timeView.setText(formatClaimTime(claim.created_at));
            TextView valueView = item.findViewById(ViewIds.claimAmount);
            valueView.setText("¥ " + AmountFormatter.formatAmount(claim.amount));
            claimsContainer.addView(item);
            // Dividers go only between rows, so n claims get n - 1 dividers.
            if (index < packet.claims.size() - 1) {
                View divider = new View(this);
                divider.setBackgroundColor(getColor(ColorRes.divider));
                claimsContainer.addView(divider,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
            }
        }
    }

    private String formatClaimTime(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return "领取时间以服务端记录为准";
        }
        // Replaces T with a space and strips Z without shortening the string.
        return raw.replace('T', ' ').replace("Z", "");
    }

    private void showError(String message) {
        // Errors go to messageView, while the rest of the layout keeps whatever was bound before.
        messageView.setText(TextUtils.isEmpty(message)
                ? "红包详情暂不可用，请稍后重试"
                : message);
    }
}
