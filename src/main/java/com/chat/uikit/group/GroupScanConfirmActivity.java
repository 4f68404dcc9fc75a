/*
 * Asks the signed-in user to confirm joining a group from a scanned code. The group, code, scanner
 * and expiry are read from the intent. Each intent, first or new, builds a fresh
 * QrAccountSessionGuard, which is given the current uid and time on resume, before submitting and
 * after the server accepts. submit disables the button and calls joinByScan. The result is used
 * only if the guard captured at submit time is still the current one; the group info is then
 * fetched and the chat opened.
 */
package com.chat.uikit.group;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.ConfigManager;
import com.chat.base.entity.ChannelInfoEntity;
import com.chat.base.security.QrAccountSessionGuard;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKChannel;

import res.UiStrings;

import helper.ChatLauncher;

import databinding.ActivityGroupScanConfirmBinding;

import model.GroupModel;

import chat.ChatViewRequest;

public class GroupScanConfirmActivity extends WKBaseActivity<ActivityGroupScanConfirmBinding> {
    private String groupNo;
    private String authCode;
    /**
     * Replaced by every applyIntent and cleared in onDestroy. Its identity tells late join
     * callbacks whether they still belong to the current intent.
     */
    private QrAccountSessionGuard sessionGuard;

    @Override
    protected ActivityGroupScanConfirmBinding getViewBinding() {
        return ActivityGroupScanConfirmBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initPresenter() {

    }

    @Override
    protected void initView() {
        applyIntent(getIntent());
    }

    @Override
    protected void initListener() {
        wkVBinding.confirmBtn.setOnClickListener(this::onConfirmClick);
        wkVBinding.cancelBtn.setOnClickListener(this::onCancelClick);
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(UiStrings.group_scan_confirm_title);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest intent, because a new intent replaces
        // the group, the code and the guard.
        setIntent(intent);
        applyIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sessionGuard == null) {
            return;
        }
        QrAccountSessionGuard.Decision decision = sessionGuard.evaluate(ConfigManager.getInstance().getUid(), currentTimeSeconds());
        // Only the three decisions that end the flow act here. Any other decision, such as a
        // submit in progress, leaves the screen alone.
        if (decision == QrAccountSessionGuard.Decision.ACCOUNT_MISMATCH
                || decision == QrAccountSessionGuard.Decision.EXPIRED
                || decision == QrAccountSessionGuard.Decision.INVALID) {
            handleDecision(decision);
        }
    }

    @Override
    protected void onDestroy() {
        // With the guard cleared, callbacks that arrive after destruction fail the identity check
        // in onSubmitResult and stop there.
        authCode = "";
        sessionGuard = null;
        super.onDestroy();
    }

    private void onConfirmClick(View view) {
        submit();
    }

    private void onCancelClick(View view) {
        finish();
    }

    private void applyIntent(Intent intent) {
        // getStringExtra returns null for a missing extra, so these can be null as well as empty.
        // The TextUtils checks below treat both the same way.
        authCode = intent == null ? "" : intent.getStringExtra("auth_code");
        groupNo = intent == null ? "" : intent.getStringExtra("group_no");
        String scannerUid = intent == null ? "" : intent.getStringExtra("scanner_uid");
        String scannerName = intent == null ? "" : intent.getStringExtra("scanner_name");
        // A missing expiry is passed to the guard as 0.
        long expiresAt = intent == null ? 0L : intent.getLongExtra("expires_at", 0L);
        sessionGuard = new QrAccountSessionGuard(scannerUid, expiresAt);

        // Falls back to the scanner uid when no name is given.
        String displayName = TextUtils.isEmpty(scannerName) ? scannerUid : scannerName;
        wkVBinding.scannerTv.setText(getString(UiStrings.group_scan_confirm_scanner, displayName));
        wkVBinding.groupNameTv.setText(resolveGroupName(groupNo));
        // Confirm stays disabled unless both the code and the group number are present.
        wkVBinding.confirmBtn.setEnabled(!TextUtils.isEmpty(authCode) && !TextUtils.isEmpty(groupNo));
    }

