/* Device controls: ring/lock/unlock with history, policy editor, school access, setup dialog, matchesDevice. */
package com.zendatix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test starts signed in as the parent, on the device controls screen after the seeded child's
 * phone is listed.
 */
public class DeviceSafetyTest extends AppTest {
    private Application app;
    private DeviceSafetyActivity a;

    @Before public void open() {
        app = RuntimeEnvironment.getApplication();
        TestHost.signIn("alex@example.com");
        a = Robolectric.buildActivity(DeviceSafetyActivity.class).setup().get();
        TestHost.idleUntil(() -> TestHost.texts(a).contains("Mia · Mia's phone"));
    }

    /**
     * Posts a sync as device 1 with its own credential (false means no parent token), reporting
     * calls-only capability, device owner on, the given lock revision and an unlocked state.
     */
    private void sync(int lockRevision) throws Exception {
        FamilyApi.request(app, "POST", "/safety/sync", new JSONObject().put("device_id", 1).put("device_credential", "mia-phone-credential")
            .put("calls_only_capable", true).put("owner_enabled", true).put("lock_revision", lockRevision).put("lock_state", "unlocked"), false);
    }

    private JSONObject device() throws Exception {
        return FamilyApi.request(app, "GET", "/safety/devices", null, true).getJSONArray("devices").getJSONObject(0);
    }

