/* Child detail: rename and remove a device, app usage link, pairing QR through PairDeviceActivity. */
package com.zendatix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Each test starts signed in as the parent, on the detail screen of child 1 with the seeded phone
 * already shown.
 */
public class ChildDetailTest extends AppTest {
    private Application app;
    private ChildDetailActivity a;

    @Before public void open() {
        app = RuntimeEnvironment.getApplication();
        TestHost.signIn("alex@example.com");
        a = Robolectric.buildActivity(ChildDetailActivity.class, new Intent(app, ChildDetailActivity.class)
            .putExtra("child_id", 1).putExtra("child_name", "Mia")).setup().get();
        // The device card loads after the screen is built, so the test waits for the device name
        // instead of asserting at once.
        TestHost.idleUntil(() -> TestHost.texts(a).contains("Mia's phone"));
    }

    /**
     * Depth-first search for the first view of the given type whose content description equals
     * description; null matches any view. A view without a description becomes the text "null"
     * through the string concatenation, so it matches no ordinary label.
     */
    private static <T extends View> T find(View v, Class<T> type, String description) {
        if (type.isInstance(v) && (description == null || description.contentEquals(v.getContentDescription() + ""))) return type.cast(v);
        // The instanceof test sits in the loop condition, so leaf views end the loop before any
        // cast.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, description);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Opens an options menu by the content description of its button and fires the listener for
     * the item with that title; assertTrue requires the listener to report the click as handled.
     */
    private void menu(String button, String item) {
        find(a.getWindow().getDecorView(), View.class, button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (popup.getMenu().getItem(i).getTitle().toString().equals(item))
                assertTrue(shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i)));
    }

    /**
     * Starts from "Never connected", then reports a location with the phone's own credential
     * (false means no parent token) and builds the screen again from the same intent so it loads
     * the new presence.
     */
    @Test public void deviceCardShowsPresence() throws Exception {
        assertTrue(TestHost.texts(a).contains("Never connected"));
        FamilyApi.request(app, "POST", "/devices/location", new JSONObject().put("device_id", 1)
            .put("device_credential", "mia-phone-credential").put("latitude", 1).put("longitude", 2), false);
        a = Robolectric.buildActivity(ChildDetailActivity.class, a.getIntent()).setup().get();
        TestHost.idleUntil(() -> TestHost.texts(a).contains("Online · "));
    }

    /**
     * App usage must open AppUsageActivity for this device; the rename must reach both the screen
     * and the server, and the removal must leave the empty state and no devices.
     */
    @Test public void renameThenRemoveDevice() throws Exception {
        TestHost.click(a, "App usage");
        Intent usage = shadowOf(a).getNextStartedActivity();
        assertEquals(AppUsageActivity.class.getName(), usage.getComponent().getClassName());
        assertEquals("Mia's phone", usage.getStringExtra("device_name"));
        menu("Device options", "Rename");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The leading and trailing spaces are there to check that the saved name is trimmed, as
        // both the screen and the server must show it without them.
        find(d.getWindow().getDecorView(), EditText.class, null).setText("  Mia's tablet ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(() -> TestHost.texts(a).contains("Mia's tablet"));
        assertEquals("Mia's tablet", FamilyApi.request(app, "GET", "/safety/devices", null, true)
            .getJSONArray("devices").getJSONObject(0).getString("device_name"));
        menu("Device options", "Remove");
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove Mia's tablet?", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(() -> TestHost.texts(a).contains("No devices yet. Use Pair a device"));
        assertEquals(0, FamilyApi.request(app, "GET", "/safety/devices", null, true).getJSONArray("devices").length());
    }

    /**
     * The pairing screen needs child_id from the menu's intent to fetch a code; once the code is
     * ready it shows a QR bitmap with a nonzero width.
     */
    @Test public void pairDeviceShowsQrCode() {
        menu("Child options", "Pair a device");
        Intent pair = shadowOf(a).getNextStartedActivity();
        assertEquals(1, pair.getIntExtra("child_id", -1));
        PairDeviceActivity p = Robolectric.buildActivity(PairDeviceActivity.class, pair).setup().get();
        assertTrue(TestHost.texts(p).contains("Open the app on Mia's phone"));
        TestHost.idleUntil(() -> TestHost.texts(p).contains("Code ready. "));
        BitmapDrawable qr = (BitmapDrawable) find(p.getWindow().getDecorView(), ImageView.class, null).getDrawable();
        assertTrue(qr.getBitmap().getWidth() > 0);

        // Built with no extras, the screen has no child to pair and asks the user to sign in
        // again.
        PairDeviceActivity none = Robolectric.buildActivity(PairDeviceActivity.class).setup().get();
        assertTrue(TestHost.texts(none).contains("Please sign in again."));
    }
}