    private long currentTimeSeconds() {
        // Whole seconds since the epoch, the unit the guard receives for the current time.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Prefers the cached group's name, then the raw id. An empty id gives a placeholder string
     * instead.
     */
    private String resolveGroupName(String channelId) {
        if (TextUtils.isEmpty(channelId)) {
            return getString(UiStrings.group_scan_unknown_group);
        }
        WKChannel channel = WKIM.getInstance().getChannelManager().getChannel(channelId, (byte) 2);
        if (channel != null && !TextUtils.isEmpty(channel.channelName)) {
            return channel.channelName;
        }
        return channelId;
    }

    private void submit() {
        // With no guard the submit counts as INVALID. Otherwise beginSubmit gets the current uid
        // and time and must return READY for the request to go out.
        QrAccountSessionGuard.Decision decision = sessionGuard == null
                ? QrAccountSessionGuard.Decision.INVALID
                : sessionGuard.beginSubmit(ConfigManager.getInstance().getUid(), currentTimeSeconds());
        if (decision != QrAccountSessionGuard.Decision.READY) {
            handleDecision(decision);
            return;
        }
        // Captured so the callback can tell whether a newer intent has replaced the guard since
        // this submit.
        QrAccountSessionGuard guard = sessionGuard;
        // Stays disabled while the request runs and is re-enabled only on a failed status.
        wkVBinding.confirmBtn.setEnabled(false);
        GroupModel.getInstance().joinByScan(groupNo, authCode, (status, msg) -> onSubmitResult(guard, status, msg));
    }

    private void handleDecision(QrAccountSessionGuard.Decision decision) {
        // Every decision that reaches here disables confirm. COMPLETED shows no toast.
        wkVBinding.confirmBtn.setEnabled(false);
        if (decision == QrAccountSessionGuard.Decision.ACCOUNT_MISMATCH) {
            showToast(getString(UiStrings.group_scan_account_mismatch));
        } else if (decision == QrAccountSessionGuard.Decision.EXPIRED) {
            showToast(getString(UiStrings.group_scan_expired));
        } else if (decision == QrAccountSessionGuard.Decision.ALREADY_SUBMITTING) {
            showToast(getString(UiStrings.group_scan_submitting));
        } else if (decision != QrAccountSessionGuard.Decision.COMPLETED) {
            showToast(getString(UiStrings.group_scan_invalid));
        }
        // Account mismatch, expiry and invalid close the screen. ALREADY_SUBMITTING and COMPLETED
        // keep it open.
        if (decision == QrAccountSessionGuard.Decision.ACCOUNT_MISMATCH
                || decision == QrAccountSessionGuard.Decision.EXPIRED
                || decision == QrAccountSessionGuard.Decision.INVALID) {
            finish();
        }
    }

    private void onConfirmResult(int code, String msg, ChannelInfoEntity channelInfo) {
        // Starts the group chat with order 0 and the flag true, then closes this screen.
        ChatLauncher.getInstance().startChat(new ChatViewRequest(this, groupNo, (byte) 2, 0L, true));
        finish();
    }

    private void onSubmitResult(QrAccountSessionGuard guard, int status, String msg) {
        // A result for a guard that has since been replaced or cleared is dropped.
        if (sessionGuard != guard) {
            return;
        }
        if (status != 200) {
            // Releasing the guard and re-enabling the button lets the user press confirm again.
            guard.releaseSubmit();
            wkVBinding.confirmBtn.setEnabled(true);
            showToast(msg);
            return;
        }
        // After a successful join, only an account mismatch stops the flow. Any other decision
        // here still goes on to completion.
        QrAccountSessionGuard.Decision confirmDecision = guard.evaluate(
                ConfigManager.getInstance().getUid(), currentTimeSeconds());
        if (confirmDecision == QrAccountSessionGuard.Decision.ACCOUNT_MISMATCH) {
            handleDecision(confirmDecision);
            return;
        }
        // The guard is marked completed before the group info request. onConfirmResult then opens
        // the chat.
        guard.markCompleted();
        GroupModel.getInstance().getChannelInfo(groupNo, this::onConfirmResult);
    }
}
