/*
 * Pure helpers that decide whether an app should be restricted now, based on time windows, daily
 * limits and overrides. inWindow is the shared time-window test that schoolUnlocked and bedtime
 * build on.
 */
package com.zendatix.app;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

final class ScreenTimeRules {
    static boolean schoolUnlocked(ZonedDateTime now, boolean enabled, String start, String end, Set<Integer> days) {
        return enabled && inWindow(now, start, end, days);
    }

    static boolean appRestricted(boolean exempt, boolean schoolUnlocked, boolean scheduled, boolean blocked, boolean limitReached) {
        // An exemption or an active school unlock overrides every other reason, including a
        // reached limit.
        return !exempt && !schoolUnlocked && (scheduled || blocked || limitReached);
    }

    static Map<String, Long> usageOrEmpty(Callable<Map<String, Long>> usage) {
        // A null map and any exception from the callable both become an empty map.
        try { Map<String, Long> result = usage.call(); return result == null ? Collections.emptyMap() : result; }
        catch (Exception ignored) { return Collections.emptyMap(); }
    }

    static boolean inWindow(ZonedDateTime now, String start, String end, Set<Integer> days) {
        if (start.isEmpty() || end.isEmpty()) return false;
        // Times are parsed as ISO local times such as "22:00"; a malformed string throws.
        LocalTime s = LocalTime.parse(start), e = LocalTime.parse(end), t = now.toLocalTime();
        // Equal start and end mean an empty window, not a whole day.
        if (s.equals(e)) return false;
        // Day numbers run from 0 for Monday to 6 for Sunday.
        int today = now.getDayOfWeek().getValue() - 1;
        if (s.isBefore(e)) return days.contains(today) && !t.isBefore(s) && t.isBefore(e);
        if (!t.isBefore(s)) return days.contains(today);
        // Overnight window, e.g. 22:00–07:00: at 06:00 on Wednesday (today 2), it checks day
        // (2+6)%7 = 1, Tuesday, so the early hours count toward the day the window began.
        return t.isBefore(e) && days.contains((today + 6) % 7);
    }

    static boolean totalExceeded(long usedMs, int dailyMinutes, int bonusMinutes, String bonusDate, LocalDate today) {
        if (dailyMinutes <= 0) return false;
        // A bonus applies only when bonusDate equals today's ISO date, and a negative bonus counts
        // as zero. Example: 60 daily minutes plus 15 bonus gives 75 × 60,000 = 4,500,000 ms.
        int bonus = today.toString().equals(bonusDate) ? Math.max(0, bonusMinutes) : 0;
        return usedMs >= (dailyMinutes + bonus) * 60_000L;
    }

    // Days are 0 = Monday .. 6 = Sunday; the weekend window covers Friday and Saturday nights.
    static boolean bedtime(ZonedDateTime now, String start, String end, String weekendStart, String weekendEnd) {
        // With no weekend window, the weekday times apply on all seven days.
        if (weekendStart.isEmpty() || weekendEnd.isEmpty()) {
            return inWindow(now, start, end, new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6)));
        }
        // Sunday (6) uses the weekday times. The early hours of Saturday and Sunday fall under the
        // Friday and Saturday weekend window through inWindow's previous-day check.
        return inWindow(now, start, end, new HashSet<>(Arrays.asList(0, 1, 2, 3, 6)))
            || inWindow(now, weekendStart, weekendEnd, new HashSet<>(Arrays.asList(4, 5)));
    }
}
