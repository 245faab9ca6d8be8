/*
 * Polls the server in the background for status alerts newer than the last seen id and posts one
 * summary notification. State is kept in two preference files: the saved access token and last id
 * come from "my_family_parent", and the on/off flag comes from "my_family_settings". A static flag
 * allows only one poll at a time across all callers. For example, with last id 5 and alerts 7
 * (unacknowledged amber) and 6 (acknowledged red), the title reads "1 amber status alert(s)" and 7
 * becomes the new last id.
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

final class TextAlertNotifier {
    static final String CHANNEL = "my_family_red_sms";
    /**
     * True while a poll thread is running; cleared in the finally block on every exit path.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();

    static void createChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Status alerts",
                NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    static void tick(Context context) {
        // A tick that comes in while a poll is still running is dropped instead of queued.
        if (!busy.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                SharedPreferences parentPrefs = context.getSharedPreferences("my_family_parent", Context.MODE_PRIVATE);
                if (parentPrefs.getString("access_token", null) == null) return;
                int lastId = parentPrefs.getInt("last_sms_notification", 0);
                JSONObject data = FamilyApi.request(context, "GET",
                        "/text-monitoring/alerts?format=status&after_id=" + lastId, null, true);
                JSONArray alerts = data.getJSONArray("alerts");
                // Each early return happens before the last id is saved, so these alerts are
                // fetched again on the next tick, including once notifications are turned back on.
                if (alerts.length() == 0) return;
                SharedPreferences settings = context.getSharedPreferences("my_family_settings", Context.MODE_PRIVATE);
                if (!settings.getBoolean("red_alert_notifications", true)) return;
                NotificationManager manager = context.getSystemService(NotificationManager.class);
                createChannel(context);
                if (!manager.areNotificationsEnabled()) return;
                NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
                if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
                int maxId = lastId;
                int count = 0;
                boolean anyRed = false;
                for (int i = 0; i < alerts.length(); i++) {
                    JSONObject alert = alerts.getJSONObject(i);
                    // The highest id counts acknowledged alerts too, so they are not fetched
                    // again.
                    maxId = Math.max(maxId, alert.getInt("id"));
                    // Uses the per-parent flag when present and falls back to the overall
                    // "acknowledged" flag.
                    if (!alert.optBoolean("acknowledged_by_me", alert.optBoolean("acknowledged"))) {
                        count++;
                        // Any severity other than "amber", even a missing one, makes the summary
                        // red.
                        if (!"amber".equals(alert.optString("severity"))) {
                            anyRed = true;
                        }
                    }
                }
                if (count > 0) {
                    // The report time shown is always taken from the first alert in the response,
                    // whether or not that alert was counted.
                    JSONObject newestAlert = alerts.getJSONObject(0);
                    Intent open = new Intent(context, TextAlertsActivity.class);
                    // With a fixed request code and FLAG_UPDATE_CURRENT, each notification reuses
                    // and refreshes the same pending intent.
                    PendingIntent pending = PendingIntent.getActivity(context, 730, open,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    String reportedAt = "Reported "
                            + FamilyTime.timestamp(newestAlert.getString("reported_at"));
                    Notification notification = new Notification.Builder(context, CHANNEL)
                            .setSmallIcon(R.drawable.ic_myfamily_notification)
                            .setColor(anyRed ? 0xFFDC2626 : 0xFFD97706)
                            .setContentTitle(count + (anyRed ? " red status alert(s)" : " amber status alert(s)"))
                            .setContentText(reportedAt)
                            .setVisibility(Notification.VISIBILITY_PRIVATE)
                            .setAutoCancel(true)
                            .setContentIntent(pending)
                            .build();
                    // A fixed notification id makes every new summary replace the previous one
                    // instead of piling up.
                    manager.notify(1730, notification);
                }
                // Saved even when every alert was acknowledged (count 0), so that batch is skipped
                // from now on; an exception skips this save and the batch is retried.
                parentPrefs.edit().putInt("last_sms_notification", maxId).apply();
            } catch (Exception ignored) {
            } finally {
                busy.set(false);
            }
        }, "sms-alert-notifications").start();
    }

}
