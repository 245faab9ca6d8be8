/* Calls-only lock on a device-owner phone: the parent's lock and unlock through sync and the screen; stale revisions and the saved lock task settings. */
package com.zendatix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telecom.TelecomManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs each test on a paired, set-up child phone with monitoring consents in place, where the app
 * is device owner and both a default dialer and an emergency dialer can be resolved.
 */
public class CallsOnlyTest extends ChildPhone {
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before public void lockablePhone() throws Exception {
        pair(true);
        consent();
        dpm = owner();
        admin = FamilyDeviceAdmin.component(app);
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage("com.example.dialer");
        // Because of the tel scheme, this filter matches ACTION_DIAL intents only when they carry
        // tel: data, so the dialer is found the way a real default dialer would be.
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addDataScheme("tel");
        activity("com.example.dialer", "com.example.dialer.Dial", dial);
        // The second test expects the app package, the dialer package and this emergency dialer's
        // package all among the lock task packages once a lock applies.
        activity("com.android.phone", "com.android.phone.EmergencyDialer", new IntentFilter("android.intent.action.DIAL_EMERGENCY"));
    }

    /**
     * Runs the full round trip: the parent queues a lock, a sync pass sets the state to pending
     * and opens the calls-only screen, and the command completes only once lock task mode is in
     * force; the unlock then frees the screen.
     */
    @Test public void parentLockAndUnlockDriveTheCallsOnlyScreen() throws Exception {
        int lock = parent("POST", "/safety/device/1/command", new JSONObject().put("kind", "lock")).getInt("id");
        // Each poll runs one sync pass, so this stops on the first pass that records the pending
        // state.
        tickUntil(() -> "pending".equals(device().getString("calls_only_state", "")));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CallsOnlyActivity.class.getName(), started(intent));
        ActivityController<CallsOnlyActivity> screen = Robolectric.buildActivity(CallsOnlyActivity.class, intent).setup();
        ActivityManager am = screen.get().getSystemService(ActivityManager.class);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        press(screen.get(), "Phone");
        assertEquals("com.example.dialer", shadowOf(screen.get()).getNextStartedActivity().getPackage());
        // The screen's ActivityManager and the application's have separate shadows here, so the
        // application's shadow is given the screen's LOCKED state before waiting for the command
        // to be reported as completed.
        shadowOf(app.getSystemService(ActivityManager.class)).setLockTaskModeState(am.getLockTaskModeState());
        tickUntil(() -> "completed".equals(status(lock)));

        parent("POST", "/safety/device/1/command", new JSONObject().put("kind", "unlock"));
        tickUntil(() -> "unlocked".equals(device().getString("calls_only_state", "")));
        // Pausing and resuming lets the screen check the unlocked state again; it must then leave
        // lock task mode, finish and hand over to StartupActivity.
        screen.pause().resume();
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        assertTrue(screen.get().isFinishing());
        assertEquals(StartupActivity.class.getName(), started(shadowOf(screen.get()).getNextStartedActivity()));
    }

    /**
     * Revision 5 is applied twice and then 4 and 6 follow, so the test checks that a repeated
     * revision is harmless, an older one is ignored and a newer one restores what was there before
     * the lock.
     */
    @Test public void staleRevisionsAreIgnoredAndTheSavedSettingsComeBack() {
        // These settings exist before any lock and are what the final unlock must bring back.
        dpm.setLockTaskPackages(admin, new String[]{"com.example.kiosk"});
        dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_HOME);
        apply(true, 5);
        // The repeat must not overwrite the saved settings with the locked ones; otherwise the
        // restore at revision 6 would return the locked package list instead of the kiosk package
        // alone.
        apply(true, 5);
        List<String> locked = Arrays.asList(dpm.getLockTaskPackages(admin));
        assertTrue(locked.containsAll(List.of(app.getPackageName(), "com.example.dialer", "com.android.phone")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, home());
        // 4 is below the applied revision 5, so this unlock is stale: the lock stays requested and
        // the package list stays unchanged.
        apply(false, 4);
        assertTrue(CallsOnlyLock.requested(app));
        assertEquals(locked, Arrays.asList(dpm.getLockTaskPackages(admin)));
        // 6 is newer, so the unlock applies: the kiosk list and the HOME feature come back,
        // CallsOnlyHome is disabled and the state reads unlocked.
        apply(false, 6);
        assertFalse(CallsOnlyLock.requested(app));
        assertEquals(List.of("com.example.kiosk"), Arrays.asList(dpm.getLockTaskPackages(admin)));
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_HOME, dpm.getLockTaskFeatures(admin));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, home());
        assertEquals("unlocked", CallsOnlyLock.state(app));
    }

    /**
     * Idling the main looper runs any work the apply call posted, so the following assertions see
     * its full effect.
     */
    private void apply(boolean enabled, int revision) {
        CallsOnlyLock.apply(app, enabled, revision);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int home() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, "com.zendatix.app.CallsOnlyHome"));
    }

    /**
     * Installs the package and an exported activity with the given filter in the shadow package
     * manager, so intent resolution inside the app can find it.
     */
    private void activity(String pkg, String name, IntentFilter filter) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = name;
        activity.exported = true;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, name), filter);
    }

    /**
     * Looks only at the first entry of the command list and gives null unless its id is the one
     * asked for, so tickUntil keeps polling until that exact command reaches the asked status.
     */
    private String status(int id) {
        try {
            JSONObject latest = parent("GET", "/safety/device/1/commands", null).getJSONArray("commands").getJSONObject(0);
            return latest.getInt("id") == id ? latest.getString("status") : null;
        } catch (Exception e) {
            // BooleanSupplier cannot throw checked exceptions, so request failures surface as a
            // failed assertion instead.
            throw new AssertionError(e);
        }
    }
}
