/*
 * The Map tab: every family member's latest location on the shared map page, with a status line.
 * Members come from /family/locations, coloured as MemberLocationPanel colours them, and are
 * fetched again every 30 seconds while the screen is in front.
 */
package com.zendatix.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class FamilyMapActivity extends FamilyActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FamilyMapPage map;
    private TextView status;
    /**
     * Drops a refresh while the previous one is still running.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = ParentDashboardActivity.header(this, R.string.ui_100, 1);
        status = SafetyCenterActivity.text(root, getString(R.string.safety_loading), 15);
        map = new FamilyMapPage(this, root, false);
        setContentView(root);
    }

    private void refresh() {
        if (loading) return;
        loading = true;
        new Thread(() -> {
            try {
                JSONArray family = FamilyApi.request(this, "GET", "/family/locations", null, true)
                        .getJSONArray("members");
                JSONArray shown = new JSONArray();
                int located = 0;
                for (int i = 0; i < family.length(); i++) {
                    JSONObject member = family.optJSONObject(i);
                    if (member == null) continue;
                    // select adds the colour by position and an empty route.
                    JSONObject selected = MemberLocationPanel.select(family,
                            member.optString("member_type"), member.optInt("member_id", -1));
                    if (selected == null) continue;
                    shown.put(selected);
                    if (selected.optJSONObject("latest_location") != null) located++;
                }
                int count = located;
                runOnUiThread(() -> {
                    loading = false;
                    if (isFinishing() || isDestroyed()) return;
                    status.setText(count == 0 ? getString(R.string.member_location_missing)
                            : count + (count == 1 ? " family member on the map" : " family members on the map"));
                    map.show(shown);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    loading = false;
                    status.setText("Unable to refresh the map. Showing the last loaded map.");
                });
            }
        }, "family-map").start();
    }

    /**
     * Refreshes at once, then every 30 seconds until onPause removes it.
     */
    private final Runnable tick = new Runnable() { public void run() {
        refresh(); handler.postDelayed(this, 30_000);
    }};

    @Override protected void onResume() {
        super.onResume();
        if (isFinishing()) return;
        map.resume();
        handler.removeCallbacks(tick);
        handler.post(tick);
    }
    @Override protected void onPause() { handler.removeCallbacks(tick); map.pause(); super.onPause(); }
    @Override protected void onDestroy() { handler.removeCallbacks(tick); map.destroy(); super.onDestroy(); }
}
