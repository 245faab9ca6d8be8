/*
 * Draws one device's recent location history (device_id extra, from LocationHistoryActivity) on
 * the shared map page: the last 100 points of /devices/{id}/locations as a route, oldest first as
 * the server lists them, with the newest point as the latest location.
 */
package com.zendatix.app;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

public class HistoryMapActivity extends FamilyActivity {
    private FamilyMapPage map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = FamilyMapPage.screen(this, R.string.ui_230);
        TextView status = SafetyCenterActivity.text(root, getString(R.string.ui_231), 16);
        map = new FamilyMapPage(this, root, true);
        int deviceId = getIntent().getIntExtra("device_id", -1);
        String token = getSharedPreferences("my_family_parent", MODE_PRIVATE).getString("access_token", null);
        if (token == null || deviceId < 1) { status.setText(R.string.ui_233); return; }
        new Thread(() -> {
            try {
                // The list is a JSON array, which FamilyApi.request does not accept.
                HttpURLConnection conn = (HttpURLConnection) new URL(ApiConfig.SERVER + "/devices/"
                        + deviceId + "/locations?limit=100").openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                if (conn.getResponseCode() != 200) {
                    conn.disconnect();
                    runOnUiThread(() -> status.setText(R.string.ui_233));
                    return;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream input = conn.getInputStream()) {
                    byte[] buffer = new byte[4096]; int count;
                    while ((count = input.read(buffer)) != -1) body.write(buffer, 0, count);
                } finally { conn.disconnect(); }
                JSONArray route = new JSONArray(body.toString("UTF-8"));
                JSONArray members = new JSONArray().put(FamilyMapPage.member(
                        "Latest location", "#2f80ed",
                        route.optJSONObject(route.length() - 1), route));
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    status.setText(route.length() + getString(R.string.ui_234));
                    map.show(members);
                });
            } catch (Exception error) {
                runOnUiThread(() -> status.setText(R.string.ui_011));
            }
        }, "history-map").start();
    }

    @Override protected void onResume() { super.onResume(); map.resume(); }
    @Override protected void onPause() { map.pause(); super.onPause(); }
    @Override protected void onDestroy() { map.destroy(); super.onDestroy(); }
}
