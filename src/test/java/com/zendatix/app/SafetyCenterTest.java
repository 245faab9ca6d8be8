/* Safety center: list, check-in, review, archive, older page, reported location, setup dialog, SafetyNotifier. */
package com.zendatix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Drives SafetyCenterActivity and SafetyNotifier under Robolectric against the family server that
 * TestHost runs, with the seed parent signed in before each test. Tests create events on the
 * server through FamilyApi, either as the parent or as the child device. They then open the
 * activity and use TestHost.idleUntil to wait for its background loads before reading the shown
 * texts or the activity it started. The notifier test waits for the thread named
 * "family-safety-notifications" to finish before reading the marker tick stores in the parent
 * preferences.
 */
public class SafetyCenterTest extends AppTest {
    private Application app;

    /**
     * signIn stores the parent's token in the my_family_parent preferences, so parent requests and
     * the activity act as that parent.
     */
    @Before public void parent() { app = RuntimeEnvironment.getApplication(); TestHost.signIn("alex@example.com"); }

    /**
     * The last argument picks whether the request carries the signed-in parent's credentials;
     * device events pass false and identify the phone through the device_id and device_credential
     * fields in the body.
     */
    private JSONObject post(String path, JSONObject body, boolean parent) throws Exception { return FamilyApi.request(app, "POST", path, body, parent); }

    /**
     * Builds a fresh object on each call, so callers can put their own fields onto it without
     * affecting other requests.
     */
    private static JSONObject mia() throws Exception { return new JSONObject().put("device_id", 1).put("device_credential", "mia-phone-credential"); }

    /**
     * The limit -1 keeps trailing empty pieces, so n occurrences always give n + 1 pieces even
     * when text ends with part; for example "x,y," split on "," gives 3 pieces, which counts 2.
     * part is read as a regular expression.
     */
    private static int count(String text, String part) { return text.split(part, -1).length - 1; }

    @Test public void checkInReviewArchiveAndReportedLocation() throws Exception {
        SafetyCenterActivity a = Robolectric.buildActivity(SafetyCenterActivity.class).setup().get();
        // The seed has no unreviewed safety alert, so the empty-list message shows before any
        // check-in.
        TestHost.idleUntil(() -> TestHost.texts(a).contains("All caught up. No alerts need review."));
        TestHost.click(a, "Check in");
        // A parent's check-in is listed under the parent's name followed by " · ".
        TestHost.idleUntil(() -> TestHost.texts(a).contains("Alex Rivera · "));
        assertTrue(TestHost.texts(a).contains("Checked in\nMark reviewed"));
        TestHost.click(a, "Mark reviewed");
        TestHost.idleUntil(() -> TestHost.texts(a).contains("All caught up."));
        TestHost.click(a, "Open Archive");
        TestHost.idleUntil(() -> TestHost.texts(a).contains("Safety alerts / Archive"));
        assertTrue(TestHost.texts(a).contains("Checked in\nReviewed"));

        // The location is posted before the SOS, and the map link checked below uses exactly these
        // coordinates as its query.
        post("/devices/location", mia().put("latitude", 51.5).put("longitude", -0.12), false);
        post("/safety/device-event", mia().put("kind", "sos"), false);
        // Going back to the active list loads it again, so the SOS posted while the archive was
        // shown appears there.
        TestHost.click(a, "Back to active alerts");
        TestHost.idleUntil(() -> TestHost.texts(a).contains("SOS: needs help now"));
        assertTrue(TestHost.texts(a).contains("Needs review\nMia · "));
        TestHost.click(a, "Open reported location");
        // The reported-location button starts a view intent whose data is a Maps search URL with
        // the query written as latitude,longitude.
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals("https://www.google.com/maps/search/?api=1&query=51.5,-0.12", map.getDataString());
    }

