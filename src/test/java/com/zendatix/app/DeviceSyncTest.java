/* DeviceSafetyRunner.tick on Mia's phone: ring commands, policy and per-app limits suspending apps, cached rules without the server. */
package com.zendatix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class DeviceSyncTest extends ChildPhone {
    /**
     * The four packages get one rule each through control, so each ends the policy test in a
     * different state.
     */
    private static final String VIDEOS = "com.example.videos", CHAT = "com.example.chat", GAMES = "com.example.games",
        MATHS = "com.example.maths";
    /**
     * Set only by phoneWithApps; suspended depends on it, so tests that check suspension call
     * phoneWithApps first.
     */
    private DevicePolicyManager dpm;

    @Before public void child() {
        pair(true);
        consent();
    }

    @Test public void ringIsRungAndReportedCompleted() throws Exception {
        // The parent queues a ring command for device 1 and keeps the returned id, which status
        // matches against.
        int id = parent("POST", "/safety/device/1/command", new JSONObject().put("kind", "ring")).getInt("id");
        Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // Registers a 30 000 ms clip with no preparation delay for the default alarm URI, so the
        // shadow media player has something to prepare when the alarm sound is played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarm), new ShadowMediaPlayer.MediaInfo(30_000, 0));
        tickUntil(() -> "completed".equals(status(id)));
    }

    @Test public void policyAndAppLimitsSuspendApps() throws Exception {
        phoneWithApps();
        // Grants the usage-stats app op to this app's own uid, so the phone can read the usage
        // event added next.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // A resume 40 minutes ago with no later pause puts the chat app past its 30-minute limit,
        // while the games app has the same limit and no events.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(CHAT,
            System.currentTimeMillis() - 40 * 60_000L, UsageEvents.Event.ACTIVITY_RESUMED);
        // Puts local time near noon whatever the real clock says: at 09:xx UTC the offset is +3,
        // giving 12:xx; the possible range, +12 to -11 hours, stays within what ZoneOffset
        // accepts.
        ZoneOffset midday = ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour());
        // Only the maths app is allowed, and the assertions show this outweighs its blocked
        // control.
        parent("PUT", "/safety/device/1/policy", new JSONObject().put("timezone", midday.getId())
            .put("allowed_packages", new JSONArray().put(MATHS)));
        control(VIDEOS, true, 0);
        control(CHAT, false, 30);
        control(GAMES, false, 30);
        control(MATHS, true, 0);
        // The other three are asserted right after, so they must be settled by the same tick that
        // suspended the videos app.
        tickUntil(() -> suspended(VIDEOS));
        assertTrue(suspended(CHAT));
        assertFalse(suspended(GAMES));
        assertFalse(suspended(MATHS));
    }

    @Test public void cachedRulesApplyWhenTheServerRefuses() throws Exception {
        phoneWithApps();
        control(VIDEOS, true, 0);
        // Also waits for restriction_last_applied, so the rules are stored on the phone before the
        // server refuses it.
        tickUntil(() -> suspended(VIDEOS) && device().contains("restriction_last_applied"));
        // Lifting the suspension by hand means the next ticks have to reapply it.
        dpm.setPackagesSuspended(FamilyDeviceAdmin.component(app), new String[]{VIDEOS}, false);
        // Reseeds the server with another credential for the phone, so its own is refused from
        // here on.
        TestHost.reset(TestHost.seed().replace("mia-phone-credential", "replaced-credential"));
        tickUntil(() -> suspended(VIDEOS));
        // Working from stored rules while the server refuses must not record an error.
        assertFalse(device().contains("restriction_last_error"));
    }

    private void phoneWithApps() {
        dpm = owner();
        for (String name : new String[]{VIDEOS, CHAT, GAMES, MATHS}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
            // A launcher-category resolve entry makes each package appear as a launchable app, not
            // just an installed one.
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = name;
            launcher.activityInfo.name = name + ".Main";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        }
    }

    private void control(String name, boolean blocked, int limit) throws Exception {
        // A limit of 0 is sent as JSON null, meaning no daily limit.
        parent("POST", "/controls/device/1", new JSONObject().put("package_name", name).put("blocked", blocked)
            .put("daily_limit_minutes", limit == 0 ? JSONObject.NULL : limit));
    }

    private boolean suspended(String name) {
        try {
            // isPackageSuspended declares a checked exception; wrapping it in AssertionError lets
            // the tickUntil lambdas call this.
            return dpm.isPackageSuspended(FamilyDeviceAdmin.component(app), name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String status(int id) {
        try {
            JSONArray commands = parent("GET", "/safety/device/1/commands", null).getJSONArray("commands");
            // Reads only the first listed command and returns null when that is a different
            // command, so tickUntil keeps waiting.
            return commands.getJSONObject(0).getInt("id") == id ? commands.getJSONObject(0).getString("status") : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
