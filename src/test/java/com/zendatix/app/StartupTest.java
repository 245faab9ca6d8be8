/* StartupActivity: the crash note shown once, and routing by child mode, parent token and pairing claim. */
package com.zendatix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs StartupActivity under Robolectric and reads which activity it starts, comparing the started
 * intent's class name without its package. Routing can wait on a server call, so next() idles the
 * main looper until a started activity is recorded and then takes it. Each check first sets
 * preferences or server state and then builds a new StartupActivity, so every route reflects the
 * state at that moment.
 */
public class StartupTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The next activity the app starts, waiting for a background call to start it. */
    static Intent next() {
        // Peeking leaves the intent queued while waiting; the get below consumes it, so the
        // following route() sees only its own start.
        TestHost.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Strips everything up to the last dot, so both ".ParentLoginActivity" and a fully qualified
     * name give "ParentLoginActivity".
     */
    static String target(Intent intent) { return intent.getComponent().getShortClassName().replaceAll(".*\\.", ""); }

    private String route() {
        Robolectric.buildActivity(StartupActivity.class).setup();
        return target(next());
    }

    @Test public void crashNoteShownOnceThenCleared() {
        Robolectric.buildActivity(StartupActivity.class).setup();
        next();
        // Calling the default handler the way an uncaught crash would records the crash note that
        // the next launch shows instead of routing.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
            new IllegalStateException("boom at start"));
        Activity shown = Robolectric.buildActivity(StartupActivity.class).setup().get();
        String text = TestHost.texts(shown);
        assertTrue(text, text.contains("stopped unexpectedly") && text.contains("boom at start"));
        // While the note is shown, no activity is started, and the stored crash is cleared, so the
        // following launch routes normally.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(app.getSharedPreferences("my_family_crash", 0).contains("last_crash"));
        assertEquals("ParentLoginActivity", route());
    }

    @Test public void storedStateRoutes() {
        TestHost.signIn("alex@example.com");
        // A signed-in parent is still routed to the login screen, which is flagged as already
        // checked, and the back stack is cleared.
        Robolectric.buildActivity(StartupActivity.class).setup();
        Intent login = next();
        assertEquals("ParentLoginActivity", target(login));
        assertTrue(login.getBooleanExtra("startup_checked", false));
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        SharedPreferences device = app.getSharedPreferences("my_family_device", 0);
        // With child mode and device credentials stored, the app routes to child setup until
        // child_setup_complete is set, even though a parent token is also stored.
        device.edit().putInt("device_id", 1).putInt("child_id", 1)
            .putString("device_credential", "mia-phone-credential").putBoolean("child_mode", true).commit();
        assertEquals("ChildSetupActivity", route());
        device.edit().putBoolean("child_setup_complete", true).commit();
        assertEquals("ChildHomeActivity", route());
    }

    @Test public void waitingPairingClaimedElseSignIn() throws Exception {
        assertEquals("ParentLoginActivity", route());
        TestHost.signIn("alex@example.com");
        // The parent opens a pairing for child 2, and the parent preferences are then cleared. The
        // launch without a token takes the waiting pairing, stores child 2 with child mode on and
        // setup not complete, and routes to setup.
        FamilyApi.request(app, "POST", "/pairing/child/2", new JSONObject(), true);
        app.getSharedPreferences("my_family_parent", 0).edit().clear().commit();
        assertEquals("ChildSetupActivity", route());
        SharedPreferences device = app.getSharedPreferences("my_family_device", 0);
        assertEquals(2, device.getInt("child_id", 0));
        assertTrue(device.getBoolean("child_mode", false));
        assertFalse(device.getBoolean("child_setup_complete", true));
    }
}