    @Test public void olderPageIsAppended() throws Exception {
        // The SOS is posted first, so it is the oldest of the 21 events. The first page shows only
        // the 20 newest check-ins, and the SOS appears only after the older page is loaded. The
        // load button disappears once nothing older remains, and the 20 check-ins are still shown
        // after the append.
        post("/safety/member-event", new JSONObject().put("kind", "sos"), true);
        for (int i = 0; i < 20; i++) post("/safety/member-event", new JSONObject().put("kind", "check_in"), true);
        SafetyCenterActivity a = Robolectric.buildActivity(SafetyCenterActivity.class).setup().get();
        TestHost.idleUntil(() -> TestHost.texts(a).contains("Load older alerts"));
        assertEquals(20, count(TestHost.texts(a), "Checked in"));
        assertFalse(TestHost.texts(a).contains("SOS: needs"));
        TestHost.click(a, "Load older alerts");
        TestHost.idleUntil(() -> TestHost.texts(a).contains("SOS: needs help now"));
        assertEquals(20, count(TestHost.texts(a), "Checked in"));
        assertFalse(TestHost.texts(a).contains("Load older alerts"));
    }

    @Test public void childSetupDialogAsksForDeviceAdmin() {
        // These preferences mark the phone as a finished child device, so the safety center shows
        // the child's view, which has no archive button.
        app.getSharedPreferences("my_family_device", 0).edit().putBoolean("child_mode", true).putInt("device_id", 1)
            .putInt("child_id", 1).putString("device_credential", "mia-phone-credential").putBoolean("child_setup_complete", true).commit();
        SafetyCenterActivity a = Robolectric.buildActivity(SafetyCenterActivity.class).setup().get();
        assertFalse(TestHost.texts(a).contains("Open Archive"));
        TestHost.click(a, "Set up device controls");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.controls_setup_details), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A condition that is already true makes idleUntil idle the main looper exactly once,
        // which runs the work the button click posted before the started activity is read.
        TestHost.idleUntil(() -> true);
        Intent admin = shadowOf(a).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        assertEquals(FamilyDeviceAdmin.component(a), admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }

    @Test public void notifierPostsNewUnreviewedEventsOnce() throws Exception {
        post("/safety/member-event", new JSONObject().put("kind", "check_in"), true);
        // The SOS is the newer of the two events; its id is the value the notifier should store as
        // the last notified event.
        int sos = post("/safety/member-event", new JSONObject().put("kind", "sos"), true).getInt("id");
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // While notifications are disabled, tick must post nothing and must leave the marker at 0,
        // so the same events are still notified later.
        nm.setNotificationsEnabled(false);
        // Waits for any notifier thread that is already running to finish, so the checks below see
        // only this tick.
        TestHost.idleUntil(() -> !running("family-safety-notifications"));
        SafetyNotifier.tick(app);
        TestHost.idleUntil(() -> !running("family-safety-notifications"));
        assertEquals(0, app.getSharedPreferences("my_family_parent", 0).getInt("last_safety_notification", 0));
        nm.setNotificationsEnabled(true);
        SafetyNotifier.tick(app);
        TestHost.idleUntil(() -> nm.size() == 1);
        // Both events are unreviewed. The text names the SOS event's parent and label and counts
        // the other event as "(+1 more)".
        Notification n = nm.getNotification(1740);
        assertEquals("Safety alerts", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Alex Rivera · SOS: needs help now (+1 more)", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(SafetyCenterActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        TestHost.idleUntil(() -> !running("family-safety-notifications"));
        assertEquals(sos, app.getSharedPreferences("my_family_parent", 0).getInt("last_safety_notification", 0));
        app.getSystemService(NotificationManager.class).cancelAll();
        // After the shown notification is cancelled, another tick posts nothing, because no event
        // is newer than the stored SOS id.
        SafetyNotifier.tick(app);
        TestHost.idleUntil(() -> !running("family-safety-notifications"));
        assertEquals(0, nm.size());
    }

    /**
     * Scans every live thread in the JVM by name; TextAlertsTest also uses this to wait for its
     * notifier thread.
     */
    static boolean running(String name) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive() && name.equals(t.getName()));
    }
}
