package com.galbedex.diagnostics;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class ExitReasonReporter {
    private final Context appContext;
    private final CrashReportSpool spool;

    ExitReasonReporter(Context context, CrashReportSpool spool) {
        this.appContext = context.getApplicationContext();
        this.spool = spool;
    }

    private static boolean isReportableReason(int reason) {
        return reason == ApplicationExitInfo.REASON_CRASH
                || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                || reason == ApplicationExitInfo.REASON_ANR
                || reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE
                || reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
                || reason == ApplicationExitInfo.REASON_LOW_MEMORY;
    }

    static boolean isAfterWatermark(long reasonTimestamp, long watermark, long sessionActivatedAt) {
        return reasonTimestamp > watermark && reasonTimestamp >= sessionActivatedAt;
    }

    private static boolean shouldContinue(BooleanSupplier continuity) {
        if (continuity == null || Thread.currentThread().isInterrupted()) {
            return false;
        }
        try {
            return continuity.getAsBoolean();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String watermarkKey(String scopeKey, String processName) {
        return "watermark_" + TextSanitizer.sha256Hex(scopeKey + '\u0000' + processName);
    }

    void reportExitReasons(
            String ownerUid,
            String originSha256,
            String policyVersion,
            String buildId,
            String processName,
            long sessionActivatedAt,
            BooleanSupplier continuity
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || ownerUid == null || ownerUid.isEmpty()
                || !shouldContinue(continuity)) {
            return;
        }
        try {
            ActivityManager activityManager = (ActivityManager) appContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return;
            }
            SharedPreferences prefs = appContext.getSharedPreferences(
                    "enterprise_diagnostics_exit_watermark", Context.MODE_PRIVATE);
            String scope = ConsentStore.scopeKey(ownerUid, originSha256, policyVersion);
            if (scope.isEmpty() || sessionActivatedAt <= 0L) {
                return;
            }
            String key = watermarkKey(scope, processName);
            long watermark = prefs.getLong(key, 0L);
            List<ApplicationExitInfo> exits =
                    activityManager.getHistoricalProcessExitReasons(appContext.getPackageName(), 0, 16);
            if (exits == null) {
                return;
            }
            List<ApplicationExitInfo> ordered = new ArrayList<>(exits);
            ordered.sort(Comparator.comparingLong(ApplicationExitInfo::getTimestamp));
            Set<String> seen = new HashSet<>();
            long newWatermark = watermark;
            for (ApplicationExitInfo exitInfo : ordered) {
                if (!shouldContinue(continuity)) {
                    break;
                }
                if (exitInfo == null || exitInfo.getTimestamp() <= watermark) {
                    continue;
                }
                if (!isAfterWatermark(exitInfo.getTimestamp(), watermark, sessionActivatedAt)
                        || !isReportableReason(exitInfo.getReason())) {
                    newWatermark = Math.max(newWatermark, exitInfo.getTimestamp());
                    continue;
                }
                String fingerprint = exitInfo.getProcessName() + ':' + exitInfo.getTimestamp() + ':'
                        + exitInfo.getReason() + ':' + exitInfo.getStatus();
                if (!seen.add(fingerprint)) {
                    newWatermark = Math.max(newWatermark, exitInfo.getTimestamp());
                    continue;
                }
                // A Java crash already spooled by the uncaught handler is not reported twice.
                if (exitInfo.getReason() == ApplicationExitInfo.REASON_CRASH
                        && spool.hasRecentUncaught(ownerUid, originSha256, policyVersion,
                        exitInfo.getTimestamp(), 10_000L)) {
                    newWatermark = Math.max(newWatermark, exitInfo.getTimestamp());
                    continue;
                }
                JSONObject payload =
                        ReportJsonBuilder.buildExitReport(appContext, buildId, exitInfo.getProcessName(), exitInfo);
                if (!shouldContinue(continuity)) {
                    break;
                }
                if (!spool.saveReport(ownerUid, originSha256, policyVersion, payload)) {
                    break;
                }
                if (!shouldContinue(continuity)) {
                    spool.purgeForOrigin(ownerUid, originSha256);
                    break;
                }
                newWatermark = Math.max(newWatermark, exitInfo.getTimestamp());
            }
            if (newWatermark > watermark) {
                prefs.edit().putLong(key, newWatermark).commit();
            }
        } catch (Throwable ignored) {
        }
    }
}
