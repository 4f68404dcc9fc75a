/*
 * Calls LoginModel directly for the account operations the screens don't cover. Before each test,
 * a fresh account is registered, which leaves it signed in. Every callback appends to results, and
 * await(count) runs the main looper for up to 10 s until that many entries have arrived, then
 * requires exactly that many.
 */
package login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.chat.base.config.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import app.network.BaseObserver;
import server.ApiServer;

/** The account calls of LoginModel that no screen of the first commit makes. */
@RunWith(RobolectricTestRunner.class)
public class LoginModelTest {
    private ApiServer server;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        server = ApiServer.start();
        // The account is the first 11 characters of a random UUID, so each test gets a new
        // account.
        LoginModel.getInstance().register(UUID.randomUUID().toString().substring(0, 11), "Approver", "secret1", "",
                (code, msg, user) -> results.add(code));
        await(1);
        // The registration code is cleared so that each test counts its own callbacks from zero.
        results.clear();
    }

    private void await(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (results.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A count that is still short when the time runs out fails here, with the count that did
        // arrive.
        assertEquals(count, results.size());
    }

    @Test
    public void signedInDeviceApprovesAnotherDevicesLogin() throws Exception {
        String approver = ConfigManager.getInstance().getUid();
        // The signed-in device fetches an auth code, and then, as the approver, grants the login
        // that this code stands for.
        LoginModel.getInstance().fetchThirdAuthCode((code, msg, token) -> results.add(token));
        await(1);
        String authCode = (String) results.get(0);
        LoginModel.getInstance().grantLogin(authCode, (code, msg) -> results.add(code));
        await(2);
        assertEquals(200, results.get(1));

        // With the session ended, checking the granted code signs this device in as the approver:
        // the uid comes back equal and a token is stored.
        BaseObserver.endSession();
        LoginModel.getInstance().checkThirdLogin(authCode, (code, msg) -> results.add(code));
        await(3);
        assertEquals(200, results.get(2));
        assertEquals(approver, ConfigManager.getInstance().getUid());
        assertTrue(!ConfigManager.getInstance().getToken().isEmpty());
    }

    @Test
    public void ownAvatarIsUploadedAndSetOnTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The WorkManager is set up with a single-thread executor, so any work the upload
        // schedules runs during the test.
        Configuration configuration = new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        File avatar = new File(context.getCacheDir(), "avatar.jpg");
        // Four bytes are enough for the server to store a non-empty avatar.
        Files.write(avatar.toPath(), new byte[] {1, 2, 3, 4});
        LoginModel.getInstance().uploadAvatar(avatar.getAbsolutePath(), code -> results.add(code));
        await(1);
        assertEquals(200, results.get(0));
        assertTrue(server.login.avatarOf(ConfigManager.getInstance().getUid()).length() > 0);
    }

    @Test
    public void pcQuitAndSettingsReachTheServer() throws Exception {
        String uid = ConfigManager.getInstance().getUid();
        // The three calls are issued together, and all three must answer 200, the setting changes
        // being stored on the server.
        LoginModel.getInstance().quitPc((code, msg) -> results.add(code));
        LoginModel.getInstance().updateUserSetting("name", "Neo", (code, msg) -> results.add(code));
        LoginModel.getInstance().updateIntSetting("new_msg_notice", 0, (code, msg) -> results.add(code));
        await(3);
        assertEquals(List.of(200, 200, 200), results);
        assertEquals("Neo", server.login.setting(uid, "name"));
        // The notice setting is kept as the integer 0, not as a string.
        assertEquals(0, server.login.setting(uid, "new_msg_notice"));
    }
}
