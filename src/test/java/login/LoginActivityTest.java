/*
 * Drives LoginActivity under Robolectric against an ApiServer started before each test. The flows
 * covered are registration, password login, the SMS check on a new device, the captcha and then
 * the wait after repeated wrong passwords, the SMS password reset, and routing through
 * HomeActivity, including logout. The helpers type into views, click them and read the message
 * view. The waits run the main looper until a condition holds. Each flow begins with register,
 * which ends the session it opens and builds a fresh LoginActivity, so the step that follows
 * starts signed out.
 */
package login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.await;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.chat.base.config.ConfigManager;
import com.galbedex.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import app.HomeActivity;
import app.network.BaseObserver;
import endpoint.EndpointManager;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private ApiServer server;
    private String phone;
    private LoginActivity activity;

    @Before
    public void start() throws Exception {
        server = ApiServer.start();
        // The hash masked with 0x3ffffff lies in 0..67108863, below 89999999, so the modulo leaves
        // it unchanged and the suffix lies in 10000000..77108863. A masked value of 5, for
        // example, gives 13810000005, an 11-digit number that differs from test to test.
        phone = "138" + (10000000 + (UUID.randomUUID().hashCode() & 0x3ffffff) % 89999999);
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Typing waits until the zone spinner holds its 3 entries.
        await(() -> ((Spinner) activity.findViewById(R.id.login_zone)).getCount() == 3);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String message() {
        return ((TextView) activity.findViewById(R.id.login_message)).getText().toString();
    }

    /**
     * peekNextStartedActivity leaves the intent queued, so this wait can be repeated; once Home is
     * seen, a non-empty stored token must also be present.
     */
    private void awaitHome() throws InterruptedException {
        await(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && HomeActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertFalse(ConfigManager.getInstance().getToken().isEmpty());
    }

    private void register(String password) throws InterruptedException {
        // Switches the screen to registration before the name field is filled in.
        click(R.id.login_to_register);
        type(R.id.login_account, phone);
        type(R.id.login_name, "Tester");
        type(R.id.login_password, password);
        click(R.id.login_submit);
        awaitHome();
        // Takes the Home intent off the queue, so later waits only see activities started after
        // this point.
        shadowOf(activity).getNextStartedActivity();
        // Ending the session clears the token, so the next login has to go through the screen
        // again.
        BaseObserver.endSession();
        // The home screen that ending the session returns to.
        shadowOf(activity).getNextStartedActivity();
        // A new LoginActivity is built so the login that follows starts on the login screen, not
        // the registration screen.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void login(String password) {
        type(R.id.login_account, phone);
        type(R.id.login_password, password);
        click(R.id.login_submit);
    }

    @Test
    public void registerThenPasswordLoginOpensHome() throws Exception {
        register("secret1");
        login("secret1");
        awaitHome();
    }

    @Test
    public void newDeviceConfirmsThePhoneBySms() throws Exception {
        register("secret1");
        // With the "device" preferences wiped, the next login of the same account is treated as
        // coming from a new device, which must be confirmed by SMS.
        RuntimeEnvironment.getApplication().getSharedPreferences("device", Context.MODE_PRIVATE).edit().clear().commit();
        login("secret1");
        await(() -> message().startsWith("新设备登录"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_code).getVisibility());
        click(R.id.login_send_code);
        await(() -> message().equals("验证码已发送"));
        Button countdown = activity.findViewById(R.id.login_send_code);
        // After a code is sent, the send button counts down and stays disabled until the countdown
        // ends.
        await(() -> countdown.getText().toString().startsWith("重新发送 "));
        assertFalse(countdown.isEnabled());
        // The test server reports the code it issued for this phone, standing in for reading the
        // SMS.
        type(R.id.login_code, server.login.smsCodeFor(phone));
        click(R.id.login_submit);
        awaitHome();
    }

    /** One login attempt; returns the message it ends with. */
    private String attempt(String password) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.login_message)).setText("");
        // The message was cleared just above, so the wait below can only end on this attempt's own
        // reply.
        login(password);
        await(() -> !message().isEmpty());
        return message();
    }

    @Test
    public void repeatedWrongPasswordsAskForTheCaptchaThenForAWait() throws Exception {
        register("secret1");
        // Each of the first three wrong passwords gets the plain wrong-credentials message.
        for (int i = 0; i < 3; i++) {
            assertEquals("账号或密码错误", attempt("wrong"));
        }
        // After three failures, even the right password is refused until the captcha is answered,
        // and the captcha image is shown.
        assertEquals("请输入图形验证码", attempt("secret1"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_captcha_image).getVisibility());
        type(R.id.login_captcha_answer, server.login.lastCaptchaAnswer());
        click(R.id.login_submit);
        awaitHome();

        // A successful login does not spare the next failures: three more wrong passwords lead
        // back to the captcha.
        for (int i = 0; i < 3; i++) {
            attempt("wrong");
        }
        String last = "";
        // Wrong passwords with a wrong captcha answer are tried at most four times, stopping as
        // soon as the message asks for a wait.
        for (int i = 0; i < 4 && !last.contains("秒后重试"); i++) {
            type(R.id.login_captcha_answer, "0");
            last = attempt("wrong");
        }
        // The wait message must give a number of seconds; the last message is shown if the match
        // fails.
        assertTrue(last, last.matches("登录尝试过于频繁，请约 \\d+ 秒后重试"));
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
        register("secret1");
        // The forgotten-password screen sends its code to the typed phone, then takes the code and
        // the new password in one submit.
        click(R.id.login_to_forgot);
        type(R.id.login_account, phone);
        click(R.id.login_send_code);
        await(() -> message().equals("验证码已发送"));
        type(R.id.login_code, server.login.smsCodeFor(phone));
        type(R.id.login_password, "secret2");
        click(R.id.login_submit);
        await(() -> message().equals("密码已重置，请重新登录"));
        login("secret2");
        awaitHome();
    }

    @Test
    public void launcherRoutesBySessionAndLogOutEndsIt() throws Exception {
        // Without a session, HomeActivity at once starts LoginActivity.
        Intent toLogin = shadowOf(Robolectric.buildActivity(HomeActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        register("secret1");
        login("secret1");
        awaitHome();
        String token = ConfigManager.getInstance().getToken();
        String[] tokenBeforeLogout = {null};
        // This endpoint is called during logout; it records the token seen at that moment, and the
        // assertion below requires the old token, so the hook must run before the token is
        // cleared.
        EndpointManager.getInstance().register("enterprise_diagnostics_before_logout",
                p -> tokenBeforeLogout[0] = ConfigManager.getInstance().getToken());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        android.view.ViewGroup entries = home.findViewById(R.id.home_entries);
        // The last entry in the home list is the logout entry.
        entries.getChildAt(entries.getChildCount() - 1).performClick();
        assertEquals(token, tokenBeforeLogout[0]);
        assertEquals("", ConfigManager.getInstance().getToken());
        // Logout restarts HomeActivity, and that new Home, having no token, routes to
        // LoginActivity again.
        Intent again = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), shadowOf(Robolectric.buildActivity(HomeActivity.class, again).setup().get())
                .getNextStartedActivity().getComponent().getClassName());
    }
}
