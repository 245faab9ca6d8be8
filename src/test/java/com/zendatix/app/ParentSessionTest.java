/* ParentSession.isValid: token, locked keyguard, unlocked, always and timed modes. */
package com.zendatix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Checks ParentSession.isValid against the stored parent access token, the keyguard lock and the
 * security_mode setting in my_family_settings.
 */
public class ParentSessionTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences settings;

    @Before public void token() {
        settings = app.getSharedPreferences("my_family_settings", 0);
        // A fixed BOOT_COUNT of 3 gives the timed test a boot to leave and return to.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 3);
    }

    private boolean valid() { return ParentSession.isValid(app); }

    @Test public void tokenLockAndModes() {
        // With no access token stored, there is no session.
        assertFalse(valid());
        app.getSharedPreferences("my_family_parent", 0).edit().putString("access_token", "t").commit();
        assertTrue(valid());
        // A locked device makes the session invalid even while a token is stored.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);
        assertFalse(valid());
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceLocked(false);
        // In "always" mode the token alone is not enough: authenticated() makes the session valid
        // and background() ends it at once.
        settings.edit().putString("security_mode", "always").commit();
        assertFalse(valid());
        ParentSession.authenticated(app);
        assertTrue(valid());
        ParentSession.background(app);
        assertFalse(valid());
    }

    @Test public void timedWindowNeedsSameBootAndExpires() {
        app.getSharedPreferences("my_family_parent", 0).edit().putString("access_token", "t").commit();
        // In "timed" mode with security_minutes 5, going to the background keeps the session for
        // less than five minutes: it is still valid after 4 minutes and no longer valid after 4 +
        // 1 = 5.
        settings.edit().putString("security_mode", "timed").putLong("security_minutes", 5).commit();
        assertFalse(valid());
        ParentSession.authenticated(app);
        ParentSession.background(app);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        assertTrue(valid());
        // A different boot count makes the window invalid, and restoring count 3 makes it valid
        // again, so the check compares the boot as well as the time.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 4);
        assertFalse(valid());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 3);
        assertTrue(valid());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        assertFalse(valid());
    }
}
