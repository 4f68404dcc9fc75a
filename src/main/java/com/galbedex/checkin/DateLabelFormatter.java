/*
 * Turns a business date string into a Chinese year-month-day label in the Asia/Shanghai zone, and
 * returns a fixed fallback label when the input can't be read.
 */
package com.galbedex.checkin;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

abstract class DateLabelFormatter {
    private static final TimeZone SHANGHAI_ZONE = TimeZone.getTimeZone("Asia/Shanghai");

    static String formatCheckinDate(String businessDate) {
        if (businessDate == null) {
            return "签到成功";
        }
        String value = businessDate.trim();
        if (value.length() < 10) {
            return "签到成功";
        }
        // Only the first ten characters are parsed, so any trailing time part is ignored.
        value = value.substring(0, 10);
        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        parseFormat.setLenient(false);
        parseFormat.setTimeZone(SHANGHAI_ZONE);
        ParsePosition position = new ParsePosition(0);
        Date date = parseFormat.parse(value, position);
        // Strict parsing plus the full-consumption check rejects values such as month 13 or stray
        // characters; the display pattern drops leading zeros, so month 03 prints as 3.
        if (date == null || position.getIndex() != value.length()) {
            return "签到成功";
        }
        SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA);
        displayFormat.setTimeZone(SHANGHAI_ZONE);
        return displayFormat.format(date);
    }
}
