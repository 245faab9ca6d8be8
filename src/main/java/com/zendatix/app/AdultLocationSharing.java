/*
 * Lets a signed-in parent switch sharing of their own location on or off, keeping the local
 * "adult_location_sharing" preferences (enabled, pause_pending, owner_id) in step with the
 * server's /users/me/location-sharing state. A pause is saved locally and tracking is stopped
 * before the server is told, so a failed request leaves pause_pending set. A later refresh or
 * refreshDashboard then resends the PATCH for the same owner. Network calls run on background
 * threads, and their results are applied on the UI thread only if the activity is still alive and
 * the stored access token has not changed. The shared dashboardRefresh flag lets only one static
 * dashboard refresh run at a time.
 */
package com.zendatix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class AdultLocationSharing {
    private final Activity activity;
    /**
     * Runs on the UI thread after a successful fetch leaves sharing on, but only after an explicit
     * enable or when hosted by ParentDashboardActivity.
     */
    private final Runnable enabledAction;
    /**
     * Compact mode skips the title and info text and hides the status line after success; errors
     * still make the status visible.
     */
    private final boolean compact;
    private final TextView status;
    private final Button button;
    /**
     * Set from the start of send until its UI-thread callback runs, so overlapping refresh or send
     * calls return early; it is only read and written on the UI thread.
     */
    private boolean busy;
    /**
     * True only after a successful fetch; until then, and after any failure, a button click
     * re-fetches instead of enabling.
     */
    private boolean loaded;
    /**
     * Shared by every caller of refreshDashboard; compareAndSet claims it and the worker's finally
     * block releases it, even on failure.
     */
    private static final AtomicBoolean dashboardRefresh = new AtomicBoolean();

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("adult_location_sharing", Context.MODE_PRIVATE);
    }

    /**
     * Counts as enabled only when the flag is on, no pause is pending, and a parent access token
     * is stored; without a token this returns false even if the flag is set.
     */
    static boolean enabled(Context context) {
        return preferences(context).getBoolean("enabled", false)
                && !preferences(context).getBoolean("pause_pending", false)
                && context.getSharedPreferences("my_family_parent", Context.MODE_PRIVATE).contains("access_token");
    }

    /**
     * Always clears the flag; on a device with child_mode set, the wake alarm and tracking service
     * are left running.
     */
    static void stopLocally(Context context) {
        preferences(context).edit().putBoolean("enabled", false).apply();
        if (!context.getSharedPreferences("my_family_device", Context.MODE_PRIVATE)
                .getBoolean("child_mode", false)) {
            LocationWakeReceiver.cancel(context);
            context.stopService(new Intent(context, LocationTrackingService.class));
        }
    }

    static void refreshDashboard(Activity activity, Runnable onEnabled) {
        // Returns at once if another dashboard refresh is already in flight.
        if (!dashboardRefresh.compareAndSet(false, true)) {
            return;
        }
        // The token is read on the calling thread and captured, so the UI callback can detect a
        // logout or account switch that happened during the request.
        String token = activity.getSharedPreferences("my_family_parent", Context.MODE_PRIVATE)
                .getString("access_token", null);
        new Thread(() -> {
            try {
                JSONObject result = FamilyApi.requestWithParentToken(activity, "GET",
                        "/users/me/location-sharing", null, token);
                // owner ties the local flags to the server account; flags stored for a different
                // user_id are not trusted.
                int owner = result.getInt("user_id");
                SharedPreferences preferences = preferences(activity);
                // A pause that is still pending for this same owner is resent as enabled=false; a
                // pause recorded for another owner is not sent.
                if (preferences.getBoolean("pause_pending", false)
                        && preferences.getInt("owner_id", -1) == owner) {
                    result = FamilyApi.requestWithParentToken(activity, "PATCH",
                            "/users/me/location-sharing",
                            new JSONObject().put("enabled", false), token);
                }
                // Comes from the PATCH response when a pause was resent, otherwise from the GET.
                boolean serverEnabled = result.getBoolean("enabled");
                activity.runOnUiThread(() -> {
                    // Drops the result without touching preferences if the activity is gone or the
                    // token differs from the one the request used.
                    if (activity.isFinishing() || activity.isDestroyed()
                            || token == null || !token.equals(activity.getSharedPreferences(
                            "my_family_parent", Context.MODE_PRIVATE)
                            .getString("access_token", null))) {
                        return;
                    }
                    // Example: the server reports on, but owner_id 7 is stored and the response
                    // says 9, so localEnabled is false and tracking is stopped below.
                    boolean localEnabled = serverEnabled
                            && preferences.getInt("owner_id", -1) == owner
                            && preferences.getBoolean("enabled", false)
                            && !preferences.getBoolean("pause_pending", false);
                    // pause_pending survives only while the server still reports enabled for the
                    // same owner; a successful resend returns enabled=false and so clears it, and a
                    // pause recorded for another owner is dropped.
                    preferences.edit().putInt("owner_id", owner)
                            .putBoolean("enabled", localEnabled)
                            .putBoolean("pause_pending", serverEnabled
                                    && preferences.getBoolean("pause_pending", false)
                                    && preferences.getInt("owner_id", -1) == owner)
                            .apply();
                    if (localEnabled) {
                        onEnabled.run();
                    } else {
                        // Any result other than fully enabled stops local tracking.
                        stopLocally(activity);
                    }
                });
            } catch (Exception ignored) {
            } finally {
                dashboardRefresh.set(false);
            }
        }, "adult-sharing-refresh").start();
    }

    AdultLocationSharing(Activity activity, LinearLayout root, Runnable enabledAction) {
        this(activity, root, enabledAction, false);
    }

    /**
     * Adds its views to root in order: optional title and info, then the status text and the
     * toggle button.
     */
    AdultLocationSharing(Activity activity, LinearLayout root, Runnable enabledAction,
                         boolean compact) {
        this.activity = activity;
        this.enabledAction = enabledAction;
        this.compact = compact;
        if (!compact) {
            TextView title = new TextView(activity);
            title.setText(R.string.adult_sharing_title);
            title.setTextSize(21);
            root.addView(title);
            TextView info = new TextView(activity);
            info.setText(R.string.adult_sharing_info);
            root.addView(info);
        }
        status = new TextView(activity);
        root.addView(status);
        status.setVisibility(compact ? View.GONE : View.VISIBLE);
        button = new Button(activity);
        root.addView(button);
        // The click depends on current state: a pause when enabled, an enable when loaded with no
        // pending pause, and otherwise a re-fetch.
        button.setOnClickListener(v -> {
            if (enabled(activity)) {
                // pause_pending is written before tracking stops and before the request, so a
                // failed PATCH is retried on the next refresh.
                preferences(activity).edit().putBoolean("pause_pending", true).apply();
                stopLocally(activity);
                send(false);
            } else if (loaded && !preferences(activity).getBoolean("pause_pending", false)) {
                // When ensure returns true, send(true) runs now; otherwise the same send is handed
                // over as a callback to run later.
                if (MonitoringConsent.ensure(activity, "location", false,
                        () -> send(true))) {
                    send(true);
                }
            } else {
                refresh();
            }
        });
        // The initial fetch fills in the status and button text, which stay empty until it
        // finishes.
        refresh();
    }

    /**
     * A null choice means read only, though send may still turn it into a pending pause.
     */
    void refresh() {
        if (busy || activity.isFinishing()) {
            return;
        }
        send(null);
    }

    /**
     * A TRUE or FALSE choice is PATCHed after the GET; null only reads, unless a pause is pending
     * for the owner the server returns.
     */
    private void send(Boolean choice) {
        if (busy || activity.isFinishing()) {
            return;
        }
        // The button stays disabled until either UI-thread callback runs.
        busy = true;
        button.setEnabled(false);
        status.setText(R.string.adult_sharing_loading);
        String token = activity.getSharedPreferences("my_family_parent", Context.MODE_PRIVATE)
                .getString("access_token", null);
        new Thread(() -> {
            try {
                JSONObject result = FamilyApi.requestWithParentToken(activity, "GET",
                        "/users/me/location-sharing", null, token);
                int visibleOwner = result.getInt("user_id");
                SharedPreferences preferences = preferences(activity);
                // Example: choice null, pause_pending true, and owner_id equal to visibleOwner
                // gives FALSE, so the pause is resent; with a different owner it stays null.
                Boolean effectiveChoice = choice != null ? choice :
                        preferences.getBoolean("pause_pending", false)
                                && preferences.getInt("owner_id", -1) == visibleOwner
                                ? Boolean.FALSE : null;
                if (effectiveChoice != null) {
                    result = FamilyApi.requestWithParentToken(activity, "PATCH",
                            "/users/me/location-sharing",
                            new JSONObject().put("enabled", effectiveChoice), token);
                }
                // True only when this call asked the server to enable, not for refreshes or
                // pauses.
                boolean requestedEnable = Boolean.TRUE.equals(effectiveChoice);
                boolean serverEnabled = result.getBoolean("enabled");
                activity.runOnUiThread(() -> {
                    // busy is cleared before the liveness check, so a later refresh is never
                    // blocked by a dropped result.
                    busy = false;
                    if (activity.isFinishing() || token == null || !token.equals(
                            activity.getSharedPreferences("my_family_parent", Context.MODE_PRIVATE)
                                    .getString("access_token", null))) {
                        return;
                    }
                    boolean localPreferenceMatches = preferences.getInt("owner_id", -1) == visibleOwner
                            && preferences.getBoolean("enabled", false);
                    // Example: sharing enabled on the server from elsewhere, with the local flag
                    // off, refreshes to off here, so this device only starts after an explicit
                    // enable.
                    boolean localEnabled = serverEnabled
                            && (requestedEnable || localPreferenceMatches);
                    // pause_pending is cleared after any successful round trip, including when it
                    // belonged to another owner and was not sent.
                    preferences.edit()
                            .putInt("owner_id", visibleOwner)
                            .putBoolean("enabled", localEnabled)
                            .putBoolean("pause_pending", false)
                            .apply();
                    loaded = true;
                    // On other hosts a refresh that finds sharing on only updates the UI; an off
                    // state always stops local tracking.
                    boolean shouldStart = (requestedEnable
                            || activity instanceof ParentDashboardActivity) && localEnabled;
                    if (shouldStart) {
                        enabledAction.run();
                    } else if (!localEnabled) {
                        stopLocally(activity);
                    }
                    status.setVisibility(compact ? View.GONE : View.VISIBLE);
                    status.setText(localEnabled ? R.string.adult_sharing_on
                            : R.string.adult_sharing_off);
                    button.setText(localEnabled ? R.string.adult_sharing_pause
                            : R.string.adult_sharing_enable);
                    button.setEnabled(true);
                });
            } catch (Exception error) {
                // Failure keeps preferences untouched and forces the status visible, even in
                // compact mode.
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (activity.isFinishing()) {
                        return;
                    }
                    boolean pausePending = preferences(activity).getBoolean("pause_pending", false);
                    status.setText(pausePending ? R.string.adult_sharing_pause_pending
                            : R.string.adult_sharing_error);
                    status.setVisibility(View.VISIBLE);
                    // Clearing loaded makes the next click re-fetch instead of enabling.
                    loaded = false;
                    // The button still offers a pause if sharing is locally on; otherwise it
                    // offers a retry.
                    button.setText(enabled(activity) ? R.string.adult_sharing_pause
                            : R.string.adult_sharing_retry);
                    button.setEnabled(true);
                });
            }
        }, "adult-location-choice").start();
    }
}
