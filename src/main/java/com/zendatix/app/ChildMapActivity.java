/*
 * Shows the single location a child device card was built with (latitude and longitude extras
 * from ChildDetailActivity) on the shared map page, with a link that opens it in a maps app.
 */
package com.zendatix.app;

import android.os.Bundle;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChildMapActivity extends FamilyActivity {
    private FamilyMapPage map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = FamilyMapPage.screen(this, R.string.ui_100);
        map = new FamilyMapPage(this, root, true);
        try {
            JSONObject point = new JSONObject()
                    .put("latitude", getIntent().getDoubleExtra("latitude", 0))
                    .put("longitude", getIntent().getDoubleExtra("longitude", 0));
            map.show(new JSONArray().put(FamilyMapPage.member(
                    "Reported location", "#2f80ed", point, new JSONArray())));
        } catch (Exception error) {
            SafetyCenterActivity.text(root, getString(R.string.ui_011), 16);
        }
    }

    @Override protected void onResume() { super.onResume(); map.resume(); }
    @Override protected void onPause() { map.pause(); super.onPause(); }
    @Override protected void onDestroy() { map.destroy(); super.onDestroy(); }
}
