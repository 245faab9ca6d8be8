/*
 * Records which monitoring disclosures a user has accepted, per feature and per child or parent
 * role, in a private preference file. Each entry stores the consent VERSION, so an entry with any
 * other number counts as not accepted. ensure shows the disclosure when consent is missing and
 * runs its continuation only after acceptance. ready combines the consents each role needs.
 */
package com.zendatix.app;

import android.app.Activity;
import android.content.Context;

final class MonitoringConsent {
    private static final int VERSION = 1;
    private static String key(String feature, boolean child) {
        // For the location feature and a child, the key is location_child.
        return feature + (child ? "_child" : "_parent");
    }
    static boolean accepted(Context context, String feature, boolean child) {
        return context.getSharedPreferences("monitoring_consent", Context.MODE_PRIVATE)
                .getInt(key(feature, child), 0) == VERSION;
    }

    static boolean ready(Context context, boolean child) {
        // Children need both location and usage consent. Parents need location consent and
        // AdultLocationSharing being enabled.
        return accepted(context, "location", child)
                && (child ? accepted(context, "usage", true) : AdultLocationSharing.enabled(context));
    }

    static boolean notificationsVisible(Context context) {
        android.app.NotificationManager manager = context.getSystemService(android.app.NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        android.app.NotificationChannel channel = manager.getNotificationChannel(LocationTrackingService.CHANNEL);
        // A missing channel counts as visible. Only notifications disabled for the whole app, or
        // this channel set to IMPORTANCE_NONE, return false.
        return channel == null || channel.getImportance() != android.app.NotificationManager.IMPORTANCE_NONE;
    }
    static boolean ensure(Activity activity, String feature, boolean child, Runnable next) {
        // Returns true at once when consent is already stored. Otherwise it shows the dialog and
        // returns false, so the caller must stop and let next continue after acceptance. Declining
        // just closes the dialog.
        if (accepted(activity, feature, child)) return true;
        boolean location = "location".equals(feature);
        new android.app.AlertDialog.Builder(activity)
                .setTitle(location ? R.string.disclosure_location_title : R.string.disclosure_usage_title)
                .setMessage(location ? (child ? R.string.disclosure_child_location : R.string.disclosure_parent_location)
                        : R.string.disclosure_usage)
                .setNegativeButton(R.string.disclosure_decline, null)
                .setPositiveButton(R.string.disclosure_accept, (dialog, which) -> {
                    // The version and the acceptance time are saved before next runs.
                    activity.getSharedPreferences("monitoring_consent", Context.MODE_PRIVATE).edit()
                            .putInt(key(feature, child), VERSION)
                            .putLong(key(feature, child) + "_accepted_at", System.currentTimeMillis())
                            .apply();
                    next.run();
                }).show();
        return false;
    }
}