    /**
     * Blanking the status text after each command makes the next confirm wait for a new "Command
     * sent." instead of matching the old one.
     */
    private void confirm(String button, String message) {
        TestHost.click(a, button);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().startsWith(message));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(() -> TestHost.texts(a).contains("Command sent."));
        TestHost.view(a, "Command sent.").setText("");
    }

    private void refresh(String shown) { TestHost.click(a, "Refresh"); TestHost.idleUntil(() -> TestHost.texts(a).contains(shown)); }

    /**
     * Before any sync the phone has reported no capability, so locking is disabled and the setup
     * dialog offers only an OK button.
     */
    @Test public void ringLockUnlockAndCommandHistory() throws Exception {
        assertFalse(TestHost.view(a, "Lock — calls only").isEnabled());
        assertTrue(TestHost.texts(a).contains("Calls-only locking needs the updated child app"));
        TestHost.click(a, "Set up device controls");
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.controls_setup_details), shadowOf(setup).getMessage().toString());
        assertEquals("OK", setup.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(View.GONE, setup.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        setup.dismiss();

        // Revision -1 reports capability and device owner without any lock revision, which enables
        // the lock and unlock commands after a refresh.
        sync(-1);
        refresh("Managed phone: on");
        confirm("Ring phone", "Send this command");
        confirm("Lock — calls only", "Restrict this phone to calls");
        // The lock flips phone_lock.requested on the server and the unlock flips it back.
        assertTrue(device().getJSONObject("phone_lock").getBoolean("requested"));
        confirm("Unlock", "Remove the manual calls-only restriction");
        assertFalse(device().getJSONObject("phone_lock").getBoolean("requested"));
        refresh("Ring phone: waiting for the phone");
        // The lock and the unlock each show up in the history as a Lock phone line, both waiting
        // along with the ring.
        assertTrue(TestHost.texts(a).contains("Lock phone: waiting for the phone\nLock phone: waiting for the phone"));
        // Reporting lock revision 2 marks both Lock phone lines done while the ring command is
        // still waiting.
        sync(2);
        refresh("Lock phone: done\nLock phone: done\nRing phone: waiting for the phone");
    }

    /**
     * Flattens the view tree in pre-order, so a form label comes before the fields placed after
     * it.
     */
    private static void all(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Finds the first TextView whose text starts with label, then the first view of the requested
     * type at or after it; a CheckBox is a TextView, so for the checkbox label it returns the
     * checkbox itself. No match runs past the list and throws IndexOutOfBoundsException.
     */
    private static <T extends View> T after(List<View> views, String label, Class<T> type) {
        int i = 0;
        while (!(views.get(i) instanceof TextView && ((TextView) views.get(i)).getText().toString().startsWith(label))) i++;
        while (!type.isInstance(views.get(i))) i++;
        return type.cast(views.get(i));
    }

    /**
     * Walks the policy dialog through its checks: a bad time is refused, school unlock without a
     * school schedule is refused, and a valid form saves and closes; the school unlock button is
     * used afterwards.
     */
    @Test public void policyEditorRefusesBadTimesThenSavesAndUnlocksSchool() throws Exception {
        assertTrue(TestHost.texts(a).contains("Set school start/end times and days in Screen time first."));
        assertFalse(TestHost.view(a, "Unlock all apps during school hours").isEnabled());
        List<View> screen = new ArrayList<>();
        all(a.getWindow().getDecorView(), screen);
        screen.stream().filter(v -> v instanceof Button && ((Button) v).getText().toString().equals("Screen-time rules")).findFirst().get().performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<View> form = new ArrayList<>();
        all(d.getWindow().getDecorView(), form);
        after(form, "Daily limit", EditText.class).setText("120");
        // "9:30" must be refused while "21:30" later passes; 07:00 and 120 are the same in every
        // save.
        after(form, "Bedtime starts", EditText.class).setText("9:30");
        after(form, "Bedtime ends", EditText.class).setText("07:00");
        ViewGroup fields = (ViewGroup) after(form, "Daily limit", EditText.class).getParent();
        // The error line is the last child of the container that holds the form fields.
        TextView error = (TextView) fields.getChildAt(fields.getChildCount() - 1);
        View save = d.getButton(AlertDialog.BUTTON_POSITIVE);
        save.performClick();
        // A refused save keeps the dialog open and shows the reason in the error line.
        assertTrue(d.isShowing());
        assertEquals(app.getString(R.string.policy_invalid), error.getText().toString());
        after(form, "Bedtime starts", EditText.class).setText("21:30");
        after(form, "Unlock all apps", CheckBox.class).setChecked(true);
        save.performClick();
        // With the times now accepted, the refusal comes only from asking for school unlock
        // without school times and days.
        assertEquals("Choose school start/end times and at least one school day first.", error.getText().toString());
        after(form, "Unlock all apps", CheckBox.class).setChecked(false);
        after(form, "School starts", EditText.class).setText("08:00");
        after(form, "School ends", EditText.class).setText("15:00");
        // Only the school times are filled in, yet the saved policy has days 0 to 4, so the
        // weekday default is what gets saved.
        save.performClick();
        TestHost.idleUntil(() -> !d.isShowing());
        assertEquals(app.getString(R.string.policy_saved), ShadowToast.getTextOfLatestToast());
        JSONObject policy = device().getJSONObject("policy");
        assertEquals(120, policy.getInt("daily_minutes"));
        assertEquals("21:30", policy.getString("downtime_start"));
        assertEquals("[0,1,2,3,4]", policy.getJSONArray("school_days").toString());
        assertFalse(policy.getBoolean("school_unlock_all"));

        // The screen reloads after the save, so the test waits until it shows the school days and
        // enables the unlock button.
        TestHost.idleUntil(() -> TestHost.texts(a).contains("on selected school days") && TestHost.view(a, "Unlock all apps").isEnabled());
        TestHost.click(a, "Unlock all apps during school hours");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(() -> TestHost.texts(a).contains("All apps allowed during school hours"));
        assertTrue(device().getJSONObject("policy").getBoolean("school_unlock_all"));
        assertTrue(TestHost.view(a, "Restore school app limits").isEnabled());
    }

    /**
     * An empty intent matches any device; a child_id extra must equal the device's child_id, and a
     * device record without one fails it; member_type child takes member_id as the child and
     * overrides child_id, fails without member_id and never matches a parent member.
     */
    @Test public void matchesDeviceFiltersByChildDeviceAndMember() throws Exception {
        JSONObject mia = new JSONObject().put("child_id", 1).put("device_id", 1), bare = new JSONObject().put("device_id", 1);
        assertTrue(DeviceSafetyActivity.matchesDevice(new Intent(), mia));
        assertTrue(DeviceSafetyActivity.matchesDevice(new Intent(), bare));
        assertTrue(DeviceSafetyActivity.matchesDevice(new Intent().putExtra("child_id", 1).putExtra("device_id", 1), mia));
        assertFalse(DeviceSafetyActivity.matchesDevice(new Intent().putExtra("child_id", 2), mia));
        assertFalse(DeviceSafetyActivity.matchesDevice(new Intent().putExtra("child_id", 1), bare));
        assertFalse(DeviceSafetyActivity.matchesDevice(new Intent().putExtra("device_id", 2), mia));
        Intent member = new Intent().putExtra("member_type", "child").putExtra("child_id", 2);
        assertTrue(DeviceSafetyActivity.matchesDevice(new Intent(member).putExtra("member_id", 1), mia));
        assertFalse(DeviceSafetyActivity.matchesDevice(new Intent(member).putExtra("member_id", 2), mia));
        assertFalse(DeviceSafetyActivity.matchesDevice(new Intent(member), mia));
        assertFalse(DeviceSafetyActivity.matchesDevice(new Intent().putExtra("member_type", "parent").putExtra("member_id", 1), mia));
    }
}
