/*
 * Switches a device-owner phone into and out of a calls-only lock task mode and reports where that
 * switch stands, keeping all state in one private preferences file. apply is the only writer of
 * the lock: it runs on the main thread, drops requests older than the last stored revision, saves
 * the previous lock task packages and features once, and puts them back when the lock is lifted.
 * capable and allowed decide whether the lock can be built. state reads the preferences and the
 * live lock task mode for callers. restore replays the last stored request through apply.
 */
package com.zendatix.app;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class CallsOnlyLock {
    /**
     * Shared by every apply call, so queued requests run one at a time in posting order.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("my_family_device", Context.MODE_PRIVATE);
    }

    /**
     * Throws instead of returning null when no default dialer is set, so callers such as capable
     * see that case as a failure.
     */
    static Intent dialIntent(Context context) {
        String dialer = context.getSystemService(TelecomManager.class).getDefaultDialerPackage();
        if (dialer == null) throw new IllegalStateException("No phone app");
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")).setPackage(dialer);
    }

    /**
     * The actions are tried in order and the first one that resolves to an exported activity wins;
     * an explicit component is set so the launch cannot go to a different resolver.
     */
    static Intent emergencyIntent(Context context) {
        for (String action : new String[]{"com.android.phone.EmergencyDialer.DIAL", "android.intent.action.DIAL_EMERGENCY"}) {
            Intent intent = new Intent(action);
            ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, 0);
            if (resolved != null && resolved.activityInfo != null && resolved.activityInfo.exported) {
                return intent.setComponent(new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name));
            }
        }
        throw new IllegalStateException("Emergency dialer unavailable");
    }

    // Packages allowed in lock task mode: this app, the phone and emergency dialers,
    // and Samsung's system in-call UI when present.
    private static Set<String> allowed(Context context) {
        Set<String> packages = new HashSet<>();
        packages.add(context.getPackageName());
        // Both intent builders throw when their app is missing, and so does a null resolution
        // here, so a partial allow list is never returned.
        for (Intent intent : new Intent[]{dialIntent(context), emergencyIntent(context)}) {
            ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, 0);
            if (resolved == null || resolved.activityInfo == null) {
                throw new IllegalStateException("Phone or emergency dialer unavailable");
            }
            packages.add(resolved.activityInfo.packageName);
        }
        // A missing package is normal here; the package is only added when it is a system app.
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.samsung.android.incallui", 0);
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) packages.add(info.packageName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return packages;
    }

    /**
     * Requires Android R or later, device ownership, and a complete allow list; any exception from
     * allowed turns into false.
     */
    static boolean capable(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        if (!dpm.isDeviceOwnerApp(context.getPackageName())) return false;
        try {
            allowed(context);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Both flags must be set, so clearing child_mode alone stops the request counting.
     */
    static boolean requested(Context context) {
        return prefs(context).getBoolean("child_mode", false)
                && prefs(context).getBoolean("calls_only_requested", false);
    }

    static boolean shouldRestrict(Context context) {
        return requested(context) && capable(context);
    }

    /**
     * Requested but not capable gives permission_required; requested and capable gives locked when
     * the lock task mode is actually locked, otherwise the stored state with pending as default.
     * Not requested gives the stored state with unlocked as default.
     */
    static String state(Context context) {
        if (requested(context)) {
            if (!capable(context)) return "permission_required";
            ActivityManager activityManager = context.getSystemService(ActivityManager.class);
            return activityManager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED
                    ? "locked" : prefs(context).getString("calls_only_state", "pending");
        }
        return prefs(context).getString("calls_only_state", "unlocked");
    }

    static void apply(Context context, boolean enabled, int revision) {
        Context app = context.getApplicationContext();
        // Posted to the main looper, so the work runs later; callers cannot expect the state to
        // change before this returns.
        main.post(() -> {
            SharedPreferences preferences = prefs(app);
            // On older versions only a state is recorded; neither the request flag nor the
            // revision is stored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                preferences.edit().putString("calls_only_state", enabled ? "permission_required" : "unlocked").apply();
                return;
            }
            // With a stored revision of 5, revision 4 is ignored and 5 or 6 goes ahead; the
            // default of -1 lets the first request through.
            if (revision < preferences.getInt("calls_only_revision", -1)) return;
            // commit writes synchronously, so the new revision is on disk before any device policy
            // call that could throw.
            preferences.edit()
                    .putBoolean("calls_only_requested", enabled)
                    .putInt("calls_only_revision", revision)
                    .commit();
            DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
            try {
                if (!enabled) {
                    // The saved features key marks that a snapshot exists; without one there is
                    // nothing to put back and only the state changes.
                    if (preferences.contains("calls_only_previous_features")) {
                        // Thrown into the catch below, which records failed and leaves the
                        // snapshot in place for a later retry.
                        if (!dpm.isDeviceOwnerApp(app.getPackageName())) throw new SecurityException();
                        dpm.setLockTaskPackages(FamilyDeviceAdmin.component(app),
                                preferences.getStringSet("calls_only_previous_packages", Collections.emptySet()).toArray(new String[0]));
                        dpm.setLockTaskFeatures(FamilyDeviceAdmin.component(app),
                                preferences.getInt("calls_only_previous_features", DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS));
                        dpm.clearPackagePersistentPreferredActivities(FamilyDeviceAdmin.component(app), app.getPackageName());
                        app.getPackageManager().setComponentEnabledSetting(
                                new ComponentName(app, "com.zendatix.app.CallsOnlyHome"),
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                PackageManager.DONT_KILL_APP);
                        preferences.edit()
                                .remove("calls_only_previous_packages")
                                .remove("calls_only_previous_features")
                                .commit();
                    }
                    preferences.edit().putString("calls_only_state", "unlocked").apply();
                    return;
                }
                if (!capable(app)) {
                    preferences.edit().putString("calls_only_state", "permission_required").apply();
                    return;
                }
                // Taken only once, so a second enable does not overwrite the original settings
                // with the calls-only ones.
                if (!preferences.contains("calls_only_previous_features")) {
                    preferences.edit()
                            .putStringSet("calls_only_previous_packages",
                                    new HashSet<>(Arrays.asList(dpm.getLockTaskPackages(FamilyDeviceAdmin.component(app)))))
                            .putInt("calls_only_previous_features", dpm.getLockTaskFeatures(FamilyDeviceAdmin.component(app)))
                            .commit();
                }
                ComponentName home = new ComponentName(app, "com.zendatix.app.CallsOnlyHome");
                app.getPackageManager().setComponentEnabledSetting(home,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                filter.addCategory(Intent.CATEGORY_HOME);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                // Makes CallsOnlyHome the persistent home activity; disabling later clears every
                // persistent preference this app set.
                dpm.addPersistentPreferredActivity(FamilyDeviceAdmin.component(app), filter, home);
                // allowed is called again here, so a dialer lost since capable ran sends control
                // to the catch and gives failed.
                dpm.setLockTaskPackages(FamilyDeviceAdmin.component(app), allowed(app).toArray(new String[0]));
                dpm.setLockTaskFeatures(FamilyDeviceAdmin.component(app),
                        DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO
                                | DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS
                                | DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD
                                | DevicePolicyManager.LOCK_TASK_FEATURE_BLOCK_ACTIVITY_START_IN_TASK);
                ActivityManager activityManager = app.getSystemService(ActivityManager.class);
                // When the lock is already in place, only the allow list and features above are
                // updated.
                if (activityManager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED) {
                    preferences.edit().putString("calls_only_state", "locked").apply();
                } else {
                    preferences.edit().putString("calls_only_state", "pending").apply();
                    // Lock task mode is entered from the activity once it is in the foreground.
                    app.startActivity(new Intent(app, CallsOnlyActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
            } catch (Exception ignored) {
                // Any failure after the revision commit leaves the request stored, so restore or a
                // later apply can retry it.
                preferences.edit().putString("calls_only_state", "failed").apply();
            }
        });
    }

    /**
     * Returns without doing anything when child mode is off or apply has never stored a revision.
     * Otherwise it replays the stored request with its own revision, which passes the stale check
     * because the revisions are equal.
     */
    static void restore(Context context) {
        SharedPreferences preferences = prefs(context);
        if (!preferences.getBoolean("child_mode", false) || !preferences.contains("calls_only_revision")) return;
        apply(context, preferences.getBoolean("calls_only_requested", false),
                preferences.getInt("calls_only_revision", 0));
    }
}
