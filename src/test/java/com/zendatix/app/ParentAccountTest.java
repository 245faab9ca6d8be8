/* ParentAccountActivity: create a family, invite a parent and join with the code. */
package com.zendatix.app;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ParentAccountTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The boolean extra chooses the form: create_family, invite or join.
     */
    private ParentAccountActivity open(String extra) {
        return Robolectric.buildActivity(ParentAccountActivity.class,
            new Intent(app, ParentAccountActivity.class).putExtra(extra, true)).setup().get();
    }

    /**
     * Takes pairs of hint and value, and types each value into the first field whose hint contains
     * that text.
     */
    private static void fill(ParentAccountActivity a, String... hintsAndValues) {
        View root = a.getWindow().getDecorView();
        for (int i = 0; i < hintsAndValues.length; i += 2)
            ParentLoginTest.field(root, hintsAndValues[i]).setText(hintsAndValues[i + 1]);
    }

    /**
     * Clicks submit, waits for the expected text, then returns all texts for parsing.
     */
    private static String submit(ParentAccountActivity a, String outcome) {
        a.submit.performClick();
        TestHost.idleUntil(() -> TestHost.texts(a).contains(outcome));
        return TestHost.texts(a);
    }

    private JSONObject login(String email, String password) throws Exception {
        return FamilyApi.request(app, "POST", "/auth/login",
            new JSONObject().put("email", email).put("password", password), false);
    }

    @Test public void createFamilyThenSignIn() throws Exception {
        ParentAccountActivity a = open("create_family");
        // A five-letter password is refused with the "Fill in every field" message.
        fill(a, "Email", "kim@example.com", "Your name", "Kim Park", "Family name", "Park family",
            "Password", "short", "Confirm", "short");
        submit(a, "Fill in every field");
        fill(a, "Password", "park-family-pass", "Confirm", "park-family-typo");
        // A mismatched confirmation shows an error on the Confirm field right after the click.
        a.submit.performClick();
        assertNotNull(ParentLoginTest.field(a.getWindow().getDecorView(), "Confirm").getError());
        fill(a, "Confirm", "park-family-pass");
        // Success clears the password field and disables submit.
        submit(a, "You can sign in now");
        assertEquals("", ParentLoginTest.field(a.getWindow().getDecorView(), "Password").getText().toString());
        assertFalse(a.submit.isEnabled());
        JSONObject kim = login("kim@example.com", "park-family-pass");
        // The new parent gets a new family, not the seeded family 1.
        assertNotEquals(1, kim.getInt("family_id"));
    }

    @Test public void invitedParentJoinsWithCode() throws Exception {
        // When no parent is signed in, the invite form finishes as soon as it opens.
        assertTrue(open("invite").isFinishing());
        TestHost.signIn("alex@example.com");
        ParentAccountActivity invite = open("invite");
        fill(invite, "Email", "kim@example.com");
        String shown = submit(invite, "Invite code: ");
        // (?s) lets .* run across the line breaks in the text dump, leaving only the code before
        // its full stop.
        String code = shown.replaceAll("(?s).*Invite code: ([A-Z0-9]+)\\..*", "$1");
        // Clearing the parent prefs signs out before the join.
        app.getSharedPreferences("my_family_parent", 0).edit().clear().commit();
        ParentAccountActivity join = open("join");
        fill(join, "Email", "kim@example.com", "Your name", "Kim Rivera", "Invite code", "WRONGCODE",
            "Password", "kim-rivera-pass", "Confirm", "kim-rivera-pass");
        submit(join, "That did not work");
        // Password and Confirm are filled again along with the code, so the test does not rely on
        // them surviving the failed attempt.
        fill(join, "Invite code", code, "Password", "kim-rivera-pass", "Confirm", "kim-rivera-pass");
        submit(join, "You can sign in now");
        // Joining puts the new parent in family 1, the inviter's family.
        assertEquals(1, login("kim@example.com", "kim-rivera-pass").getInt("family_id"));
    }
}
