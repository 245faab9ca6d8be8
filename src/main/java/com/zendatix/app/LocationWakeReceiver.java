/*
 * Schedules a one-shot wake-up alarm only while LocationTrackingService reports that recovery is
 * requested, and cancels it otherwise. When the alarm fires, onReceive asks the service to start.
 * schedule and cancel build the same PendingIntent, so cancel removes whatever schedule last set.
 */
package com.zendatix.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

/** Alarm that asks the location tracker to start again while recovery is requested. */
public final class LocationWakeReceiver extends BroadcastReceiver {
    static final String ACTION = "com.zendatix.app.LOCATION_CHECK_IN";
    static final long INTERVAL_MS = 2 * 60_000L;
    static final long BLOCKED_RETRY_MS = 5 * 60_000L;

    private static PendingIntent pending(Context c) {
        Intent i = new Intent(c, LocationWakeReceiver.class).setAction(ACTION);
        // The fixed request code and action give every call the same PendingIntent, so a new
        // schedule replaces the earlier alarm instead of adding a second one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(c, 6018, i, flags);
    }

    static void schedule(Context c) {
        if (!LocationTrackingService.recoveryRequested(c)) { cancel(c); return; }
        AlarmManager am = c.getSystemService(AlarmManager.class);
        if (am == null) return;
        // A blocked reason stretches the wait from 2 to 5 minutes. At an elapsedRealtime of
        // 1,000,000 ms, the alarm fires at 1,300,000 instead of 1,120,000.
        long delay = LocationTrackingService.blockedReason(c) == null
                ? INTERVAL_MS : BLOCKED_RETRY_MS;
        long at = SystemClock.elapsedRealtime() + delay;
        try {
            // From API 31, without exact-alarm permission, this falls back to an inexact alarm
            // that the system may defer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at,
                        pending(c));
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at,
                        pending(c));
            }
        } catch (SecurityException e) {
            // If the exact call still throws, retry inexactly; a second failure is logged as a
            // health event rather than thrown.
            try { am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pending(c)); }
            catch (SecurityException ignored) {
                LocationHealth.event(c, "recovery_alarm", "permission_denied");
            }
        }
    }

    static void cancel(Context c) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        if (am != null) am.cancel(pending(c));
    }

    @Override public void onReceive(Context c, Intent i) {
        // Broadcasts with any other action are ignored.
        if (i == null || !ACTION.equals(i.getAction())) return;
        LocationTrackingService.startIfReady(c, ACTION);
    }
}
