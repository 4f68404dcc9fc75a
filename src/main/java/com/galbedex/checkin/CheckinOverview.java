/*
 * Plain data fields for the check-in overview response, covering cycle position, today's status
 * and record, and the per-day reward list.
 */
package com.galbedex.checkin;

import java.util.List;

class CheckinOverview {
    public int enabled;
    public int identity_required;
    public boolean identity_approved;
    public String min_android_version;
    public int cycle_days;
    public int current_cycle_day;
    public int next_cycle_day;
    public boolean today_checked_in;
    public String business_date;
    public long total_checkins;
    public CheckinRecord today_record;
    public List<CheckinDay> days;
}
