/* Child phone screens: pairing from MainActivity, setup with both disclosures, home, safety center check-in, keyword alerts state. */
package com.zendatix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChildScreensTest extends ChildPhone {
    /**
     * With no pairing waiting the press must leave the phone unpaired; after the parent opens a
     * pairing for child 2, the same press claims it, switches to child mode and moves on to setup.
     */
    @Test public void pairingClaimsTheWaitingPairing() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(main, "Pair this phone");
        TestHost.idleUntil(() -> TestHost.texts(main).contains("No pairing is waiting"));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(device().getBoolean("child_mode", false));

        // Opens a pairing for child 2, so the claimed child_id of 2 shows it came from this
        // pairing and not from the seed.
        parent("POST", "/pairing/child/2", new JSONObject());
        press(main, "Pair this phone");
        TestHost.idleUntil(main::isFinishing);
        assertEquals(ChildSetupActivity.class.getName(), started(shadowOf(main).getNextStartedActivity()));
        assertTrue(device().getBoolean("child_mode", false));
        assertEquals(2, device().getInt("child_id", 0));
    }

    /**
     * Finish stays disabled after a declined location disclosure and after accepting location
     * alone; it is enabled only once usage access is accepted too.
     */
    @Test public void setupFinishesOnlyAfterBothDisclosures() {
        pair(false);
        ChildSetupActivity setup = Robolectric.buildActivity(ChildSetupActivity.class).setup().get();
        assertFalse(TestHost.view(setup, "Finish setup").isEnabled());
        TestHost.click(setup, "Allow location");
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(MonitoringConsent.accepted(app, "location", true));
        TestHost.click(setup, "Allow location");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(TestHost.view(setup, "Finish setup").isEnabled());
        TestHost.click(setup, "Allow usage access");
        answer(AlertDialog.BUTTON_POSITIVE);
        TestHost.click(setup, "Finish setup");
        assertTrue(device().getBoolean("child_setup_complete", false));
        Intent next;
        // Implicit intents have no component, so any started earlier are skipped until the first
        // explicit one, which must be the child home screen.
        while ((next = shadowOf(setup).getNextStartedActivity()) != null && next.getComponent() == null) { }
        assertEquals(ChildHomeActivity.class.getName(), started(next));
    }

    /**
     * Consent alone is not enough: the home screen asks for location access until the fine
     * location permission is granted, and a check-in then appears as one active event for the
     * parent.
     */
    @Test public void homeLeadsToACheckInTheParentsSee() throws Exception {
        pair(true);
        consent();
        ActivityController<ChildHomeActivity> controller = Robolectric.buildActivity(ChildHomeActivity.class).setup();
        ChildHomeActivity home = controller.get();
        assertTrue(TestHost.texts(home).contains("allow location access"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pause and resume make the screen read the permission again after it is granted.
        controller.pause().resume();
        assertTrue(TestHost.texts(home).contains("Location sharing is on."));

        TestHost.click(home, "Safety center");
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SafetyCenterActivity.class.getName(), started(intent));
        SafetyCenterActivity center = Robolectric.buildActivity(SafetyCenterActivity.class, intent).setup().get();
        TestHost.click(center, "Check in");
        TestHost.idleUntil(() -> TestHost.texts(center).contains("Sent to your family."));
        JSONArray events = parent("GET", "/safety/events?folder=active", null).getJSONArray("events");
        assertEquals(1, events.length());
        assertEquals("Mia", events.getJSONObject(0).getString("name"));
        assertEquals("check_in", events.getJSONObject(0).getString("kind"));
    }

    /**
     * Opening the keyword alerts screen only shows the pairing and the current state; it must
     * leave the notification monitoring preference off.
     */
    @Test public void keywordAlertsScreenOnlyReportsTheState() {
        pair(true);
        ChildHomeActivity home = Robolectric.buildActivity(ChildHomeActivity.class).setup().get();
        TestHost.click(home, "Automatic keyword alerts");
        Intent intent = shadowOf(home).getNextStartedActivity();
        KeywordMonitoringActivity screen = Robolectric.buildActivity(KeywordMonitoringActivity.class, intent).setup().get();
        String texts = TestHost.texts(screen);
        assertTrue(texts, texts.contains("Paired as family device 1.") && texts.contains("Notification checks are off"));
        assertFalse(device().getBoolean("notification_monitoring_allowed", false));
    }

    /**
     * Idling after the click runs callbacks that the dialog posted, so consent checks after
     * answer() see the result.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
