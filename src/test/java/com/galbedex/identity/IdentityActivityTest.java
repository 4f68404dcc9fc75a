/*
 * Walks the identity verification screen through loading, drafting, photo uploads, submission and
 * a server-side rejection, against the local API server. Each test signs in a new user and
 * installs a fresh WorkManager so photo uploads run on a background thread. Helpers open the
 * screen and wait for a given status title, fill in the form to create a draft, and answer the
 * document picker with a generated PNG served from a registered content URI. The server's identity
 * record for the user is checked alongside the screen's texts.
 */
package com.galbedex.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.await;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.chat.base.config.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class IdentityActivityTest {
    private ApiServer server;
    private String uid;

    @Before
    public void signIn() throws Exception {
        server = ApiServer.start();
        uid = UUID.randomUUID().toString();
        ConfigManager.getInstance().setToken(server.openSession(uid));
        ConfigManager.getInstance().setUid(uid);
        // A fresh WorkManager over an in-memory database, running the uploads on a background thread.
        Context context = RuntimeEnvironment.getApplication();
        Configuration configuration = new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits for the status title, because the record loads asynchronously after the screen starts.
     */
    private static IdentityActivity open(String status) throws InterruptedException {
        IdentityActivity activity = Robolectric.buildActivity(IdentityActivity.class).setup().get();
        await(() -> status.equals(text(activity, R.id.identity_status_title)));
        return activity;
    }

    /** Types the name and number and taps the primary button ("下一步"). */
    private static void startDraft(IdentityActivity activity, String idNumber) {
        ((EditText) activity.findViewById(R.id.identity_name_input)).setText("张三");
        ((EditText) activity.findViewById(R.id.identity_id_number_input)).setText(idNumber);
        activity.findViewById(R.id.identity_submit_button).performClick();
    }

    /** Waits for the picker the screen opens, answers it with a photo, and waits for the slot to show it uploaded. */
    private static void pickPhoto(IdentityActivity activity, int requestCode, int statusId) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // The picker is started asynchronously, so this waits until one is queued before taking
        // it.
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(requestCode, picker.requestCode);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 320 by 200 PNG is enough image data for the upload.
        ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri photo = Uri.parse("content://photos/" + requestCode);
        // The content resolver serves the PNG bytes for this URI, so the screen can read the
        // picked photo.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // The slot's status shows the uploaded mark only after the background upload finishes.
        await(() -> "已上传  ✓".equals(text(activity, statusId)));
    }

    @Test
    public void failedLoadOffersAReload() throws Exception {
        // A token the server rejects makes the first load fail.
        ConfigManager.getInstance().setToken("expired");
        IdentityActivity activity = open("加载失败");
        await(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("重新加载", text(activity, R.id.identity_submit_button));
        // With a valid session again, the same button reloads the record.
        ConfigManager.getInstance().setToken(server.openSession(uid));
        activity.findViewById(R.id.identity_submit_button).performClick();
        await(() -> "未认证".equals(text(activity, R.id.identity_status_title)));
        assertEquals("下一步", text(activity, R.id.identity_submit_button));
    }

    @Test
    public void draftIsCreatedAndShownWithThePickerOpen() throws Exception {
        IdentityActivity activity = open("未认证");
        // The window is marked secure, which keeps its contents out of screenshots.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // Entered with a lowercase final x.
        startDraft(activity, "11010519491231002x");
        await(() -> "待提交".equals(text(activity, R.id.identity_status_title)));
        assertEquals("draft", server.identity.current(uid).getString("status"));
        // The server reports the number masked: the first three and last four characters kept, the
        // x uppercased, and eleven asterisks between them.
        assertEquals("110***********002X", server.identity.current(uid).getString("id_number_masked"));
        assertEquals("已上传 0/2 项", text(activity, R.id.identity_hint_text));
        assertEquals(View.GONE, activity.findViewById(R.id.identity_handheld_upload).getVisibility());
        assertFalse(activity.findViewById(R.id.identity_submit_button).isEnabled());
        // Creating the draft opens the picker for the front photo with request code 3101.
        assertEquals(3101, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void uploadedFrontAndBackSubmitToPendingAndARejectionShowsItsNote() throws Exception {
        IdentityActivity activity = open("未认证");
        startDraft(activity, "11010519491231002X");
        pickPhoto(activity, 3101, R.id.identity_front_status);
        assertEquals("已上传 1/2 项", text(activity, R.id.identity_hint_text));
        // The back slot uses request code 3102.
        activity.findViewById(R.id.identity_back_upload).performClick();
        pickPhoto(activity, 3102, R.id.identity_back_status);
        assertEquals("资料已完整，可以提交审核", text(activity, R.id.identity_hint_text));
        assertTrue(activity.findViewById(R.id.identity_submit_button).isEnabled());

        activity.findViewById(R.id.identity_submit_button).performClick();
        await(() -> "审核中".equals(text(activity, R.id.identity_status_title)));
        assertEquals("pending", server.identity.current(uid).getString("status"));
        // Once pending, the action panel is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.identity_action_panel).getVisibility());
        assertTrue(text(activity, R.id.identity_timestamp_text).startsWith("提交时间　20"));

        // The server rejects with a note. A newly opened screen then shows the rejected state with
        // that note and a button to verify again.
        server.identity.review(uid, false, "证件照片不清晰，请重新拍摄");
        IdentityActivity rejected = open("未通过");
        assertEquals(View.VISIBLE, rejected.findViewById(R.id.identity_rejection_panel).getVisibility());
        assertEquals("证件照片不清晰，请重新拍摄", text(rejected, R.id.identity_rejection_note));
        assertEquals("重新认证", text(rejected, R.id.identity_submit_button));
    }

    @Test
    public void idNumberOfAnotherLengthIsRefused() throws Exception {
        IdentityActivity activity = open("未认证");
        // A 16-character number fails the length check, so no draft is made, no picker opens and
        // the server holds no record.
        startDraft(activity, "1101051949123100");
        // Idles the main looper so any posted work has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请输入18位身份证号码",
                String.valueOf(((EditText) activity.findViewById(R.id.identity_id_number_input)).getError()));
        assertEquals("未认证", text(activity, R.id.identity_status_title));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(server.identity.current(uid));
    }
}
