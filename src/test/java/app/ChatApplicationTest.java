/*
 * A Robolectric test in two parts. It first checks the Application's start-up state:
 * AccountManager holds the application context and a handler, and ViewUtils' density matches the
 * display. Then, with a session token set, it checks that the launcher intent targets
 * HomeActivity, that the first entry shows the app name, and that clicking the second entry starts
 * CheckinActivity.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.chat.base.config.ConfigManager;
import com.galbedex.app.R;
import com.galbedex.checkin.CheckinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.ViewUtils;
import core.AccountManager;

@RunWith(RobolectricTestRunner.class)
public class ChatApplicationTest {
    @Test
    public void startSetsUpSharedStateAndLauncherShowsHome() {
        Context context = RuntimeEnvironment.getApplication();
        // Checks that it is the same object, not merely an equal context.
        assertSame(context, AccountManager.getInstance().getContext());
        assertNotNull(AccountManager.handler);
        // A delta of 0 demands an exact match of the float density.
        assertEquals(context.getResources().getDisplayMetrics().density, ViewUtils.density, 0f);
        // Until initDisplay runs, spToPx gives 0.
        assertEquals(Math.round(14 * context.getResources().getDisplayMetrics().scaledDensity), ViewUtils.spToPx(14));

        ConfigManager.getInstance().setToken("session");
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        ViewGroup entries = home.findViewById(R.id.home_entries);
        assertEquals(context.getString(R.string.app_name), ((TextView) entries.getChildAt(0)).getText().toString());
        // The click runs its listener at once, so the started intent is already recorded on the
        // shadow when the next line reads it.
        entries.getChildAt(1).performClick();
        assertEquals(CheckinActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
