package com.galbedex.diagnostics;

import android.app.Activity;
import android.app.AlertDialog;

import com.galbedex.app.R;

/**
 * The privacy policy, shown at launch while it has not been accepted in its current version and
 * URL; accepting it records the acceptance and starts crash diagnostics.
 */
public final class PrivacyPolicyDialog {
    private PrivacyPolicyDialog() {
    }

    public static void showIfNeeded(Activity activity) {
        String version = activity.getString(R.string.privacy_policy_version);
        String url = activity.getString(R.string.privacy_policy_url);
        if (!DiagnosticsManager.isConsentRevoked(activity, version, url)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("隐私政策")
                .setMessage("请阅读并同意隐私政策（版本 " + version + "）：\n" + url)
                .setPositiveButton("同意", (dialog, which) -> {
                    DiagnosticsManager.recordConsent(activity, version, url);
                    DiagnosticsManager.getInstance().startMonitoring();
                })
                .setNegativeButton("不同意", null)
                .show();
    }
}
