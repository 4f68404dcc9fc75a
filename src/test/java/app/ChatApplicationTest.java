package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.galbedex.app.R;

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
        assertSame(context, AccountManager.getInstance().getContext());
        assertNotNull(AccountManager.handler);
        assertEquals(context.getResources().getDisplayMetrics().density, ViewUtils.density, 0f);
        // Until initDisplay runs, spToPx gives 0.
        assertEquals(Math.round(14 * context.getResources().getDisplayMetrics().scaledDensity), ViewUtils.spToPx(14));

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        TextView title = (TextView) ((android.view.ViewGroup) home.findViewById(R.id.home_entries)).getChildAt(0);
        assertEquals(context.getString(R.string.app_name), title.getText().toString());
    }
}
