/*
 * Shows the daily check-in screen from two server loads: an overview that fills the cycle list,
 * total, status line and action button, and a page of records. The button's meaning follows the
 * overview, tested in order: check-in not enabled, identity required but not approved, system
 * release below the minimum, already checked in today, otherwise check in. A finished check-in
 * runs both loads again, so the screen is redrawn from the server rather than patched in place.
 */
package com.galbedex.checkin;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galbedex.app.R;

import app.util.ToastHelper;

/**
 * Daily check-in: today's state and the reward cycle, check in today, and the recent records.
 */
public class CheckinActivity extends AppCompatActivity {
    private TextView statusView;
    private TextView daysView;
    private TextView totalView;
    private TextView recordsView;
    private Button actionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin);
        statusView = findViewById(R.id.checkin_status);
        daysView = findViewById(R.id.checkin_days);
        totalView = findViewById(R.id.checkin_total);
        recordsView = findViewById(R.id.checkin_records);
        actionButton = findViewById(R.id.checkin_action);
        load();
    }

    private void load() {
        // The two requests are independent and may answer in either order; a failed overview shows
        // its message and hides the button while the records still load.
        CheckinModel.getInstance().loadOverview(new CheckinModel.CheckinCallback() {
            @Override
            public void onResult(Object object) {
                showOverview((CheckinOverview) object);
            }

            @Override
            public void onError(String message) {
                statusView.setText(message);
                actionButton.setVisibility(View.GONE);
            }
        });
        CheckinModel.getInstance().loadRecords(new CheckinModel.CheckinCallback() {
            @Override
            public void onResult(Object object) {
                showRecords((CheckinPage) object);
            }

            @Override
            public void onError(String message) {
                recordsView.setText(message);
            }
        });
    }

    private void showOverview(CheckinOverview overview) {
        // The server's cycle day goes through clampDay with the cycle length; the result both
        // marks a row with the arrow and is named in the status line.
        int current = CycleDayMath.clampDay(overview.current_cycle_day, overview.cycle_days);
        StringBuilder days = new StringBuilder();
        if (overview.days != null) {
            for (CheckinDay day : overview.days) {
                days.append(day.day_no == current ? "▶ " : "   ")
                        .append("第").append(day.day_no).append("天  +").append(day.reward_amount).append('\n');
            }
        }
        // trim drops the final newline and also the three leading spaces of the first row when
        // that row is not the marked one.
        daysView.setText(days.toString().trim());
        totalView.setText("累计签到 " + overview.total_checkins + " 次");
        // Reset on every overview because an earlier redraw may have hidden or disabled the
        // button.
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setEnabled(true);
        // Only enabled == 1 opens check-in; any other value hides the button.
        if (overview.enabled != 1) {
            statusView.setText("签到暂未开放");
            actionButton.setVisibility(View.GONE);
        } else if (overview.identity_required == 1 && !overview.identity_approved) {
            statusView.setText("签到前请先完成实名认证");
            actionButton.setText("去实名认证");
            actionButton.setOnClickListener(v -> startActivity(new Intent()
                    .setClassName(this, "com.galbedex.identity.IdentityActivity")));
        } else if (!systemAtLeast(overview.min_android_version)) {
            statusView.setText("签到需要 Android " + overview.min_android_version + " 或更高版本");
            actionButton.setVisibility(View.GONE);
        } else if (overview.today_checked_in) {
            statusView.setText("今日已签到（" + DateLabelFormatter.formatCheckinDate(overview.business_date) + "）");
            actionButton.setText("已签到");
            actionButton.setEnabled(false);
        } else {
            statusView.setText("今日未签到，签到可得第 " + current + " 天奖励");
            actionButton.setText("签到");
            actionButton.setOnClickListener(v -> checkIn());
        }
    }

    private void checkIn() {
        // Disabled for the request so another tap cannot send a second check-in. Success reloads
        // and the overview sets the button again; failure enables it here.
        actionButton.setEnabled(false);
        CheckinModel.getInstance().checkIn(new CheckinModel.CheckinCallback() {
            @Override
            public void onResult(Object object) {
                CheckinResult result = (CheckinResult) object;
                ToastHelper.getInstance().show(result.already_checked_in ? "今日已签到，无需重复签到"
                        : "签到成功，获得 " + result.record.reward_amount);
                // Reloading also refreshes the records, so the new record appears without a local
                // insert.
                load();
            }

            @Override
            public void onError(String message) {
                ToastHelper.getInstance().show(message);
                actionButton.setEnabled(true);
            }
        });
    }

    private void showRecords(CheckinPage page) {
        StringBuilder records = new StringBuilder();
        if (page.items != null) {
            for (CheckinRecord record : page.items) {
                records.append(DateLabelFormatter.formatCheckinDate(record.checkin_date))
                        .append("  第").append(record.cycle_day).append("天  +").append(record.reward_amount).append('\n');
            }
        }
        recordsView.setText(records.length() == 0 ? "暂无签到记录" : records.toString().trim());
    }

    /** Whether this system's release is at least the given "major.minor" version. */
    private static boolean systemAtLeast(String minVersion) {
        // No minimum means every system passes.
        if (minVersion == null || minVersion.isEmpty()) {
            return true;
        }
        String[] need = minVersion.split("\\.");
        String[] have = Build.VERSION.RELEASE.split("\\.");
        // Compares part by part up to the required length, a missing system part counting as 0.
        // Example: need "8.1", have "9": 9 differs from 8, so true at once. Need "8.1", have "8":
        // 8 equals 8, then 0 against 1 gives false.
        for (int i = 0; i < need.length; i++) {
            int n = parse(need[i]);
            int h = i < have.length ? parse(have[i]) : 0;
            if (h != n) {
                return h > n;
            }
        }
        // All required parts equal means the system is at least the minimum; extra system parts,
        // such as a third number, are not looked at.
        return true;
    }

    private static int parse(String part) {
        try {
            // A part that is not a whole number counts as 0, so a non-numeric release part
            // compares as 0.
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
