/* Screen time rules (windows across midnight, weekend bedtime, bonus minutes; days are June 2025, 2 a Monday) and the suspension journal. */
package com.zendatix.app;

import static org.junit.Assert.*;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * Checks the pure rule functions of ScreenTimeRules and SuspensionReconciler with plain JUnit and
 * fixed UTC instants. In the weekday sets, 0 is Monday, so Set.of(1) is Tuesday. Each case traces
 * one boundary: a window's start and end, the night of the week that a morning belongs to, whether
 * a bonus applies on a date, and what the suspension journal holds after changes fail or succeed.
 */
public class ScreenTimeRulesTest {
    /**
     * day is the day of the month in June 2025, and time is parsed as "HH:mm".
     */
    private static ZonedDateTime at(int day, String time) {
        return ZonedDateTime.of(LocalDate.of(2025, 6, day), LocalTime.parse(time), ZoneOffset.UTC);
    }

    @Test public void windowsAcrossMidnightBelongToTheDayTheyStart() {
        Set<Integer> tuesday = Set.of(1);
        // For a Tuesday window from 22:00 to 07:00: 23:00 Tuesday is inside; 06:59 Wednesday is
        // still inside because the window started Tuesday; 07:00 Wednesday is outside because the
        // end is exclusive; 06:00 Tuesday belongs to Monday night, which has no window; 23:00
        // Wednesday is outside because Wednesday is not in the set.
        assertTrue(ScreenTimeRules.inWindow(at(3, "23:00"), "22:00", "07:00", tuesday));
        assertTrue(ScreenTimeRules.inWindow(at(4, "06:59"), "22:00", "07:00", tuesday));
        assertFalse(ScreenTimeRules.inWindow(at(4, "07:00"), "22:00", "07:00", tuesday));
        assertFalse(ScreenTimeRules.inWindow(at(3, "06:00"), "22:00", "07:00", tuesday));
        assertFalse(ScreenTimeRules.inWindow(at(4, "23:00"), "22:00", "07:00", tuesday));
        // The start is inclusive and the end is exclusive. Equal start and end give an empty
        // window, and blank times give no window at all.
        assertTrue(ScreenTimeRules.inWindow(at(2, "08:00"), "08:00", "15:00", Set.of(0)));
        assertFalse(ScreenTimeRules.inWindow(at(2, "15:00"), "08:00", "15:00", Set.of(0)));
        assertFalse(ScreenTimeRules.inWindow(at(2, "10:00"), "10:00", "10:00", Set.of(0)));
        assertFalse(ScreenTimeRules.inWindow(at(2, "10:00"), "", "", Set.of(0)));
    }

    @Test public void weekendBedtimeCoversFridayAndSaturdayNights() {
        // The four times are the weekday start and end followed by the weekend start and end.
        String[] times = {"21:00", "07:00", "23:00", "09:00"};
        boolean[] expected = {
            bedtime(at(5, "22:00"), times), bedtime(at(6, "06:00"), times), bedtime(at(6, "22:00"), times),
            bedtime(at(6, "23:30"), times), bedtime(at(7, "08:00"), times), bedtime(at(8, "08:00"), times),
            bedtime(at(8, "22:00"), times), bedtime(at(9, "06:00"), times), bedtime(at(9, "08:00"), times)};
        // The values trace as follows: Thursday 22:00 is after the weekday 21:00 start; Friday
        // 06:00 is still Thursday night; Friday 22:00 is before the weekend 23:00 start; Friday
        // 23:30 is after it; Saturday 08:00 is before the weekend 09:00 end; Sunday 08:00 is still
        // Saturday night; Sunday 22:00 and Monday 06:00 follow the weekday times; Monday 08:00 is
        // past the weekday 07:00 end.
        assertArrayEquals(new boolean[]{true, true, false, true, true, true, true, true, false}, expected);
        // With blank weekend times, Saturday 22:00 still counts as bedtime under the weekday 21:00
        // to 07:00 times.
        assertTrue(ScreenTimeRules.bedtime(at(7, "22:00"), "21:00", "07:00", "", ""));
    }

    private static boolean bedtime(ZonedDateTime now, String[] t) {
        return ScreenTimeRules.bedtime(now, t[0], t[1], t[2], t[3]);
    }

    @Test public void bonusMinutesCountOnlyOnTheirDay() {
        LocalDate today = LocalDate.of(2025, 6, 2);
        long minute = 60_000L;
        // The arguments are usage in milliseconds, the limit in minutes, the bonus minutes, the
        // bonus date and today. Reaching the limit exactly counts as exceeded. A 15-minute bonus
        // dated today raises the limit to 75 minutes, so 74 minutes passes and 75 does not. A
        // bonus dated another day is ignored. A limit of 0 is never exceeded, even after 999
        // minutes.
        assertTrue(ScreenTimeRules.totalExceeded(60 * minute, 60, 0, "", today));
        assertFalse(ScreenTimeRules.totalExceeded(74 * minute, 60, 15, "2025-06-02", today));
        assertTrue(ScreenTimeRules.totalExceeded(75 * minute, 60, 15, "2025-06-02", today));
        assertTrue(ScreenTimeRules.totalExceeded(60 * minute, 60, 15, "2025-06-01", today));
        assertTrue(ScreenTimeRules.totalExceeded(60 * minute, 60, -30, "2025-06-02", today));
        assertFalse(ScreenTimeRules.totalExceeded(999 * minute, 0, 0, "", today));
        assertFalse(ScreenTimeRules.appRestricted(false, true, true, true, true));
        assertFalse(ScreenTimeRules.appRestricted(true, false, true, true, true));
        assertTrue(ScreenTimeRules.appRestricted(false, false, false, false, true));
        // A usage source that throws gives an empty result instead of the exception.
        assertTrue(ScreenTimeRules.usageOrEmpty(() -> { throw new IllegalStateException(); }).isEmpty());
    }

    @Test public void failedChangesStayTracked() throws Exception {
        // Records each journal set handed to save, in order.
        List<Set<String>> saved = new ArrayList<>();
        Set<String> refuse = new HashSet<>(Set.of("a", "c"));
        SuspensionReconciler.Backend backend = new SuspensionReconciler.Backend() {
            public void save(Set<String> contacts) { saved.add(contacts); }

            // Reports as failed those requested contacts that are in refuse.
            public Set<String> setSuspended(Set<String> contacts, boolean suspended) {
                Set<String> failed = new HashSet<>(contacts);
                failed.retainAll(refuse);
                return failed;
            }
        };
        SuspensionReconciler.apply(Set.of("a", "b"), Set.of("b", "c"), backend);
        // With a and c refused, the first save is the union {a,b,c} of both sets before any
        // change, and the journal ends as {a,b}.
        assertEquals(List.of(Set.of("a", "b", "c"), Set.of("a", "b", "c"), Set.of("a", "b")), saved);
        saved.clear();
        refuse.clear();
        SuspensionReconciler.apply(Set.of("a", "b"), Set.of("b", "c"), backend);
        // With nothing refused, the journal starts as the same union and ends as exactly the
        // second set, {b,c}, after one fewer save.
        assertEquals(List.of(Set.of("a", "b", "c"), Set.of("b", "c")), saved);
    }
}
