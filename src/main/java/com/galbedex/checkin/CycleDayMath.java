/*
 * Stateless integer helpers for check-in cycle positions: clamping, choosing a reward day, and
 * fallback defaults for configured day values.
 */
package com.galbedex.checkin;

abstract class CycleDayMath {
    static int clampDay(int day, int cycleDays) {
        // Example with cycleDays 7: day 0 becomes 1 and day 9 becomes 7; if cycleDays is below 1,
        // the result is always 1.
        return Math.max(1, Math.min(cycleDays, day));
    }

    static int resolveStreakReward(int cycleDays, int currentDay, boolean checkedInToday, int nextDay) {
        if (checkedInToday) {
            return Math.max(0, nextDay);
        }
        // Without a check-in today, the full cycle is returned only when the current day is one
        // past the cycle length.
        if (currentDay == cycleDays + 1) {
            return Math.max(0, cycleDays);
        }
        return 0;
    }

    static int normalizeDayOfMonth(int configuredDay, int cycleDays) {
        if (configuredDay >= 1 && configuredDay <= 31) {
            return configuredDay;
        }
        if (cycleDays >= 1 && cycleDays <= 31) {
            return cycleDays;
        }
        // 7 is used only when neither value falls in 1 to 31.
        return 7;
    }

    static int capWeekday(int configuredWeekday) {
        return configuredWeekday > 7 ? 5 : configuredWeekday;
    }
}
