/* App controls and app usage: block, daily limit, search, exempt apps, usage list opening the limit editor, controlBody. */
package com.zendatix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppControlsTest extends AppTest {
    private Application app;

    @Before public void parent() { app = RuntimeEnvironment.getApplication(); TestHost.signIn("alex@example.com"); }

    private AppControlsActivity controls(Intent intent) {
        AppControlsActivity a = Robolectric.buildActivity(AppControlsActivity.class, intent.setClass(app, AppControlsActivity.class)).setup().get();
        TestHost.idleUntil(() -> TestHost.texts(a).contains("Maths Practice"));
        return a;
    }

    private JSONObject rule(String pkg) throws Exception {
        JSONArray rules = FamilyApi.request(app, "GET", "/controls/device/1", null, true).getJSONArray("controls");
        for (int i = 0; i < rules.length(); i++) if (rules.getJSONObject(i).getString("package_name").equals(pkg)) return rules.getJSONObject(i);
        return null;
    }

    private static View described(View v, String description) {
        if (v.getContentDescription() != null && v.getContentDescription().toString().equals(description)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = described(((ViewGroup) v).getChildAt(i), description);
            if (found != null) return found;
        }
        return null;
    }

    private static View described(Activity a, String description) { return described(a.getWindow().getDecorView(), description); }

    @Test public void blockLimitAndSearch() throws Exception {
        AppControlsActivity a = controls(new Intent().putExtra("device_id", 1));
        String texts = TestHost.texts(a);
        assertTrue(texts.indexOf("Chat") < texts.indexOf("Maths Practice") && texts.indexOf("Maths Practice") < texts.indexOf("Videos"));
        described(a, "Lock Chat").performClick();
        TestHost.idleUntil(() -> described(a, "Unlock Chat") != null);
        assertTrue(rule("com.example.chat").getBoolean("blocked"));

        described(a, "Daily time limit for Videos: no limit").performClick();
        TestHost.idleUntil(() -> true);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText minutes = find(d.getWindow().getDecorView());
        minutes.setText("0");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.ui_041), minutes.getError().toString());
        assertTrue(d.isShowing());
        minutes.setText("45");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(() -> described(a, "Daily time limit for Videos: 45 minutes") != null);
        assertFalse(d.isShowing());
        assertEquals(45, rule("com.example.videos").getInt("daily_limit_minutes"));
        assertFalse(rule("com.example.videos").getBoolean("blocked"));

        EditText search = find(a.getWindow().getDecorView());
        search.setText(" MATH ");
        assertTrue(TestHost.texts(a).contains("Maths Practice"));
        assertFalse(TestHost.texts(a).contains("Videos"));
        search.setText("com.example.vid");
        assertTrue(TestHost.texts(a).contains("Videos"));
        search.setText("zzz");
        assertTrue(TestHost.texts(a).contains(app.getString(R.string.controls_no_match)));
    }

    private static EditText find(View v) {
        if (v instanceof EditText && v.getVisibility() == View.VISIBLE) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test public void alwaysAllowedAppIsNeverLocked() throws Exception {
        FamilyApi.request(app, "PUT", "/safety/device/1/policy", new JSONObject().put("timezone", "UTC")
            .put("allowed_packages", new JSONArray().put("com.example.videos")), true);
        FamilyApi.request(app, "POST", "/controls/device/1", AppControlsPanel.controlBody("com.example.videos", "Videos", true, null), true);
        AppControlsActivity a = controls(new Intent().putExtra("device_id", 1));
        described(a, "Lock Videos").performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("This app is Always allowed."));
        TestHost.idleUntil(() -> true);
        assertNotNull(described(a, "Lock Videos"));
        assertTrue(rule("com.example.videos").getBoolean("blocked"));
    }

    @Test public void usageListsTodayAndOpensTheAppsLimitEditor() {
        AppUsageActivity u = Robolectric.buildActivity(AppUsageActivity.class, new Intent(app, AppUsageActivity.class)
            .putExtra("device_id", 1).putExtra("device_name", "Mia")).setup().get();
        TestHost.idleUntil(() -> TestHost.texts(u).contains("Videos · 48 min today\nChat · 22 min today\nMaths Practice · 15 min today"));
        assertTrue(TestHost.texts(u).contains("Setup needed on child phone."));
        TestHost.view(u, "Chat · 22").performClick();
        Intent open = shadowOf(u).getNextStartedActivity();
        assertEquals(AppControlsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("device_id", -1));
        AppControlsActivity a = controls(open);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("Chat", shadowOf(d).getTitle().toString());
        assertFalse(a.getIntent().hasExtra("package_name"));

        AppUsageActivity none = Robolectric.buildActivity(AppUsageActivity.class, new Intent(app, AppUsageActivity.class).putExtra("device_id", 2)).setup().get();
        TestHost.idleUntil(() -> TestHost.texts(none).contains(app.getString(R.string.no_child_device)));
    }

    @Test public void controlBodySendsTheWholeRule() throws Exception {
        JSONObject open = AppControlsPanel.controlBody("p.q", "Q", true, null);
        assertEquals("p.q", open.getString("package_name"));
        assertEquals("Q", open.getString("app_name"));
        assertTrue(open.getBoolean("blocked"));
        assertTrue(open.isNull("daily_limit_minutes"));
        assertEquals(1, AppControlsPanel.controlBody("p", "n", false, 1).getInt("daily_limit_minutes"));
        assertEquals(1440, AppControlsPanel.controlBody("p", "n", false, 1440).getInt("daily_limit_minutes"));
        for (int bad : new int[]{0, 1441})
            assertThrows(IllegalArgumentException.class, () -> AppControlsPanel.controlBody("p", "n", false, bad));
    }
}
