/*
 * Plain data holder for one page of check-in records plus the total count.
 */
package com.galbedex.checkin;

import java.util.List;

class CheckinPage {
    public long total;
    public int page;
    public int page_size;
    public List<CheckinRecord> items;
}
