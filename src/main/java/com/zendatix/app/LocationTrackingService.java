/*
 * Foreground service that shares this phone's location with the family. Tracking is wanted on a
 * child-mode phone whose setup is complete and whose child consents are given, and on a parent's
 * phone whose location consent is given and whose sharing is on (AdultLocationSharing).
 * startIfReady is the one way in: it stops the service and its wake alarm when tracking is not
 * wanted, records why when a missing permission or a hidden notice blocks it, and otherwise starts
 * the service; while tracking is wanted it keeps LocationWakeReceiver's alarm set. The service
 * posts its notice on the my_family_location channel, takes GPS and network fixes from
 * LocationManager and sends each one from a background thread: a child phone to /devices/location
 * with its device credentials, a parent to /users/me/location with the parent token. Every start
 * also runs one pass of the periodic child or parent work.
 */
package com.zendatix.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONObject;

public class LocationTrackingService extends Service implements LocationListener {
    static final String CHANNEL = "my_family_location";
    private static final int NOTIFICATION_ID = 6017;
    private boolean listening;

    private static boolean childMode(Context c) {
        return c.getSharedPreferences("my_family_device", Context.MODE_PRIVATE).getBoolean("child_mode", false);
    }

    /**
     * A child-mode phone is judged only as a child, even when a parent token is also stored.
     */
    static boolean recoveryRequested(Context c) {
        if (childMode(c)) {
            return c.getSharedPreferences("my_family_device", Context.MODE_PRIVATE)
                    .getBoolean("child_setup_complete", false) && MonitoringConsent.ready(c, true);
        }
        return MonitoringConsent.ready(c, false);
    }

    /**
     * null when nothing blocks tracking, otherwise "location_permission" or "notifications_hidden".
     */
    static String blockedReason(Context c) {
        if (c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return "location_permission";
        }
        return MonitoringConsent.notificationsVisible(c) ? null : "notifications_hidden";
    }

    static void startIfReady(Context c) {
        startIfReady(c, "app");
    }

    static void startIfReady(Context c, String reason) {
        if (!recoveryRequested(c)) {
            c.stopService(new Intent(c, LocationTrackingService.class));
            LocationWakeReceiver.cancel(c);
            return;
        }
        String blocked = blockedReason(c);
        if (blocked != null) {
            LocationHealth.event(c, "blocked", blocked);
        } else {
            // Android 12 and later refuse a foreground start from the background in some cases;
            // the refusal is recorded and the alarm below tries again.
            try {
                c.startForegroundService(new Intent(c, LocationTrackingService.class));
                LocationHealth.event(c, "start", reason);
            } catch (IllegalStateException e) {
                LocationHealth.event(c, "start_refused", reason);
            }
        }
        LocationWakeReceiver.schedule(c);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Location sharing",
                NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION_ID,
                new Intent(this, StartupActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // startForeground comes first, as a service started with startForegroundService must
        // call it even when it stops at once.
        startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_myfamily_notification)
                .setContentTitle("Location sharing is on")
                .setContentText("Your family can see where this phone is.")
                .setOngoing(true).setContentIntent(open).build());
        if (!recoveryRequested(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        listen();
        Context app = getApplicationContext();
        boolean child = childMode(this);
        new Thread(() -> {
            if (child) {
                DeviceSafetyRunner.tick(app);
                EditionFeatures.tickChild(app);
            } else {
                EditionFeatures.tickParent(app);
                SafetyNotifier.tick(app);
            }
        }, "location-tick").start();
        return START_STICKY;
    }

    /**
     * GPS needs fine location; the network provider also works with coarse location alone.
     */
    private void listen() {
        if (listening) return;
        LocationManager manager = getSystemService(LocationManager.class);
        boolean fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        for (String provider : fine ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER}) {
            if (!manager.getAllProviders().contains(provider)) continue;
            try {
                manager.requestLocationUpdates(provider, 60_000L, 20f, this, Looper.getMainLooper());
                listening = true;
            } catch (SecurityException e) {
                LocationHealth.event(this, "updates", "permission_denied");
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Context app = getApplicationContext();
        new Thread(() -> {
            try {
                boolean child = childMode(app);
                JSONObject body = (child ? DeviceSafetyRunner.credentials(app) : new JSONObject())
                        .put("latitude", location.getLatitude())
                        .put("longitude", location.getLongitude())
                        .put("accuracy", location.getAccuracy());
                int battery = app.getSystemService(BatteryManager.class)
                        .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                if (battery >= 0) body.put("battery_percent", battery);
                FamilyApi.request(app, "POST", child ? "/devices/location" : "/users/me/location", body, !child);
                LocationHealth.event(app, "sent", child ? "device" : "parent");
            } catch (Exception e) {
                LocationHealth.event(app, "send_failed", String.valueOf(e.getMessage()));
            }
        }, "location-send").start();
    }

    // Listed for Android versions before 11, where these are not default methods.
    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    @Override public void onProviderEnabled(String provider) { }
    @Override public void onProviderDisabled(String provider) { }

    @Override
    public void onDestroy() {
        getSystemService(LocationManager.class).removeUpdates(this);
        listening = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
