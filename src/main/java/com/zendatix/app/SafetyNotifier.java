/*
 * Polls the server for safety events newer than the last id seen and raises one high-importance
 * notification summarising the unacknowledged ones; tapping it opens SafetyCenterActivity. A
 * static busy flag lets only one poll run at a time. The last seen id is kept in the parent
 * preferences, so each tick asks only for events after it.
 */
package com.zendatix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class SafetyNotifier {
    static final String CHANNEL = "my_family_safety";
    private static final AtomicBoolean busy = new AtomicBoolean();
    static void tick(Context c) {
        // compareAndSet makes an overlapping tick return immediately instead of starting a second
        // request.
        if (!busy.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                SharedPreferences p = c.getSharedPreferences("my_family_parent", Context.MODE_PRIVATE);
                // Without a parent access token, no request is made.
                if (p.getString("access_token", null) == null) { busy.set(false); return; }
                int last = p.getInt("last_safety_notification", 0);
                JSONObject body = FamilyApi.request(c, "GET", "/safety/events?after_id=" + last, null, true);
                JSONArray events = body.getJSONArray("events");
                if (events.length() == 0) { busy.set(false); return; }
                NotificationManager manager = c.getSystemService(NotificationManager.class);
                // The channel is created on every tick, and the check below reads its importance
                // back, so a user who switched it off is respected.
                NotificationChannel ch = new NotificationChannel(CHANNEL, c.getString(R.string.safety_notifications), NotificationManager.IMPORTANCE_HIGH);
                ch.enableVibration(true);
                manager.createNotificationChannel(ch);
                // When notifications are blocked, the method returns before storing maxId, so the
                // same events are offered again on a later tick.
                if (!manager.areNotificationsEnabled()
                    || manager.getNotificationChannel(CHANNEL).getImportance() == NotificationManager.IMPORTANCE_NONE) { busy.set(false); return; }
                // maxId also covers acknowledged events, so they are not fetched again; newest is
                // the unacknowledged event with the highest id.
                int maxId = last, unread = 0; JSONObject newest = null;
                for (int i = 0; i < events.length(); i++) {
                    JSONObject e = events.getJSONObject(i); maxId = Math.max(maxId, e.getInt("id"));
                    if (!e.optBoolean("acknowledged")) { unread++; if (newest == null || e.getInt("id") > newest.getInt("id")) newest = e; }
                }
                if (unread > 0) {
                    PendingIntent tap = PendingIntent.getActivity(c, 1740, new Intent(c, SafetyCenterActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    // Example: three unread events give the newest one's name and message followed
                    // by " (+2 more)". Reusing the same notification id replaces an earlier
                    // summary instead of stacking a new one.
                    manager.notify(1740, new Notification.Builder(c, CHANNEL).setSmallIcon(android.R.drawable.ic_dialog_alert)
                        .setContentTitle(c.getString(R.string.safety_notifications))
                        .setContentText(newest == null ? c.getString(R.string.safety_notification_body) : newest.optString("name") + " · " + newest.optString("message") + (unread > 1 ? " (+" + (unread - 1) + " more)" : ""))
                        .setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true).setContentIntent(tap).build());
                }
                // Reached only after a successful fetch; any exception skips it, so the next tick
                // retries from the old id.
                p.edit().putInt("last_safety_notification", maxId).apply();
            } catch (Exception ignored) { } finally { busy.set(false); }
        }, "family-safety-notifications").start();
    }
}
