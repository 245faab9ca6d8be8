/* ProfileActivity: profile edit, password change, deletion request, appearance, sign-out, adult location sharing. */
package com.zendatix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTest {
    /**
     * Each test opens ProfileActivity for a signed-in parent.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ProfileActivity profile;
    /**
     * The access token from before the test, kept so later checks can try it after sign-out or a
     * password change has removed it from storage.
     */
    private String token;

    @Before public void open() {
        TestHost.signIn("alex@example.com");
        token = app.getSharedPreferences("my_family_parent", 0).getString("access_token", null);
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The account email appearing means the profile has been loaded from the server.
        TestHost.idleUntil(() -> TestHost.texts(profile).contains("alex@example.com"));
    }

    /**
     * Clicks the button, idles so its dialog is built, and returns the latest alert dialog.
     */
    private AlertDialog dialog(String button) {
        TestHost.click(profile, button);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Finds the field by its hint text with ParentLoginTest.field.
     */
    private static void set(AlertDialog d, String hint, String value) {
        ParentLoginTest.field(d.getWindow().getDecorView(), hint).setText(value);
    }

    private static void confirm(AlertDialog d) { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); }

    /**
     * Uses the given token instead of the stored one, so a token that is no longer stored can
     * still be tried.
     */
    private JSONObject me(String with) throws Exception {
        return FamilyApi.requestWithParentToken(app, "GET", "/users/me", null, with);
    }

    /** Native graphics, so that the chosen photo is really decoded and drawn. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void editProfileNeedsCurrentPassword() throws Exception {
        AlertDialog d = dialog("Edit profile");
        set(d, "Name", "Alex R. Rivera");
        set(d, "Current password", "wrong-password");
        confirm(d);
        TestHost.idleUntil(() -> "Could not save. Check your password and try again.".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong current password shows a toast and leaves the dialog open with Save enabled for
        // another try.
        assertTrue(d.isShowing() && d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        set(d, "Current password", "family-demo-pass");
        confirm(d);
        TestHost.idleUntil(() -> TestHost.texts(profile).contains("Alex R. Rivera"));
        assertFalse(d.isShowing());
        // The server confirms the new name.
        assertEquals("Alex R. Rivera", me(token).getString("name"));
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // An 800 by 600 PNG written to the cache directory is what the picker returns below.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // No photo is shown before one is chosen.
        assertNull(photo(profile.getWindow().getDecorView()));
        TestHost.click(profile, "Choose photo");
        // Answers the activity's own picker request with the file URI and RESULT_OK.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent,
            Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TestHost.idleUntil(() -> photo(profile.getWindow().getDecorView()) != null);
        // A freshly built profile also shows a photo, so the choice outlives this activity.
        assertNotNull(photo(Robolectric.buildActivity(ProfileActivity.class).setup().get().getWindow().getDecorView()));
    }

    /** The photo's image; it is the only ImageView on this screen. */
    private static Drawable photo(View view) {
        // get(0) throws if the screen has no ImageView.
        return PlacesScheduleTest.all(view, ImageView.class).get(0).getDrawable();
    }

    @Test public void passwordChangeSignsOut() throws Exception {
        FamilyApi.request(app, "POST", "/pairing/child/2", new JSONObject(), true);
        AlertDialog d = dialog("Change password");
        set(d, "Current password", "family-demo-pass");
        set(d, "New password", "short");
        set(d, "Confirm new password", "short");
        confirm(d);
        // A short new password is refused with an error on the "New password" field.
        assertNotNull(ParentLoginTest.field(d.getWindow().getDecorView(), "New password").getError());
        set(d, "New password", "a-new-family-pass");
        set(d, "Confirm new password", "a-new-family-pass");
        confirm(d);
        // A valid change signs out at once: the next activity is the login screen, the stored
        // token is gone and the profile is finishing.
        Intent login = StartupTest.next();
        assertEquals("ParentLoginActivity", StartupTest.target(login));
        assertNull(app.getSharedPreferences("my_family_parent", 0).getString("access_token", null));
        assertTrue(profile.isFinishing());
        // Signing in with the new password reaches the dashboard, and no device_id is stored
        // afterward.
        ParentLoginTest.signIn(Robolectric.buildActivity(ParentLoginActivity.class, login).setup().get(),
            "alex@example.com", "a-new-family-pass");
        assertEquals("ParentDashboardActivity", StartupTest.target(StartupTest.next()));
        assertFalse(app.getSharedPreferences("my_family_device", 0).contains("device_id"));
    }

    @Test public void deletionRequestSent() {
        AlertDialog d = dialog("Delete account");
        confirm(d);
        // Confirming with an empty password puts an error on the field.
        assertNotNull(ParentLoginTest.field(d.getWindow().getDecorView(), "Current password").getError());
        set(d, "Current password", "family-demo-pass");
        confirm(d);
        // Once the request succeeds, the first dialog closes and a second one reports that the
        // request was sent.
        TestHost.idleUntil(() -> !d.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ParentLoginTest.texts(sent.getWindow().getDecorView()).contains("deletion request was sent"));
    }

    @Test public void appearanceChoicesStoredAndApplied() {
        TestHost.click(profile, "Theme");
        // Item 2 of Theme stores "dark", item 2 of Text size stores 1.30, and item 1 of Language
        // stores "es".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        TestHost.click(profile, "Text size");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        TestHost.click(profile, "Language");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        SharedPreferences settings = app.getSharedPreferences("my_family_settings", 0);
        assertEquals("dark", settings.getString("theme", null));
        assertEquals(1.30f, settings.getFloat("text_scale", 0), 0.001f);
        assertEquals("es", settings.getString("language", null));
        // A new activity applies all three stored choices to its configuration.
        ProfileActivity spanish = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Configuration shown = spanish.getResources().getConfiguration();
        assertEquals("es", shown.getLocales().get(0).getLanguage());
        assertEquals(1.30f, shown.fontScale, 0.001f);
        assertEquals(Configuration.UI_MODE_NIGHT_YES, shown.uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // Labels appear in Spanish; picking item 3 from the Language list gives German labels in
        // the next activity.
        TestHost.view(spanish, "Elegir foto");
        TestHost.click(spanish, "Idioma");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        TestHost.view(Robolectric.buildActivity(ProfileActivity.class).setup().get(), "Foto auswählen");
    }

    @Test public void signOutEndsSession() {
        AlertDialog d = dialog("Sign out");
        confirm(d);
        assertEquals("ParentLoginActivity", StartupTest.target(StartupTest.next()));
        assertNull(app.getSharedPreferences("my_family_parent", 0).getString("access_token", null));
        // The old token is also revoked on the server: /users/me with it eventually fails with
        // 401.
        TestHost.idleUntil(() -> {
            try { me(token); return false; } catch (Exception e) { return e.getMessage().contains("401"); }
        });
    }

    @Test public void locationSharingOnAndPaused() throws Exception {
        SharedPreferences parent = app.getSharedPreferences("my_family_parent", 0);
        // Clears the stored parent data and signs in through the login screen, so the stored token
        // starts with "session_".
        parent.edit().clear().commit();
        ParentLoginTest.signIn(ParentLoginTest.login(), "alex@example.com", "family-demo-pass");
        TestHost.idleUntil(() -> parent.getString("access_token", "").startsWith("session_"));
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TestHost.idleUntil(() -> TestHost.texts(profile).contains("Your location is not shared."));
        TestHost.click(profile, "Share my location");
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting turns sharing on; the server then reports it enabled and the dashboard is
        // started next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(() -> TestHost.texts(profile).contains("Your location is shared with your family."));
        assertEquals("ParentDashboardActivity", StartupTest.target(StartupTest.next()));
        assertTrue(sharing());
        ParentDashboardActivity dashboard = Robolectric.buildActivity(ParentDashboardActivity.class).setup().get();
        TestHost.idleUntil(() -> shadowOf(dashboard).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(dashboard).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // A denied result starts no tracking service.
        dashboard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // An all-zero result array means every permission is PERMISSION_GRANTED, which is 0, and
        // the permissions are also granted on the shadow, so the service starts.
        dashboard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocationTrackingService.class.getName(), start.getComponent().getClassName());
        // Runs the service so a simulated GPS fix is sent on; the test polls /family/locations
        // until that latitude appears.
        Robolectric.buildService(LocationTrackingService.class, start).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        TestHost.idleUntil(() -> { try { return FamilyApi.request(app, "GET", "/family/locations", null, true)
            .toString().contains("40.4168"); } catch (Exception e) { return false; } });
        // Pausing turns sharing off on the server, not only on screen.
        TestHost.click(profile, "Pause sharing");
        TestHost.idleUntil(() -> TestHost.texts(profile).contains("Your location is not shared."));
        assertFalse(sharing());
        FamilyApi.request(app, "PATCH", "/users/me/location-sharing", new JSONObject().put("enabled", true), true);
        // Server on, local state enabled with pause_pending: opening the dashboard applies the
        // pending pause, and the server ends up off.
        AdultLocationSharing.preferences(app).edit().putBoolean("enabled", true).putBoolean("pause_pending", true).commit();
        Robolectric.buildActivity(ParentDashboardActivity.class).setup();
        TestHost.idleUntil(() -> { try { return !sharing(); } catch (Exception e) { return false; } });
        dashboardRefreshed();
        // Alex's pause failed; Sam signs in on this phone with sharing on: the pause is not Sam's.
        AdultLocationSharing.preferences(app).edit().putBoolean("pause_pending", true).commit();
        TestHost.signIn("sam@example.com");
        FamilyApi.request(app, "PATCH", "/users/me/location-sharing", new JSONObject().put("enabled", true), true);
        // Two dashboard opens, each waited to the end of its refresh, show that the pending flag
        // does not act on a later refresh either.
        for (int i = 0; i < 2; i++) {
            Robolectric.buildActivity(ParentDashboardActivity.class).setup();
            dashboardRefreshed();
        }
        assertTrue(sharing());
    }

    /**
     * Waits until SafetyCenterTest.running no longer reports adult-sharing-refresh, then runs any
     * work it posted to the main looper.
     */
    private static void dashboardRefreshed() {
        TestHost.idleUntil(() -> !SafetyCenterTest.running("adult-sharing-refresh"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the sharing flag from the server rather than from local preferences.
     */
    private boolean sharing() throws Exception {
        return FamilyApi.request(app, "GET", "/users/me/location-sharing", null, true).getBoolean("enabled");
    }
}
