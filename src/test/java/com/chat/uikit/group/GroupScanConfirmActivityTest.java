/*
 * Checks GroupScanConfirmActivity as a QR scanner starts it: the intent carries the server-issued
 * auth code, group, scanner uid and name, and an expiry in seconds. A valid code for the signed-in
 * user joins on confirm, caches the group's name and opens the chat. An expired code, or one whose
 * scanner uid differs from the user, closes the screen without a tap. A code the server bound to
 * another account keeps the screen open and re-enables the button.
 */
package com.chat.uikit.group;

import static testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.chat.base.config.ConfigManager;
import com.chat.uikit.chat.ChatActivity;
import com.galbedex.app.R;
import com.xinbida.wukongim.WKIM;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class GroupScanConfirmActivityTest {
    private ApiServer server;
    private final String uid = UUID.randomUUID().toString();
    private final String group = UUID.randomUUID().toString();
    /**
     * Seconds, matching the expires_at extra and the expiry given to issueScanCode.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void signIn() throws Exception {
        server = ApiServer.start();
        ConfigManager.getInstance().setToken(server.openSession(uid));
        ConfigManager.getInstance().setUid(uid);
        // Created with only owner as member, so uid is not in the group before any join.
        server.chat.createGroup(group, "读书会", "owner");
    }

    /** The screen as a QR scanner starts it. */
    private GroupScanConfirmActivity scanned(String authCode, String scannerUid, long expiresAt) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupScanConfirmActivity.class)
                .putExtra("auth_code", authCode).putExtra("group_no", group)
                .putExtra("scanner_uid", scannerUid).putExtra("scanner_name", "我").putExtra("expires_at", expiresAt);
        return Robolectric.buildActivity(GroupScanConfirmActivity.class, intent).setup().get();
    }

    @Test
    public void joinWithinExpiryForTheBoundAccountJoinsAndOpensTheChat() throws Exception {
        // The server binds the code to uid for 300 seconds, and the extras agree with it.
        GroupScanConfirmActivity activity = scanned(server.chat.issueScanCode(group, uid, now + 300), uid, now + 300);
        assertEquals("扫码账号：我", ((TextView) activity.findViewById(R.id.scannerTv)).getText().toString());
        activity.findViewById(R.id.confirmBtn).performClick();
        // The join completes asynchronously; the test waits until the screen finishes.
        await(activity::isFinishing);
        assertTrue(server.chat.isMember(group, uid));
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(group, chat.getStringExtra("channel_id"));
        assertEquals(2, chat.getByteExtra("channel_type", (byte) 0));
        // The group's name is expected in the local channel cache after joining.
        assertEquals("读书会", WKIM.getInstance().getChannelManager().getChannel(group, (byte) 2).channelName);
    }

    @Test
    public void expiredCodeClosesTheScreen() {
        // Expiry one second in the past; idling is enough for the screen to close, with no tap.
        GroupScanConfirmActivity activity = scanned(server.chat.issueScanCode(group, uid, now - 1), uid, now - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals("二维码已过期", ShadowToast.getTextOfLatestToast());
        assertFalse(server.chat.isMember(group, uid));
    }

    @Test
    public void codeOfAnotherAccountClosesTheScreen() {
        // The extras name other, not the signed-in uid, so the screen closes without a tap.
        GroupScanConfirmActivity activity = scanned(server.chat.issueScanCode(group, "other", now + 300), "other", now + 300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals("二维码不属于当前账号", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverRefusalKeepsTheScreenAndAllowsAnotherTry() throws Exception {
        // The server bound the code to another account, whatever the scanner's extras say.
        GroupScanConfirmActivity activity = scanned(server.chat.issueScanCode(group, "other", now + 300), uid, now + 300);
        Button confirm = activity.findViewById(R.id.confirmBtn);
        confirm.performClick();
        // The button is disabled while the join is pending and re-enabled once the server refuses.
        assertFalse(confirm.isEnabled());
        await(confirm::isEnabled);
        assertEquals("二维码不属于当前账号", ShadowToast.getTextOfLatestToast());
        // Unlike the local checks above, a server refusal leaves the screen open for another try.
        assertFalse(activity.isFinishing());
        assertFalse(server.chat.isMember(group, uid));
    }
}
