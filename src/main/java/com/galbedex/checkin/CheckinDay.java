/*
 * Plain data holder pairing a cycle day number with its reward amount.
 */
package com.galbedex.checkin;

class CheckinDay {
    public int day_no;
    public long reward_amount;
}
