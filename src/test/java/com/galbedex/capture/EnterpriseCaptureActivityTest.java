/*
 * Drives the capture screen through the launcher singleton. One test starts capture from a chat
 * panel and hands back a recorded video file; the others open the screen from a bare host activity
 * and check how it cancels. A shared outcomes list records each callback the launcher delivers, so
 * the tests can count results and cancellations. Signed-in sessions come from a local API server,
 * and a WorkManager on a background thread carries the upload.
 */
package com.galbedex.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.await;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.chat.base.config.ConfigManager;
import com.chat.uikit.chat.ChatActivity;
import com.chat.uikit.chat.ChatActivityTest;
import com.galbedex.app.R;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKMsg;
import com.xinbida.wukongim.msgmodel.WKVideoContent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import capture.CaptureIds;
import capture.CaptureResult;
import capture.CaptureStrings;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class EnterpriseCaptureActivityTest {
    /**
     * Filled by the callback passed in launch, with one entry per result or cancellation.
     */
    private final List<String> outcomes = new ArrayList<>();

    /**
     * Starts capture from a plain host activity, then builds the capture activity from the intent
     * the launcher started, so the screen reports to the callback registered here.
     */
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
    public void aCapturedVideoBecomesAVideoMessageOfTheChatThatUploads() throws Exception {
        ApiServer server = ApiServer.start();
        String uid = UUID.randomUUID().toString();
        ConfigManager.getInstance().setToken(server.openSession(uid));
        ConfigManager.getInstance().setUid(uid);
        // Replaces the WorkManager instance with one whose work runs on a single background
        // thread, so the upload goes on while the test waits on the main looper.
        Configuration configuration = new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        String channel = UUID.randomUUID().toString();
        ChatActivity chat = ChatActivityTest.openPanel(channel, (byte) 1);
        // Taps the chat panel's capture entry, which must start the capture activity.
        ChatActivityTest.panelEntry(chat, "拍摄").performClick();
        assertEquals(EnterpriseCaptureActivity.class.getName(),
                shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        File video = File.createTempFile("capture", ".mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Hands the file back through the launcher as if the capture screen had finished, then
        // idles the main looper so the chat posts the message.
        CaptureLauncher.getInstance().notifyResult(new CaptureResult(2, video.getAbsolutePath()));
        shadowOf(Looper.getMainLooper()).idle();

        WKMsg msg = WKIM.getInstance().getMsgManager().getChannelMessages(channel, (byte) 1).get(0);
        WKVideoContent content = (WKVideoContent) msg.baseContentMsgModel;
        assertEquals(uid, msg.fromUID);
        assertEquals(video.getAbsolutePath(), content.localPath);
        RecyclerView list = chat.findViewById(R.id.chat_messages);
        assertEquals(1, list.getAdapter().getItemCount());
        // While the upload runs, the message row shows its progress view.
        View progress = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.progressView);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The upload must set the content's URL and hide the progress view, and the stored message
        // JSON must carry that same URL.
        await(() -> content.url != null && !content.url.isEmpty() && progress.getVisibility() == View.GONE);
        assertEquals(content.url, new JSONObject(msg.content).getString("url"));
    }

    @Test
    public void withoutACameraTheScreenSaysSoAndClosingCancelsOnce() throws Exception {
        // Granting the camera permission skips the request, so the screen goes straight to opening
        // a camera; that fails here and raises the failure toast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        EnterpriseCaptureActivity activity = launch();
        String failed = activity.getString(CaptureStrings.camera_start_failed);
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

        // Closing by the button and then by a back press must report a single cancellation.
        activity.findViewById(CaptureIds.close_button).performClick();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(List.of("cancelled"), outcomes);
    }

    @Test
    public void deniedCameraPermissionCancels() {
        EnterpriseCaptureActivity activity = launch();
        // Without a granted permission the screen requests it with code 7001. Answering with a
        // denial shows the denied toast, finishes the screen and cancels.
        assertEquals(7001, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(7001, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(CaptureStrings.camera_permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(List.of("cancelled"), outcomes);
    }
}
