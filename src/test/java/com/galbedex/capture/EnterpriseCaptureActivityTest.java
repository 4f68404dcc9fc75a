package com.galbedex.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import capture.CaptureIds;
import capture.CaptureResult;
import capture.CaptureStrings;

@RunWith(RobolectricTestRunner.class)
public class EnterpriseCaptureActivityTest {
    private final List<String> outcomes = new ArrayList<>();

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private EnterpriseCaptureActivity launch() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CaptureLauncher.getInstance().start(host, new CaptureLauncher.CaptureCallback() {
            @Override
            public void onResult(CaptureResult result) {
                outcomes.add("result");
            }

            @Override
            public void onCancelled() {
                outcomes.add("cancelled");
            }
        });
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(EnterpriseCaptureActivity.class, started).setup().get();
    }

    @Test
    public void withoutACameraTheScreenSaysSoAndClosingCancelsOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        EnterpriseCaptureActivity activity = launch();
        String failed = activity.getString(CaptureStrings.camera_start_failed);
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(CaptureIds.close_button).performClick();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(List.of("cancelled"), outcomes);
    }

    @Test
    public void deniedCameraPermissionCancels() {
        EnterpriseCaptureActivity activity = launch();
        assertEquals(7001, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(7001, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(CaptureStrings.camera_permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(List.of("cancelled"), outcomes);
    }
}
