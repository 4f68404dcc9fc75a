/*
 * Opens the check-in screen against the local API server, with a fresh signed-in user for each
 * test, and checks what it shows before and after checking in. The screen loads asynchronously, so
 * open and the later checks wait on the main looper until the expected text appears. One test
 * flips the server's check-in flags to show the closed and identity-required states. The last test
 * checks the date and cycle helpers directly.
 */
package com.galbedex.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.MainLooper.await;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.chat.base.config.ConfigManager;
import com.galbedex.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.UUID;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CheckinActivityTest {
    private ApiServer server;

    @Before
    public void signIn() throws Exception {
        server = ApiServer.start();
        // A random uid gives each test a user with no check-in history.
        ConfigManager.getInstance().setToken(server.openSession(UUID.randomUUID().toString()));
    }

    private static String text(CheckinActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns only after both the status and records texts are filled, which means the overview
     * and the record list have loaded.
     */
    private static CheckinActivity open() throws InterruptedException {
        CheckinActivity activity = Robolectric.buildActivity(CheckinActivity.class).setup().get();
        await(() -> !text(activity, R.id.checkin_status).isEmpty() && !text(activity, R.id.checkin_records).isEmpty());
        return activity;
    }

    @Test
    public void checkInOnceShowsTodayCheckedAndTheRecord() throws Exception {
        CheckinActivity activity = open();
        assertEquals("暂无签到记录", text(activity, R.id.checkin_records));
        Button action = activity.findViewById(R.id.checkin_action);
        assertTrue(action.isEnabled());
        action.performClick();
        await(() -> "签到成功，获得 10".equals(ShadowToast.getTextOfLatestToast()));
        // Built with the same formatter the screen uses, so the expected text matches whatever
        // label it produces.
        String today = DateLabelFormatter.formatCheckinDate(LocalDate.now().toString());
        await(() -> text(activity, R.id.checkin_status).equals("今日已签到（" + today + "）"));
        await(() -> text(activity, R.id.checkin_records).startsWith(today + "  第1天  +10"));
        assertEquals("累计签到 1 次", text(activity, R.id.checkin_total));
        // Once checked in, the button stays disabled.
        assertFalse(action.isEnabled());
    }

    @Test
    public void secondCheckInOnTheSameDateSaysAlreadyCheckedIn() throws Exception {
        CheckinActivity activity = open();
        boolean[] done = {false};
        // Checks in behind the screen's back, so its still-enabled button sends a second request
        // for the same date and the server refuses it.
        CheckinModel.getInstance().checkIn(new CheckinModel.CheckinCallback() {
            @Override
            public void onResult(Object object) {
                done[0] = true;
            }

            @Override
            public void onError(String message) {
            }
        });
        await(() -> done[0]);
        ((Button) activity.findViewById(R.id.checkin_action)).performClick();
        await(() -> "今日已签到，无需重复签到".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void closedOrIdentityRequiredOverviewOffersNoCheckIn() throws Exception {
        // The finally block puts both flags back even when an assertion fails.
        try {
            server.checkin.enabled = false;
            CheckinActivity closed = open();
            assertEquals("签到暂未开放", text(closed, R.id.checkin_status));
            // Closed check-in hides the action button altogether.
            assertEquals(View.GONE, closed.findViewById(R.id.checkin_action).getVisibility());

            server.checkin.enabled = true;
            server.checkin.identityRequired = true;
            CheckinActivity identity = open();
            assertEquals("签到前请先完成实名认证", text(identity, R.id.checkin_status));
            assertEquals("去实名认证", ((Button) identity.findViewById(R.id.checkin_action)).getText().toString());
        } finally {
            server.checkin.enabled = true;
            server.checkin.identityRequired = false;
        }
    }

    @Test
    public void helperRulesHoldAsWritten() {
        // Day numbers clamp into 1 through the cycle length, so in a seven-day cycle 0 gives 1 and
        // 9 gives 7.
        assertEquals(1, CycleDayMath.clampDay(0, 7));
        assertEquals(7, CycleDayMath.clampDay(9, 7));
        assertEquals(3, CycleDayMath.resolveStreakReward(7, 2, true, 3));
        assertEquals(7, CycleDayMath.resolveStreakReward(7, 8, false, 1));
        assertEquals(0, CycleDayMath.resolveStreakReward(7, 4, false, 5));
        // A full timestamp yields the date as written. An impossible date, trailing junk or null
        // all fall back to the generic success text.
        assertEquals("2026年3月5日", DateLabelFormatter.formatCheckinDate("2026-03-05T23:30:00Z"));
        assertEquals("签到成功", DateLabelFormatter.formatCheckinDate("2026-02-30"));
        assertEquals("签到成功", DateLabelFormatter.formatCheckinDate("2026-3-5xxx"));
        assertEquals("签到成功", DateLabelFormatter.formatCheckinDate(null));
    }
}
