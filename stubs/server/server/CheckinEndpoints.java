// Stand-in server's check-in endpoints: a 7-day reward cycle that a streak of daily check-ins
// walks through; a missed day starts it again.
package server;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the check-in overview, the paged check-in history and the check-in itself from each
 * user's in-memory record list. A check-in dated the day after the user's last record moves one
 * step along a 7-day cycle, and after day 7 it wraps to day 1. Any other check-in, including the
 * first, starts at day 1. The reward is ten per cycle day. The overview and the check-in both use
 * today() and nextCycleDay(), so the overview shows the day that a check-in now would record.
 */
public final class CheckinEndpoints {
    private static final int CYCLE_DAYS = 7;

    /**
     * Each user's records in check-in order, newest last; last(), today() and the history paging
     * rely on that order.
     */
    private final Map<String, List<JSONObject>> records = new ConcurrentHashMap<>();
    /** The server's settings: whether check-in is open, and whether it needs an approved identity. */
    public volatile boolean enabled = true;
    public volatile boolean identityRequired = false;

    CheckinEndpoints(ApiServer api) {
        api.route("GET", "checkin/overview", (request, uid) -> ApiServer.json(overview(uid)));
        api.route("GET", "checkin/records", (request, uid) -> {
            List<JSONObject> mine = mine(uid);
            // Page and page_size are raised to at least 1; a missing parameter makes parseInt
            // throw, which dispatch answers with a 500.
            int page = Math.max(1, Integer.parseInt(request.getRequestUrl().queryParameter("page")));
            int size = Math.max(1, Integer.parseInt(request.getRequestUrl().queryParameter("page_size")));
            List<JSONObject> items = new ArrayList<>();
            // Walks back from the newest record: with 25 records, page 2 and size 10 start at
            // index 14 and return indices 14 down to 5.
            for (int i = mine.size() - 1 - (page - 1) * size; i >= 0 && items.size() < size; i--) {
                items.add(mine.get(i));
            }
            JSONObject body = new JSONObject();
            body.put("total", mine.size());
            body.put("page", page);
            body.put("page_size", size);
            body.put("items", items);
            return ApiServer.json(body);
        });
        api.route("POST", "checkin", (request, uid) -> {
            // Since && binds tighter than ||, this refuses when check-in is closed, or when an
            // identity is required and not approved; the message names the closed state first.
            if (!enabled || identityRequired && !IdentityEndpoints.approved(uid)) {
                return ApiServer.error(403, 403, enabled ? "请先完成实名认证" : "签到未开放");
            }
            // Serialises check-ins, so a second request on the same day finds today's record and
            // reports already_checked_in instead of adding another.
            synchronized (this) {
                JSONObject body = new JSONObject();
                JSONObject today = today(uid);
                body.put("already_checked_in", today != null);
                if (today == null) {
                    int day = nextCycleDay(uid);
                    today = new JSONObject();
                    // The uid and date make one id per user per day.
                    today.put("id", uid + "-" + LocalDate.now());
                    today.put("checkin_date", LocalDate.now().toString());
                    today.put("cycle_day", day);
                    today.put("reward_amount", reward(day));
                    // Dropping the nanoseconds makes created_at end at whole seconds.
                    today.put("created_at", LocalDateTime.now().withNano(0).toString());
                    mine(uid).add(today);
                }
                body.put("record", today);
                return ApiServer.json(body);
            }
        });
    }

    private List<JSONObject> mine(String uid) {
        // A user with no check-ins gets an empty list here, never null, and it is kept for later
        // adds.
        return records.computeIfAbsent(uid, key -> new ArrayList<>());
    }

    private JSONObject last(String uid) {
        List<JSONObject> mine = mine(uid);
        return mine.isEmpty() ? null : mine.get(mine.size() - 1);
    }

    private JSONObject today(String uid) {
        JSONObject last = last(uid);
        // Compares ISO date strings, so a last record from an earlier day gives null.
        return last != null && LocalDate.now().toString().equals(last.getString("checkin_date")) ? last : null;
    }

    /** The cycle day that a check-in today earns. */
    private int nextCycleDay(String uid) {
        JSONObject last = last(uid);
        // Only a record dated exactly yesterday continues the streak; no record or a gap of a day
        // or more starts again at 1.
        if (last == null || !LocalDate.now().minusDays(1).toString().equals(last.getString("checkin_date"))) {
            return 1;
        }
        // Last day 3 gives 4; last day 7 gives 7 % 7 + 1 = 1, a new cycle.
        return last.getIntValue("cycle_day") % CYCLE_DAYS + 1;
    }

    private static long reward(int day) {
        // Day 1 earns 10, day 7 earns 70.
        return day * 10L;
    }

    private JSONObject overview(String uid) {
        JSONObject today = today(uid);
        int current = today != null ? today.getIntValue("cycle_day") : nextCycleDay(uid);
        JSONObject body = new JSONObject();
        body.put("enabled", enabled ? 1 : 0);
        body.put("identity_required", identityRequired ? 1 : 0);
        body.put("identity_approved", IdentityEndpoints.approved(uid));
        body.put("min_android_version", "7.0");
        body.put("cycle_days", CYCLE_DAYS);
        body.put("current_cycle_day", current);
        // After checking in on day 7 the next day is 1; before today's check-in, next equals
        // current.
        body.put("next_cycle_day", today != null ? current % CYCLE_DAYS + 1 : current);
        body.put("today_checked_in", today != null);
        body.put("business_date", LocalDate.now().toString());
        body.put("total_checkins", mine(uid).size());
        body.put("today_record", today);
        List<JSONObject> days = new ArrayList<>();
        // Lists all seven days with their rewards, whatever the user's progress.
        for (int day = 1; day <= CYCLE_DAYS; day++) {
            JSONObject item = new JSONObject();
            item.put("day_no", day);
            item.put("reward_amount", reward(day));
            days.add(item);
        }
        body.put("days", days);
        return body;
    }
}
