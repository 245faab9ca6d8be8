/* LoginFailureTracker, called as a sign-in caller would: five failures lock an email for 15 minutes. */
package com.zendatix.app;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

public class LoginFailureTrackerTest {
    private static final String ALEX = "alex@example.com";

    /**
     * Reads the private failureRecords map by reflection to reach the entry kept for the test
     * email.
     */
    @SuppressWarnings("unchecked")
    private static LoginFailureTracker.FailureRecord record(LoginFailureTracker tracker) throws Exception {
        java.lang.reflect.Field records = LoginFailureTracker.class.getDeclaredField("failureRecords");
        records.setAccessible(true);
        return ((Map<String, LoginFailureTracker.FailureRecord>) records.get(tracker)).get(ALEX);
    }

    @Test public void lockoutAfterFiveFailures() throws Exception {
        LoginFailureTracker tracker = new LoginFailureTracker();
        // Four failures stay under the limit, and clearing resets the count before the next five.
        for (int i = 0; i < 4; i++) tracker.recordFailure(ALEX);
        assertFalse(tracker.isLockedOut(ALEX));
        tracker.clearFailures(ALEX);
        for (int i = 0; i < 5; i++) tracker.recordFailure(ALEX);
        assertTrue(tracker.isLockedOut(ALEX));
        // Lockout applies to one email; another email is unaffected.
        assertFalse(tracker.isLockedOut("sam@example.com"));
        long until = record(tracker).lockedUntil, left = until - System.currentTimeMillis();
        // The lock ends 15 minutes after the fifth failure, so a little under 15 minutes should
        // remain.
        assertTrue(left > 14 * 60_000L && left <= 15 * 60_000L);
        tracker.recordFailure(ALEX);
        // A failure during the lock leaves its end time unchanged.
        assertEquals(until, record(tracker).lockedUntil);
        // Moving the end time into the past lets the lock expire without waiting.
        record(tracker).lockedUntil = System.currentTimeMillis() - 1;
        assertFalse(tracker.isLockedOut(ALEX));
        tracker.recordFailure(ALEX);
        // The first failure after an expired lock starts the count again at 1, and four more lock
        // the email again.
        assertEquals(1, tracker.getFailureCount(ALEX));
        assertFalse(tracker.isLockedOut(ALEX));
        for (int i = 0; i < 4; i++) tracker.recordFailure(ALEX);
        assertTrue(tracker.isLockedOut(ALEX));
        tracker.clearFailures(ALEX);
        assertFalse(tracker.isLockedOut(ALEX));
    }
}
