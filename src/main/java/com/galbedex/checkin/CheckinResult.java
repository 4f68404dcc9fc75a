/*
 * Result of a check-in POST: an already-checked-in flag plus the record.
 */
package com.galbedex.checkin;

class CheckinResult {
    public boolean already_checked_in;
    public CheckinRecord record;
}
