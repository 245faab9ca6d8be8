/*
 * Shows a scrollable list of up to 100 recorded locations for one device, fetched from the server
 * with the stored access token. onCreate builds the views, reads the device id from the launching
 * intent and then calls loadHistory. loadHistory runs the request on a background thread and posts
 * every view change back through runOnUiThread. The map button passes the same device id on to
 * HistoryMapActivity. statusText shows progress, failure or the number of entries loaded.
 */
package com.zendatix.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationHistoryActivity extends FamilyActivity {

    private static final String SERVER = ApiConfig.SERVER;
    private SharedPreferences prefs;
    private TextView statusText;
    private LinearLayout historyLayout;
    private int deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("my_family_parent", MODE_PRIVATE);
        // -1 is the value when the extra is absent, and loadHistory rejects any id below 1, so a
        // missing id never reaches the server.
        deviceId = getIntent().getIntExtra("device_id", -1);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 50, 40, 40);

        TextView title = new TextView(this);
        title.setText(getString(R.string.ui_230));
        title.setTextSize(30);
        title.setGravity(Gravity.CENTER);
        layout.addView(title);

        statusText = new TextView(this);
        statusText.setText(getString(R.string.ui_231));
        statusText.setGravity(Gravity.CENTER);
        layout.addView(statusText);

        historyLayout = new LinearLayout(this);
        historyLayout.setOrientation(LinearLayout.VERTICAL);

        Button mapHistoryButton = new Button(this);
        mapHistoryButton.setText(getString(R.string.ui_232));
        mapHistoryButton.setOnClickListener(v -> {
            Intent i = new Intent(this, HistoryMapActivity.class);
            i.putExtra("device_id", deviceId);
            startActivity(i);
        });
        layout.addView(mapHistoryButton);
        // The views are added as title, status, button, then the list, so the button always sits
        // above the history rows.
        layout.addView(historyLayout);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);

        loadHistory();
    }

    private void loadHistory() {
        String token = prefs.getString("access_token", null);

        // With no token or no usable id, no request is made and the status shows the same message
        // as a non-200 response.
        if (token == null || deviceId < 1) {
            statusText.setText(getString(R.string.ui_233));
            return;
        }

        // The network call runs off the main thread, so every later view change must go through
        // runOnUiThread.
        new Thread(() -> {
            try {
                URL url = new URL(SERVER + "/devices/" + deviceId + "/locations?limit=100");

                HttpURLConnection conn =
                        (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                // Both limits are 5 seconds; a timeout throws and ends in the outer catch.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                int code = conn.getResponseCode();

                // Only 200 counts as success; any other code, including other 2xx codes, shows the
                // failure message.
                if (code != 200) {
                    conn.disconnect();
                    runOnUiThread(() ->
                            statusText.setText(getString(R.string.ui_233))
                    );
                    return;
                }

                BufferedReader reader =
                        new BufferedReader(
                                new InputStreamReader(conn.getInputStream())
                        );

                StringBuilder response = new StringBuilder();
                String line;

                // readLine drops line breaks, which is harmless for JSON because raw newlines are
                // only whitespace between tokens.
                try {
                    while ((line = reader.readLine()) != null)
                        response.append(line);
                } finally {
                    reader.close();
                    conn.disconnect();
                }

                // A body that is not a JSON array throws here and reaches the outer catch, which
                // shows ui_011 rather than ui_236.
                JSONArray array = new JSONArray(response.toString());

                runOnUiThread(() -> {
                    try {
                        // The count is the full array length, even if a later row fails to render.
                        statusText.setText(
                                array.length() +
                                        getString(R.string.ui_234)
                        );

                        // Newest entries first
                        for (int i = array.length() - 1; i >= 0; i--) {
                            // For three entries, i takes 2, 1, 0, so the last array element ends
                            // up at the top.
                            JSONObject loc = array.getJSONObject(i);

                            // getDouble and getString throw on a missing key, which skips the
                            // remaining rows but keeps those already added.
                            double lat = loc.getDouble("latitude");
                            double lon = loc.getDouble("longitude");
                            // A missing accuracy becomes 0 instead of aborting the row.
                            double accuracy = loc.optDouble("accuracy", 0);
                            String time = loc.getString("recorded_at");

                            TextView item = new TextView(this);
                            item.setText(
                                    FamilyTime.timestamp(time) +
                                            getString(R.string.ui_111) +
                                            lat + ", " + lon +
                                            getString(R.string.ui_235) +
                                            MeasurementUnits.distance(this, accuracy)
                            );

                            item.setTextSize(18);
                            item.setPadding(20, 25, 20, 25);

                            // Rows are only appended; the list is filled once per onCreate.
                            historyLayout.addView(item);
                        }

                    } catch (Exception e) {
                        statusText.setText(
                                getString(R.string.ui_236)
                        );
                    }
                });

            } catch (Exception e) {
                // Catches URL, connection, timeout, read and parse failures from the background
                // thread.
                runOnUiThread(() ->
                        statusText.setText(
                                getString(R.string.ui_011)
                        )
                );
            }
        }).start();
    }
}
