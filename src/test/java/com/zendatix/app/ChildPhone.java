/* Shared by the child-side tests: Mia's paired phone (device 1), consents, device owner, parent calls, sync passes until a result shows (a running pass makes tick return), exact button labels. */
package com.zendatix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Child-side tests share this setup: helpers write the pairing, consents and device owner straight
 * into the app's preferences and shadows rather than going through the screens.
 */
abstract class ChildPhone extends AppTest {
    Application app;

    @Before public void phone() { app = RuntimeEnvironment.getApplication(); }

    SharedPreferences device() { return app.getSharedPreferences("my_family_device", 0); }

    /**
     * Writes device 1 of child 1 with its credential in child mode; setUp says whether child setup
     * counts as finished. commit writes synchronously, so reads straight afterwards see the
     * values.
     */
    void pair(boolean setUp) {
        device().edit().putInt("device_id", 1).putInt("child_id", 1).putString("device_credential", "mia-phone-credential")
            .putBoolean("child_mode", true).putBoolean("child_setup_complete", setUp).commit();
    }

    /**
     * Both consents name child 1, the child that pair() writes.
     */
    void consent() {
        app.getSharedPreferences("monitoring_consent", 0).edit().putInt("location_child", 1).putInt("usage_child", 1).commit();
    }

    DevicePolicyManager owner() {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setDeviceOwner(FamilyDeviceAdmin.component(app));
        return dpm;
    }

    /**
     * Signs in as the parent only while no access token is stored, then sends an authorized
     * request (the final true).
     */
    JSONObject parent(String method, String path, JSONObject body) throws Exception {
        if (!app.getSharedPreferences("my_family_parent", 0).contains("access_token")) TestHost.signIn("alex@example.com");
        return FamilyApi.request(app, method, path, body, true);
    }

    void tickUntil(BooleanSupplier done) {
        TestHost.idleUntil(() -> { DeviceSafetyRunner.tick(app); return done.getAsBoolean(); });
    }

    /**
     * findViewsWithText matches parts of the text, so only a Button whose whole label equals text
     * is clicked; a label such as "Phone" must not hit a longer button that contains it.
     */
    static void press(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found)
            if (view instanceof Button && ((Button) view).getText().toString().equals(text)) { view.performClick(); return; }
        throw new AssertionError("no button " + text);
    }

    /**
     * Null-safe, so asserting on an empty started-activity queue compares against null instead of
     * throwing.
     */
    String started(Intent intent) { return intent == null ? null : intent.getComponent().getClassName(); }
}
