/*
 * Today's app activity on one child device (device_id and device_name extras). The device record
 * comes from /safety/devices: its app-control readiness line, then each app of its `apps`
 * inventory with the minutes_today it reports, most used first. A row opens AppControlsActivity
 * on that app.
 */
package com.zendatix.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUsageActivity extends FamilyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no device_id extra this is -1, so the lookup below matches only a record whose
        // device_id is -1; otherwise the screen shows no_child_device.
        int deviceId = getIntent().getIntExtra("device_id", -1);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 24, 32, 32);
        scroll.addView(root);
        SafetyCenterActivity.button(root, R.string.ui_064, this::finish);
        SafetyCenterActivity.text(root, getString(R.string.activity_apps), 26);
        String deviceName = getIntent().getStringExtra("device_name");
        if (deviceName != null) SafetyCenterActivity.text(root, deviceName, 18);
        TextView status = SafetyCenterActivity.text(root, getString(R.string.safety_loading), 16);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        FlatControls.styleButtons(root);
        setContentView(scroll);
        // The request runs off the main thread, and every view change is posted back through
        // runOnUiThread.
        new Thread(() -> {
            try {
                JSONArray devices = FamilyApi.request(this, "GET", "/safety/devices", null, true)
                        .getJSONArray("devices");
                JSONObject device = null;
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject item = devices.optJSONObject(i);
                    // The loop never breaks, so if two records share the id, the last one wins.
                    if (item != null && item.optInt("device_id") == deviceId) device = item;
                }
                // The lambda below needs an effectively final copy of the match.
                JSONObject found = device;
                runOnUiThread(() -> {
                    // The activity may have closed while the request ran, so its views are left
                    // alone.
                    if (isFinishing() || isDestroyed()) return;
                    if (found == null) { status.setText(R.string.no_child_device); return; }
                    status.setText(AppControlsPanel.readiness(found));
                    JSONArray inventory = found.optJSONArray("apps");
                    List<JSONObject> apps = new ArrayList<>();
                    // A missing apps array gives an empty list, and entries that are not objects
                    // are skipped.
                    for (int i = 0; inventory != null && i < inventory.length(); i++)
                        if (inventory.optJSONObject(i) != null) apps.add(inventory.optJSONObject(i));
                    // This sorts most minutes first, and a missing minutes_today counts as 0. For
                    // example, with a at 40 and b at 15, the comparator gives 15 - 40 = -25, so a
                    // comes first.
                    apps.sort((a, b) -> b.optInt("minutes_today") - a.optInt("minutes_today"));
                    if (apps.isEmpty()) SafetyCenterActivity.text(list, getString(R.string.controls_no_apps), 16);
                    for (JSONObject app : apps) {
                        String packageName = app.optString("package_name");
                        // The package name stands in when the record has no name key.
                        TextView row = SafetyCenterActivity.text(list, app.optString("name", packageName)
                                + " \u00b7 " + app.optInt("minutes_today") + " min today", 17);
                        row.setPadding(24, 28, 24, 28);
                        row.setOnClickListener(v -> startActivity(new Intent(this, AppControlsActivity.class)
                                .putExtra("device_id", deviceId).putExtra("package_name", packageName)));
                    }
                });
            } catch (Exception error) {
                // Any failure, such as a network error or a reply without a devices array, only
                // changes the status line and leaves the list empty.
                runOnUiThread(() -> status.setText(R.string.safety_error));
            }
        }, "app-usage").start();
    }
}
