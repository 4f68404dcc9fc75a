/*
 * Plain data holder for one stored check-in and its reward.
 */
package com.galbedex.checkin;

class CheckinRecord {
    public String id;
    public String checkin_date;
    public int cycle_day;
    public long reward_amount;
    public String created_at;
}
