/*
 * Builds the JSON report objects that the crash handler and exit reporter hand to the spool. One
 * report describes an uncaught Java throwable and the other describes an ApplicationExitInfo
 * record. Both share an envelope with a random report_id, a source tag, a timestamp, and app,
 * device and runtime sections, then add a failure object and exit_info. Free text passes through
 * TextSanitizer with a length cap for each field. trimToLimit shrinks a finished report to a byte
 * budget by dropping stack frames and then cause classes.
 */
package com.galbedex.diagnostics;

import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class ReportJsonBuilder {
    static JSONObject buildUncaughtReport(
            Context appContext,
            String buildId,
            String processName,
            boolean foreground,
            Thread thread,
            Throwable throwable,
            long occurredAtMs
    ) throws JSONException {
        // is_main_thread is true only when the crashing thread is the main looper's thread.
        JSONObject root = buildEnvelope(appContext, buildId, "java_uncaught", processName, foreground,
                thread != null && thread == appContext.getMainLooper().getThread(), occurredAtMs);
        root.put("failure", buildFailure(throwable));
        // exit_info is set to an explicit JSON null so both report kinds carry the same keys.
        root.put("exit_info", JSONObject.NULL);
        return root;
    }

    static JSONObject buildExitReport(
            Context appContext,
            String buildId,
            String processName,
            ApplicationExitInfo exitInfo
    ) throws JSONException {
        // Exit records carry no foreground or thread information, so both flags are false.
        // occurred_at_ms takes the exit timestamp, which the spool's duplicate check compares
        // against.
        JSONObject root = buildEnvelope(appContext, buildId, "application_exit", processName, false, false,
                exitInfo.getTimestamp());
        // The failure object keeps the uncaught-report shape, with empty arrays and no truncation.
        JSONObject failure = new JSONObject();
        failure.put("exception_class", "android.app.ApplicationExitInfo");
        failure.put("cause_classes", new JSONArray());
        failure.put("frames", new JSONArray());
        failure.put("stack_truncated", false);
        root.put("failure", failure);
        JSONObject exitJson = new JSONObject();
        exitJson.put("reason", exitInfo.getReason());
        exitJson.put("status", exitInfo.getStatus());
        exitJson.put("importance", exitInfo.getImportance());
        // Memory figures are clamped to non-negative values.
        exitJson.put("pss_kb", Math.max(0L, exitInfo.getPss()));
        exitJson.put("rss_kb", Math.max(0L, exitInfo.getRss()));
        root.put("exit_info", exitJson);
        return root;
    }

    private static JSONObject buildEnvelope(
            Context appContext,
            String buildId,
            String source,
            String processName,
            boolean foreground,
            boolean onMainThread,
            long occurredAtMs
    ) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("schema_version", 1);
        root.put("report_id", UUID.randomUUID().toString());
        root.put("source", source);
        root.put("occurred_at_ms", occurredAtMs);

        JSONObject app = new JSONObject();
        app.put("package_name", appContext.getPackageName());
        // Defaults are written first so the keys exist even if the package lookup below throws.
        app.put("version_name", "");
        app.put("version_code", 0L);
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            app.put("version_name", info.versionName == null ? "" : info.versionName);
            // getLongVersionCode exists from API 28. Older releases fall back to the int
            // versionCode.
            app.put("version_code", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode);
        } catch (Exception ignored) {
        }
        app.put("build_id", TextSanitizer.sanitizeText(buildId, 64));
        root.put("app", app);

        JSONObject device = new JSONObject();
        device.put("manufacturer", TextSanitizer.sanitizeText(Build.MANUFACTURER, 64));
        device.put("model", TextSanitizer.sanitizeText(Build.MODEL, 96));
        device.put("api_level", Build.VERSION.SDK_INT);
        device.put("os_release", TextSanitizer.sanitizeText(Build.VERSION.RELEASE, 32));
        // An empty string is used when no ABI list is available.
        String abi = Build.SUPPORTED_ABIS == null || Build.SUPPORTED_ABIS.length == 0
                ? "" : Build.SUPPORTED_ABIS[0];
        device.put("primary_abi", TextSanitizer.sanitizeText(abi, 32));
        root.put("device", device);

        JSONObject runtime = new JSONObject();
        runtime.put("process", processKind(appContext.getPackageName(), processName));
        runtime.put("app_state", foreground ? "foreground" : "background");
        runtime.put("is_main_thread", onMainThread);
        runtime.put("uptime_ms", Math.max(0L, SystemClock.elapsedRealtime()));
        root.put("runtime", runtime);
        return root;
    }

    /**
     * Removes frames from the end of the flat frame list one at a time and re-serializes after
     * each removal. It then removes causes but always keeps the first. Example: at 50000 bytes
     * with about 200 bytes per frame and a 49152-byte budget, four removals leave 49200 bytes and
     * a fifth leaves 49000. If the report is still too large, it is returned over budget.
     */
    static JSONObject trimToLimit(JSONObject root, int maxBytes) throws JSONException {
        if (root == null || maxBytes <= 0) {
            return root;
        }
        JSONObject failure = root.optJSONObject("failure");
        if (failure == null) {
            return root;
        }
        boolean trimmed = false;
        JSONArray frames = failure.optJSONArray("frames");
        while (byteSize(root) > maxBytes && frames != null && frames.length() > 0) {
            frames.remove(frames.length() - 1);
            trimmed = true;
        }
        JSONArray causes = failure.optJSONArray("cause_classes");
        while (byteSize(root) > maxBytes && causes != null && causes.length() > 1) {
            causes.remove(causes.length() - 1);
            trimmed = true;
        }
        if (trimmed) {
            failure.put("stack_truncated", true);
        }
        return root;
    }

    /**
     * Walks the cause chain for up to 8 throwables and adds every frame into one flat list, capped
     * at 128 frames in total. Example: 100 frames plus a cause with 50 frames gives 100 + 28
     * frames and stack_truncated true. After the cap, later causes still add their class names but
     * no frames.
     */
    static JSONObject buildFailure(Throwable throwable) throws JSONException {
        JSONObject failure = new JSONObject();
        failure.put("exception_class",
                throwable == null ? "" : TextSanitizer.redactQualifiedName(throwable.getClass().getName(), 200));
        JSONArray causes = new JSONArray();
        JSONArray frames = new JSONArray();
        boolean truncated = false;
        Throwable current = throwable;
        int causeCount = 0;
        int frameTotal = 0;
        List<Throwable> seen = new ArrayList<>();
        while (current != null && causeCount < 8) {
            // Throwable uses identity equality, so this catches a cause chain that loops back on
            // itself.
            if (seen.contains(current)) {
                truncated = true;
                break;
            }
            seen.add(current);
            causes.put(TextSanitizer.redactQualifiedName(current.getClass().getName(), 200));
            StackTraceElement[] stack = current.getStackTrace();
            if (stack != null) {
                for (StackTraceElement element : stack) {
                    if (frameTotal >= 128) {
                        truncated = true;
                        break;
                    }
                    JSONObject frame = new JSONObject();
                    frame.put("class_name", TextSanitizer.redactQualifiedName(element.getClassName(), 200));
                    frame.put("method_name", TextSanitizer.redactMethodName(element.getMethodName(), 120));
                    frame.put("file_name", TextSanitizer.sanitizeFileName(element.getFileName(), 120));
                    frame.put("line_number", element.getLineNumber());
                    frame.put("native", element.isNativeMethod());
                    frames.put(frame);
                    frameTotal++;
                }
            }
            current = current.getCause();
            causeCount++;
        }
        // A remaining cause after 8 links also marks the stack as truncated.
        truncated = truncated || current != null;
        failure.put("cause_classes", causes);
        failure.put("frames", frames);
        failure.put("stack_truncated", truncated);
        return failure;
    }

    private static int byteSize(JSONObject json) {
        // Measures the serialized UTF-8 size, which is the same measure saveReport applies.
        return json.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    private static String processKind(String packageName, String processName) {
        // A null, empty or package-equal process name counts as the main process. Unknown suffixes
        // map to "other".
        if (processName == null || processName.isEmpty() || processName.equals(packageName)) {
            return "main";
        }
        if (processName.equals(packageName + ":pushservice")) {
            return "pushservice";
        }
        if (processName.equals(packageName + ":dexopt")) {
            return "dexopt";
        }
        return "other";
    }
}
