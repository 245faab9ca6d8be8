/* ParentLoginActivity: sign-in, start screen, returning parent, "always" lock after background, password reset. */
package com.zendatix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;

public class ParentLoginTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The first EditText under root whose hint contains part. */
    static EditText field(View root, String part) {
        // String.valueOf turns a missing hint into "null" instead of throwing; the search is
        // depth-first and returns the first match.
        if (root instanceof EditText && String.valueOf(((EditText) root).getHint()).contains(part)) return (EditText) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = field(((ViewGroup) root).getChildAt(i), part);
                if (found != null) return found;
            }
        return null;
    }

    /** Every text under root, a line each. */
    static String texts(View root) {
        // Each TextView, including buttons and edit fields, adds its text and a newline before its
        // children's text.
        StringBuilder out = new StringBuilder(root instanceof TextView ? ((TextView) root).getText() + "\n" : "");
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.append(texts(((ViewGroup) root).getChildAt(i)));
        return out.toString();
    }

    static ParentLoginActivity login() {
        // Sets startup_checked; alwaysModeAsksAgainAfterBackground opens the same activity without
        // it.
        return Robolectric.buildActivity(ParentLoginActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), ParentLoginActivity.class).putExtra("startup_checked", true)).setup().get();
    }

    static void signIn(ParentLoginActivity a, String email, String password) {
        View root = a.getWindow().getDecorView();
        field(root, "Email").setText(email);
        field(root, "Password").setText(password);
        TestHost.click(a, "Sign in");
    }

    @Test public void signInRefusesThenOpensStartScreen() {
        ParentLoginActivity a = login();
        signIn(a, "alex@example.com", "");
        // An empty password is refused at once with a message.
        assertTrue(TestHost.texts(a).contains("Enter your email and password."));
        signIn(a, "alex@example.com", "wrong-password");
        // The wait also requires the button to be enabled again, so the next attempt's click is
        // not lost.
        TestHost.idleUntil(() -> TestHost.texts(a).contains("Sign-in failed") && TestHost.view(a, "Sign in").isEnabled());
        // A failed sign-in stores no access token.
        assertNull(app.getSharedPreferences("my_family_parent", 0).getString("access_token", null));
        // Spaces around the email still allow the sign-in.
        signIn(a, " alex@example.com ", "family-demo-pass");
        // With no start screen chosen, success opens the dashboard and finishes the form.
        assertEquals("ParentDashboardActivity", StartupTest.target(StartupTest.next()));
        assertTrue(a.isFinishing());
        assertEquals(1, app.getSharedPreferences("my_family_parent", 0).getInt("user_id", 0));
        assertTrue(ParentSession.isValid(app));
    }

    @Test public void returningParentSkipsFormToChosenScreen() {
        TestHost.signIn("alex@example.com");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TestHost.click(profile, "Start screen");
        // The second item of the start screen dialog is stored as "map".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("map", app.getSharedPreferences("my_family_settings", 0).getString("start_screen", null));
        // Clears earlier starts so next() sees only what the login screen starts.
        shadowOf(app).clearNextStartedActivities();
        // For a signed-in parent the form finishes during setup and opens the chosen map screen.
        assertTrue(login().isFinishing());
        assertEquals("FamilyMapActivity", StartupTest.target(StartupTest.next()));
    }

    @Test public void alwaysModeAsksAgainAfterBackground() {
        TestHost.signIn("alex@example.com");
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        TestHost.click(profile.get(), "App lock");
        // The second item of the App lock dialog stores the security mode "always".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        profile.pause().stop().destroy();
        assertEquals("always", app.getSharedPreferences("my_family_settings", 0).getString("security_mode", null));
        shadowOf(app).clearNextStartedActivities();
        ActivityController<ParentLoginActivity> form = Robolectric.buildActivity(ParentLoginActivity.class).setup();
        // Without the startup_checked extra, the form starts nothing until the biometric prompt
        // succeeds.
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("ParentDashboardActivity", StartupTest.target(StartupTest.next()));
        form.pause().stop().destroy();
        ActivityController<ParentDashboardActivity> dashboard =
            Robolectric.buildActivity(ParentDashboardActivity.class).setup();
        // 200 ms in the background keeps the session: after resuming, nothing opens and it is
        // still valid.
        dashboard.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        dashboard.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(ParentSession.isValid(app));
        assertNull(shadowOf(app).getNextStartedActivity());
        // 300 ms in the background ends the session, and resuming opens the login screen and
        // finishes the dashboard, so the cut-off lies above 200 ms and at or below 300 ms.
        dashboard.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(ParentSession.isValid(app));
        dashboard.restart().resume();
        assertEquals("ParentLoginActivity", StartupTest.target(shadowOf(app).getNextStartedActivity()));
        assertTrue(dashboard.get().isFinishing());
    }

    @Test public void forgotPasswordRequestsLink() {
        ParentLoginActivity a = login();
        field(a.getWindow().getDecorView(), "Email").setText(" sam@example.com ");
        TestHost.click(a, "Forgot password?");
        // Runs the main looper so the dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText email = field(dialog.getWindow().getDecorView(), "Email");
        // The dialog's email is prefilled from the form with the surrounding spaces trimmed.
        assertEquals("sam@example.com", email.getText().toString());
        email.setText("not-an-email");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An invalid address puts an error on the dialog's field.
        assertNotNull(email.getError());
        email.setText("sam@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the button to be enabled again before reading the dialog's message.
        TestHost.idleUntil(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("reset link has been sent"));
    }
}
