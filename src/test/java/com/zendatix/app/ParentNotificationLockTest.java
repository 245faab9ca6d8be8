/* Parent notification lock: provisioning, the child settings dialog, wrong PINs and cooldown, changing the PIN. */
package com.zendatix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ParentNotificationLockTest extends ChildPhone {
    private DevicePolicyManager dpm;

    /**
     * Runs before each test in this order: pair(true), consent(), then owner(), whose
     * DevicePolicyManager is kept in dpm so later checks can read the POST_NOTIFICATIONS grant
     * state.
     */
    @Before public void child() {
        pair(true);
        consent();
        dpm = owner();
    }

    @Test public void settingsDialogRemovesTheProvisionedLockWithThePin() throws Exception {
        // Before any lock is provisioned, the settings screen offers no "Parent notification lock"
        // entry.
        assertFalse(TestHost.texts(settings()).contains("Parent notification lock"));
        provision("1234");
        // Provisioning sets POST_NOTIFICATIONS for this app to granted through the
        // FamilyDeviceAdmin component.
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, grant(dpm));
        ChildSettingsActivity screen = settings();
        assertTrue(TestHost.texts(screen).contains("Notifications are protected by your parent"));
        DevicePolicyManager shown = screen.getSystemService(DevicePolicyManager.class);
        // The screen's own policy manager is given the same grant state as dpm, so the removal
        // done from the screen can be checked on shown at the end.
        shown.setPermissionGrantState(FamilyDeviceAdmin.component(app), app.getPackageName(), Manifest.permission.POST_NOTIFICATIONS, grant(dpm));
        press(screen, "Parent notification lock");
        // Idling the main looper lets the PIN dialog be built before it is fetched as the latest
        // alert dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The PIN field is the first child of the dialog's custom LinearLayout.
        EditText pin = (EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0);
        pin.setText("0000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong PIN puts an error on the field and leaves the dialog open instead of dismissing
        // it.
        assertEquals("Incorrect parent PIN.", String.valueOf(pin.getError()));
        assertTrue(dialog.isShowing());
        pin.setText("1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(TestHost.texts(screen).contains("Parent notification protection is off."));
        // After the right PIN, the grant state is back to DEFAULT and enabled() reports false.
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT, grant(shown));
        assertFalse(ParentNotificationLock.enabled(app));
    }

    @Test public void wrongPinsCoolDownAndANewPinReplacesTheOld() throws Exception {
        // provision must refuse this salt and verifier pair with IllegalArgumentException before
        // any lock has been provisioned.
        assertThrows(IllegalArgumentException.class, () -> ParentNotificationLock.provision(app,
            Base64.encodeToString(new byte[16], Base64.NO_WRAP), Base64.encodeToString(new byte[16], Base64.NO_WRAP)));
        provision("1234");
        // changePin checks the new PIN even when the old one is right: a letter in it gives "Use
        // digits only."
        assertEquals("Use digits only.", refused(() -> ParentNotificationLock.changePin(app, pin("1234"), pin("12a4"))));
        ParentNotificationLock.changePin(app, pin("1234"), pin("5678"));
        // After the change, the old PIN fails: four tries give "Incorrect parent PIN." and the
        // fifth gives the cooldown message instead.
        for (int i = 0; i < 4; i++) assertEquals("Incorrect parent PIN.", refused(() -> authenticate("1234")));
        assertEquals("Too many attempts. Try again in five minutes.", refused(() -> authenticate("1234")));
        // During the cooldown, even the new, correct PIN is refused.
        assertTrue(refused(() -> authenticate("5678")).startsWith("Too many attempts"));
        // Removing blocked_until from the lock's preferences ends the cooldown, so setEnabled with
        // the new PIN goes through.
        app.getSharedPreferences("parent_notification_lock", 0).edit().remove("blocked_until").commit();
        ParentNotificationLock.setEnabled(app, pin("5678"), false);
        assertFalse(ParentNotificationLock.enabled(app));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT, grant(dpm));
        // Once the stored device_id changes to 2, configured() reports false.
        device().edit().putInt("device_id", 2).commit();
        assertFalse(ParentNotificationLock.configured(app));
    }

    /**
     * Like Runnable, but allowed to throw checked exceptions, so refused can wrap calls that
     * declare Exception.
     */
    private interface Call { void run() throws Exception; }

    /**
     * Returns the message of the exception the call throws; a call that completes normally fails
     * the test with "accepted".
     */
    private static String refused(Call call) {
        try {
            call.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        throw new AssertionError("accepted");
    }

    private void authenticate(String value) throws Exception { ParentNotificationLock.authenticate(app, pin(value)); }

    private static char[] pin(String value) { return value.toCharArray(); }

    /**
     * Builds the verifier with PBKDF2 and HMAC-SHA256 over the PIN, a 16-byte salt whose first
     * byte is 7, ParentNotificationLock.ITERATIONS rounds and a 256-bit key, then passes salt and
     * verifier Base64-encoded without line breaks.
     */
    private void provision(String value) throws Exception {
        byte[] salt = new byte[16];
        salt[0] = 7;
        byte[] verifier = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(new PBEKeySpec(pin(value), salt, ParentNotificationLock.ITERATIONS, 256)).getEncoded();
        ParentNotificationLock.provision(app, Base64.encodeToString(salt, Base64.NO_WRAP), Base64.encodeToString(verifier, Base64.NO_WRAP));
    }

    /**
     * Reads the POST_NOTIFICATIONS grant state for this package as the given manager reports it.
     */
    private int grant(DevicePolicyManager manager) {
        return manager.getPermissionGrantState(FamilyDeviceAdmin.component(app), app.getPackageName(), Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Builds a fresh ChildSettingsActivity through setup(), so its texts reflect the lock state at
     * the moment of the call.
     */
    private ChildSettingsActivity settings() { return Robolectric.buildActivity(ChildSettingsActivity.class).setup().get(); }
}
