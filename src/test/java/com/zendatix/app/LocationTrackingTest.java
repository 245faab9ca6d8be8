/* Child location tracking: a fix reaches the parents with the battery; the wake alarm follows whether tracking is wanted. */
package com.zendatix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class LocationTrackingTest extends ChildPhone {
    /**
     * Each test starts from a paired phone with consent, and services already started are cleared
     * so getNextStartedService only sees what the test starts.
     */
    @Before public void child() {
        pair(true);
        consent();
        shadowOf(app).clearStartedServices();
    }

    @Test public void fixIsSentWithTheBattery() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The battery level the sync should report: 42 percent.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
        // With fine location granted, startIfReady starts the tracking service.
        LocationTrackingService.startIfReady(app);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocationTrackingService.class.getName(), started(start));
        // Runs the service from the intent it was started with: create, then a start command with
        // flags 0 and start id 1.
        Robolectric.buildService(LocationTrackingService.class, start).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix through the shadow LocationManager, as if GPS had reported it.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Polls the parent's device list until device 1 shows a location.
        TestHost.idleUntil(() -> mia().optJSONObject("latest_location") != null);
        assertEquals(48.8584, mia().getJSONObject("latest_location").getDouble("latitude"), 1e-9);
        assertEquals(42, mia().getInt("battery_percent"));
    }

    @Test public void wakeAlarmOnlyWhileTrackingIsWanted() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        LocationTrackingService.startIfReady(app);
        // With no location permission, the reason is returned and also stored under "blocked" in
        // location_health.
        assertEquals("location_permission", LocationTrackingService.blockedReason(app));
        assertEquals("location_permission", app.getSharedPreferences("location_health", 0).getString("blocked", null));
        assertNull(shadowOf(app).getNextStartedService());
        // Blocked tracking starts no service and schedules one alarm at BLOCKED_RETRY_MS.
        assertEquals(LocationWakeReceiver.BLOCKED_RETRY_MS, delay(alarms));

        // Coarse permission alone is enough to unblock tracking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationTrackingService.startIfReady(app);
        assertNull(LocationTrackingService.blockedReason(app));
        assertNotNull(shadowOf(app).getNextStartedService());
        // Only one alarm is left, now at the normal interval, so it replaced the retry alarm.
        assertEquals(LocationWakeReceiver.INTERVAL_MS, delay(alarms));

        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // Hidden notifications also block tracking, and blockedReason reports this without another
        // start.
        assertEquals("notifications_hidden", LocationTrackingService.blockedReason(app));

        // Removing the child's usage consent turns recovery off; the next start leaves no alarm
        // and stops the service.
        app.getSharedPreferences("monitoring_consent", 0).edit().remove("usage_child").commit();
        assertFalse(LocationTrackingService.recoveryRequested(app));
        LocationTrackingService.startIfReady(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(LocationTrackingService.class.getName(), started(shadowOf(app).getNextStoppedService()));
    }

    private static long delay(ShadowAlarmManager alarms) {
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Reads the delay of the single alarm as its elapsed-realtime trigger minus the current
        // elapsed realtime.
        return alarms.getScheduledAlarms().get(0).getTriggerAtMs() - SystemClock.elapsedRealtime();
    }

    private JSONObject mia() {
        // Looks up device 1 in the parent's device list; if the entry is missing, the test fails.
        try {
            JSONArray devices = parent("GET", "/safety/devices", null).getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++)
                if (devices.getJSONObject(i).getInt("device_id") == 1) return devices.getJSONObject(i);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("Mia's phone missing");
    }
}
