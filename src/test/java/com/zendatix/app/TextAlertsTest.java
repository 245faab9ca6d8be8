/* Status alerts: per-parent review and archive, older page, keyword lists, TextAlertNotifier summaries. */
package com.zendatix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Drives TextAlertsActivity and TextAlertNotifier against the family server, with Alex signed in
 * before each test. Tests that need more alerts reset the server to the seed with extra
 * status_alerts appended by seedWith, and then sign in again before using the server. The activity
 * tests open the screen, wait for a marker text, then click and compare the shown texts. The
 * notifier test waits for the "sms-alert-notifications" thread to finish, then checks the posted
 * notification and the last_sms_notification marker in the parent preferences.
 */
public class TextAlertsTest extends AppTest {
    private Application app;

    @Before public void parent() { app = RuntimeEnvironment.getApplication(); TestHost.signIn("alex@example.com"); }

    /**
     * Waiting for the text shown marks the end of the activity's first load.
     */
    private TextAlertsActivity open(String shown) {
        TextAlertsActivity a = Robolectric.buildActivity(TextAlertsActivity.class).setup().get();
        TestHost.idleUntil(() -> TestHost.texts(a).contains(shown));
        return a;
    }

    /**
     * Parses a fresh copy of the seed and appends the alerts to its status_alerts array;
     * getJSONArray throws if the seed has no such array.
     */
    private static String seedWith(JSONObject... alerts) throws Exception {
        JSONObject seed = new JSONObject(TestHost.seed());
        for (JSONObject alert : alerts) seed.getJSONArray("status_alerts").put(alert);
        return seed.toString();
    }

    /**
     * Each alert is for child 1 with a fixed report time. No parent has acknowledged it unless the
     * caller adds acknowledged_by.
     */
    private static JSONObject alert(int id, String severity) throws Exception {
        return new JSONObject().put("id", id).put("child_id", 1).put("severity", severity).put("reported_at", "2025-05-03T08:00:00Z");
    }

    @Test public void reviewIsPerParentAndMovesToArchive() {
        TextAlertsActivity a = open("Needs your review");
        String texts = TestHost.texts(a);
        // Each alert lists the parents who have not yet acknowledged it. The first Mia alert waits
        // only on Alex, and the last one waits on both parents.
        assertTrue(texts, texts.contains("● Mia\nReported ") && texts.contains("Awaiting: Alex Rivera\nMark reviewed\n● Mia"));
        assertTrue(texts.endsWith("Awaiting: Alex Rivera, Sam Rivera\nMark reviewed\nBack\n"));
        assertEquals("Amber status: Mia", TestHost.view(a, "● Mia").getContentDescription());
        // Each click reviews the first shown alert. After the first click, no alert waits on Alex
        // alone, and the second click empties the list.
        TestHost.click(a, "Mark reviewed");
        TestHost.idleUntil(() -> !TestHost.texts(a).contains("Awaiting: Alex Rivera\n"));
        TestHost.click(a, "Mark reviewed");
        TestHost.idleUntil(() -> TestHost.texts(a).contains("All caught up. No alerts need your review."));
        TestHost.click(a, "Open Archive");
        TestHost.idleUntil(() -> TestHost.texts(a).contains("Alerts / Archive"));
        // The archive shows the alerts Alex reviewed without review buttons: one acknowledged by
        // every parent and one still waiting on Sam.
        assertTrue(TestHost.texts(a).contains("All parents acknowledged\n● Mia"));
        assertTrue(TestHost.texts(a).contains("Awaiting: Sam Rivera\nBack"));
        assertFalse(TestHost.texts(a).contains("Mark reviewed"));

        // Review is kept for each parent, so Sam still sees the alert that waits on him.
        TestHost.signIn("sam@example.com");
        TextAlertsActivity sam = open("Needs your review");
        assertTrue(TestHost.texts(sam).contains("Awaiting: Sam Rivera\nMark reviewed\nBack"));
        assertFalse(TestHost.texts(sam).contains("Awaiting: Alex"));
    }

    @Test public void olderAlertsAreAppended() throws Exception {
        // The 20 added red alerts and the two Mia alerts from the seed make 22. The first page
        // shows 20, and loading the older page appends the remaining 2.
        JSONObject[] more = new JSONObject[20];
        for (int i = 0; i < 20; i++) more[i] = alert(10 + i, "red");
        TestHost.reset(seedWith(more));
        TestHost.signIn("alex@example.com");
        TextAlertsActivity a = open("Load older alerts");
        assertEquals(20, TestHost.texts(a).split("● Mia", -1).length - 1);
        TestHost.click(a, "Load older alerts");
        TestHost.idleUntil(() -> TestHost.texts(a).split("● Mia", -1).length - 1 == 22);
        assertFalse(TestHost.texts(a).contains("Load older alerts"));
    }

    @Test public void keywordListsShowBothLevels() {
        TextAlertsActivity a = open("Needs your review");
        TestHost.click(a, "View preserved keyword lists");
        TestHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The dialog lists the red keywords before the amber ones.
        assertTrue(message, message.startsWith("RED\nhurt myself, run away, pills\n\nAMBER\nsecret, meet up, bully\n\n"));
        assertTrue(message.contains("(3 names)"));
    }

    @Test public void notifierSummarisesUnreviewedAlertsOnce() throws Exception {
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // With red alert notifications turned off, a tick posts nothing.
        app.getSharedPreferences("my_family_settings", 0).edit().putBoolean("red_alert_notifications", false).commit();
        TestHost.idleUntil(() -> !SafetyCenterTest.running("sms-alert-notifications"));
        TextAlertNotifier.tick(app);
        TestHost.idleUntil(() -> !SafetyCenterTest.running("sms-alert-notifications"));
        assertEquals(0, nm.size());
        app.getSharedPreferences("my_family_settings", 0).edit().putBoolean("red_alert_notifications", true).commit();
        TextAlertNotifier.tick(app);
        TestHost.idleUntil(() -> nm.size() == 1);
        // Notification 1730 counts Alex's unreviewed red alerts in its title, and its text uses a
        // report time formatted by FamilyTime.timestamp.
        Notification n = nm.getNotification(1730);
        assertEquals("2 red status alert(s)", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Reported " + FamilyTime.timestamp("2025-05-02T09:05:00Z"), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, app.getSystemService(NotificationManager.class).getNotificationChannel(TextAlertNotifier.CHANNEL).getImportance());
        // The marker ends at 2, so alerts with ids up to 2 are not notified again.
        TestHost.idleUntil(() -> app.getSharedPreferences("my_family_parent", 0).getInt("last_sms_notification", 0) == 2);

        // The stored marker of 2 survives the reset and the new sign-in, so only alerts 4 and 5
        // are new. Alert 5 is already acknowledged by user 1 and is not counted, which leaves one
        // amber alert, yet the marker still moves to 5.
        TestHost.reset(seedWith(alert(4, "amber"), alert(5, "red").put("acknowledged_by", new JSONArray().put(1))));
        TestHost.signIn("alex@example.com");
        app.getSystemService(NotificationManager.class).cancelAll();
        TextAlertNotifier.tick(app);
        TestHost.idleUntil(() -> nm.size() == 1);
        assertEquals("1 amber status alert(s)", nm.getNotification(1730).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        TestHost.idleUntil(() -> app.getSharedPreferences("my_family_parent", 0).getInt("last_sms_notification", 0) == 5);
    }
}
