/*
 * On start, clears retired notification and SMS monitoring data, restores the parent notification
 * lock and starts location tracking. It then follows activity lifecycles: shortly after the app
 * leaves the foreground it backgrounds the parent session, and when a parent screen resumes with
 * an invalid session it sends the user to login. Child screens are exempt from the login check
 * only while the device is in child mode.
 */
package com.zendatix.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class FamilyApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Number of started activities; it drops to 0 when no activity of the app is visible.
     */
    private int started = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Checks started again when it runs, so an activity started during the delay cancels it.
     */
    private final Runnable lock = () -> { if (started == 0) ParentSession.background(this); };
    @Override public void onCreate() {
        super.onCreate();
        SharedPreferences retired = getSharedPreferences("my_family_device", MODE_PRIVATE);
        // Runs on every start, clearing these keys and switching both monitoring flags off.
        retired.edit().remove("notification_pending").remove("notification_keywords")
            .remove("sms_status").remove("notification_status")
            .putBoolean("notification_monitoring_allowed", false)
            .putBoolean("sms_monitoring_enabled", false).apply();
        deleteDatabase("sms-scan.db");
        FamilyDeviceAdmin.allowSamsungBackupRestore(this);
        ParentNotificationLock.restore(this);
        // Posted so that it runs after onCreate returns rather than inside it.
        handler.post(() -> LocationTrackingService.startIfReady(this));
        ParentSession.background(this);
        registerActivityLifecycleCallbacks(this);
    }
    @Override public void onActivityResumed(Activity activity) {
        // The parent account screen is skipped unless it was opened as an invite.
        if (activity instanceof ParentAccountActivity
            && !activity.getIntent().getBooleanExtra("invite", false)) return;
        if (activity instanceof StartupActivity || activity instanceof ParentLoginActivity
            || activity instanceof ChildHomeActivity || activity instanceof ChildSetupActivity
            || activity instanceof MainActivity || EditionFeatures.isChildScreen(activity)) return;
        // && binds tighter than ||, so any screen outside this child list is checked, and these
        // child screens are checked too when the device is not in child mode.
        if (!(activity instanceof CallsOnlyActivity)
            && !(activity instanceof FamilyMapActivity)
            && !(activity instanceof HistoryMapActivity)
            && !(activity instanceof SafetyCenterActivity)
            && !(activity instanceof ChildSettingsActivity)
            || !getSharedPreferences("my_family_device", MODE_PRIVATE).getBoolean("child_mode", false)) {
            if (!ParentSession.isValid(this)) {
                activity.startActivity(new Intent(activity, ParentLoginActivity.class)
                    .putExtra("startup_checked", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                activity.finish();
            }
        }
    }
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity activity) {
        started++;
        handler.removeCallbacks(lock);
    }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) {
        // Math.max keeps the count from going below zero.
        started = Math.max(0, started - 1);
        // The 300 ms delay lets the next activity start during a screen change before the session
        // is backgrounded.
        if (started == 0) handler.postDelayed(lock, 300L);
    }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
