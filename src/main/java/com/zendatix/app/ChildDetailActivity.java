/*
 * Shows one child's paired devices as cards and lets the parent pair, rename or remove devices,
 * and open the location, history and app-usage screens for each one. onCreate builds the header, a
 * shared status line and an empty device container from the child id and name in the launching
 * Intent, then calls loadDevices. Every server call reads the bearer token from the preferences,
 * runs on a new background thread and passes results back through runOnUiThread, because views may
 * only be touched on the UI thread. A successful rename or removal calls loadDevices again, which
 * clears every card and rebuilds them from the server's fresh list.
 */
package com.zendatix.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChildDetailActivity extends FamilyActivity {

    /**
     * Base for every request; each call appends a path built from a child or device id, such as
     * "/devices/" plus the id.
     */
    private static final String SERVER = ApiConfig.SERVER;

    /**
     * The token is read from here at the start of every request rather than kept in a field, so
     * each call sees whatever is stored at that moment.
     */
    private SharedPreferences prefs;
    /**
     * Set once in onCreate; it is -1 when the Intent has no "child_id". The childId < 1 guards in
     * loadDevices and generateEnrollmentCode then show a status message instead of sending a
     * request.
     */
    private int childId;
    /**
     * May be null. The title falls back to a string resource in that case, but the raw value is
     * still passed on to PairDeviceActivity.
     */
    private String childName;

    /**
     * Holds one card per device. loadDevices empties it before adding cards, so repeated loads
     * never duplicate a card.
     */
    private LinearLayout deviceLayout;
    /**
     * One status line shared by every request path for progress, empty-list and error text. A
     * successful list load clears it before building cards.
     */
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every request reads "access_token" from this file. A missing token there stops loading
        // and enrollment with a status message.
        prefs = getSharedPreferences("my_family_parent", MODE_PRIVATE);

        // -1 is the fallback for a missing extra and fails the childId < 1 checks later.
        childId = getIntent().getIntExtra("child_id", -1);
        childName = getIntent().getStringExtra("child_name");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(50, 50, 50, 50);

        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);

        TextView title = new TextView(this);
        title.setText(childName == null ? getString(R.string.ui_001) : childName);
        title.setTextSize(30);
        title.setTextColor(ThemeColors.text(this, 0xFF20364D));
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Width 0 with weight 1 gives the title all the width the menu button leaves, so a long
        // name cannot push the button off screen.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
        );
        title.setLayoutParams(titleParams);

        ImageButton childMenuButton = new ImageButton(this);
        childMenuButton.setImageResource(R.drawable.ic_more_vert);
        childMenuButton.setBackgroundResource(R.drawable.bg_profile_circle);
        childMenuButton.setContentDescription(getString(R.string.ui_002));
        childMenuButton.setPadding(dp(10), dp(10), dp(10), dp(10));

        childMenuButton.setOnClickListener(v -> {
            // A new popup is built on every click, so the menu always holds exactly one item.
            PopupMenu popupMenu = new PopupMenu(this, childMenuButton);
            popupMenu.getMenu().add(getString(R.string.extra_001));

            popupMenu.setOnMenuItemClickListener(item -> {
                String selected = item.getTitle().toString();
                // The chosen item is matched by its title text, so the resource added above and
                // the one compared here must be the same.
                if (selected.equals(getString(R.string.extra_001))) {
                    Intent intent = new Intent(this, PairDeviceActivity.class);
                    intent.putExtra("child_id", childId);
                    intent.putExtra("child_name", childName);
                    startActivity(intent);
                    return true;
                }
                return false;
            });

            popupMenu.show();
        });

        headerLayout.addView(title);
        headerLayout.addView(childMenuButton);

        TextView subtitle = new TextView(this);
        subtitle.setText(getString(R.string.ui_003));
        subtitle.setTextSize(16);
        subtitle.setTextColor(ThemeColors.text(this, 0xFF6B7B8C));
        subtitle.setPadding(0, dp(4), 0, dp(18));

        statusText = new TextView(this);
        // This text stays visible until loadDevices replaces it with a result or an error.
        statusText.setText(getString(R.string.ui_004));
        statusText.setTextSize(16);
        statusText.setTextColor(ThemeColors.text(this, 0xFF6B7B8C));
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, dp(8), 0, dp(8));

        deviceLayout = new LinearLayout(this);
        deviceLayout.setOrientation(LinearLayout.VERTICAL);

        root.addView(headerLayout);
        root.addView(subtitle);
        root.addView(statusText);
        root.addView(deviceLayout);

        // A ScrollView accepts only one child, which is why every section sits inside root; it
        // lets a long device list scroll.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(root);

        setContentView(scrollView);

        // Called after setContentView so statusText and deviceLayout already exist when results
        // arrive.
        loadDevices();
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, dp(10) = 27.5 + 0.5 =
     * 28.0, which truncates to 28.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }

    // Age of a UTC timestamp in seconds; retries with a space date/time separator,
    // and returns Long.MAX_VALUE when the value cannot be parsed.
    private long lastSeenAgeSeconds(String iso) {
        // The first 19 characters are exactly as long as a yyyy-MM-dd'T'HH:mm:ss value, so a
        // suffix such as ".123Z" is cut off before the strict parse. The remaining time is read as
        // UTC. A null iso throws at length(), the fallback throws again at replace, and the result
        // is Long.MAX_VALUE.
        try {
            String clean = iso;

            if (clean.length() >= 19) {
                clean = clean.substring(0, 19);
            }

            DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
            LocalDateTime utc = LocalDateTime.parse(clean, f);

            long lastSeenMillis = utc.toInstant(ZoneOffset.UTC).toEpochMilli();
            long nowMillis = System.currentTimeMillis();

            // Math.max turns a timestamp ahead of this device's clock into 0 instead of a negative
            // age. The division truncates, so a 59.9 s difference gives 59.
            return Math.max(0, (nowMillis - lastSeenMillis) / 1000);
        } catch (Exception e) {
            // Reached when the first parse fails, for example when a space separates date and
            // time. Swapping spaces for T lets that form match the same pattern. Input shorter
            // than 19 characters fails both attempts.
            try {
                String clean = iso.replace(" ", "T");

                if (clean.length() >= 19) {
                    clean = clean.substring(0, 19);
                }

                DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
                LocalDateTime utc = LocalDateTime.parse(clean, f);

                long lastSeenMillis = utc.toInstant(ZoneOffset.UTC).toEpochMilli();
                long nowMillis = System.currentTimeMillis();

                return Math.max(0, (nowMillis - lastSeenMillis) / 1000);
            } catch (Exception ignored) {
                return Long.MAX_VALUE;
            }
        }
    }

    /**
     * Sorts the age into just now, minutes, hours or days using truncating division. For example,
     * 7500 s is 125 min, which is 2 h, giving extra_004 + "2 hr ago". 90000 s is 25 h, which is 1
     * day, giving the singular "1 day ago".
     */
    private String friendlyLastSeen(String iso) {
        long seconds = lastSeenAgeSeconds(iso);

        // The unparseable sentinel is checked first, so it never turns into a huge day count.
        if (seconds == Long.MAX_VALUE) {
            return getString(R.string.extra_002);
        }

        if (seconds < 60) {
            return getString(R.string.extra_003);
        }

        long minutes = seconds / 60;

        if (minutes < 60) {
            return getString(R.string.extra_004) + minutes + " min ago";
        }

        long hours = minutes / 60;

        if (hours < 24) {
            return getString(R.string.extra_004) + hours + " hr ago";
        }

        long days = hours / 24;
        return getString(R.string.extra_004) + days + (days == 1 ? " day ago" : " days ago");
    }

    /**
     * Asks the server for an enrollment code for this child and shows it in a dialog. The token
     * and child id are checked on the UI thread before any thread starts.
     */
    private void generateEnrollmentCode() {
        String token = prefs.getString("access_token", null);

        if (token == null || childId < 1) {
            statusText.setText(getString(R.string.ui_005));
            return;
        }

        statusText.setText(getString(R.string.ui_006));

        new Thread(() -> {
            try {
                URL url = new URL(SERVER + "/enrollment/child/" + childId + "/code");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                // getResponseCode sends the request. Any status other than 200 shows ui_007 and
                // returns without reading a body.
                int code = conn.getResponseCode();

                if (code != 200) {
                    runOnUiThread(() -> statusText.setText(getString(R.string.ui_007)));
                    return;
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream())
                );

                StringBuilder response = new StringBuilder();
                String line;

                // readLine drops line breaks. Joining the lines still gives valid JSON, because
                // breaks are not significant between tokens and cannot appear raw inside strings.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                reader.close();

                JSONObject json = new JSONObject(response.toString());
                // getString throws when the key is missing, which lands in the catch below and
                // shows ui_011.
                String enrollmentCode = json.getString("enrollment_code");

                runOnUiThread(() -> {
                    statusText.setText("");

                    TextView codeView = new TextView(this);
                    codeView.setText(enrollmentCode + getString(R.string.ui_008));
                    codeView.setTextSize(18);
                    codeView.setPadding(40, 30, 40, 30);
                    // Selectable text lets the parent copy the code out of the dialog.
                    codeView.setTextIsSelectable(true);

                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.ui_009))
                            .setView(codeView)
                            .setPositiveButton(getString(R.string.ui_010), null)
                            .show();
                });

            } catch (Exception e) {
                // Connection failures, a malformed body and a missing key all end here with the
                // same message.
                runOnUiThread(() -> statusText.setText(getString(R.string.ui_011)));
            }
        }).start();
    }

    private void showRenameDeviceDialog(int deviceId, String currentName) {
        EditText input = new EditText(this);
        input.setText(currentName);
        // The current name is pre-filled and selected, so typing replaces it entirely.
        input.selectAll();

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ui_012))
                .setView(input)
                .setNegativeButton(getString(R.string.ui_013), null)
                .setPositiveButton(getString(R.string.ui_014), (dialog, which) -> {
                    // Trimmed input: "  Tablet  " is sent as "Tablet". A blank name sends no
                    // request, and the dialog just closes.
                    String newName = input.getText().toString().trim();

                    if (newName.isEmpty()) {
                        return;
                    }

                    renameDevice(deviceId, newName);
                })
                .show();
    }

    /**
     * Sends a PATCH whose JSON body carries only the new device_name, encoded as UTF-8.
     */
    private void renameDevice(int deviceId, String newName) {
        String token = prefs.getString("access_token", null);

        new Thread(() -> {
            try {
                URL url = new URL(SERVER + "/devices/" + deviceId);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("PATCH");
                conn.setDoOutput(true);
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json");

                JSONObject body = new JSONObject();
                body.put("device_name", newName);

                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();

                // The body is already written, so reading the status completes the exchange. Only
                // 200 counts as success.
                int code = conn.getResponseCode();

                if (code == 200) {
                    // Reloads the whole list from the server instead of editing the card in place,
                    // so the card shows the name the server stored.
                    runOnUiThread(this::loadDevices);
                } else {
                    runOnUiThread(() -> statusText.setText(getString(R.string.ui_015)));
                }

            } catch (Exception e) {
                runOnUiThread(() -> statusText.setText(getString(R.string.ui_011)));
            }
        }).start();
    }

    private void confirmRemoveDevice(int deviceId, String deviceName) {
        // Only the positive button calls removeDevice; the negative button just dismisses the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ui_016) + deviceName + "?")
                .setMessage(getString(R.string.ui_017) + getString(R.string.ui_018))
                .setNegativeButton(getString(R.string.ui_013), null)
                .setPositiveButton(getString(R.string.ui_019), (dialog, which) -> {
                    removeDevice(deviceId);
                })
                .show();
    }

    /**
     * Sends a bodyless DELETE. On 200 the list is reloaded, so the removed device's card
     * disappears.
     */
    private void removeDevice(int deviceId) {
        String token = prefs.getString("access_token", null);

        new Thread(() -> {
            try {
                URL url = new URL(SERVER + "/devices/" + deviceId);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("DELETE");
                conn.setRequestProperty("Authorization", "Bearer " + token);

                int code = conn.getResponseCode();

                if (code == 200) {
                    runOnUiThread(this::loadDevices);
                } else {
                    runOnUiThread(() -> statusText.setText(getString(R.string.ui_020)));
                }

            } catch (Exception e) {
                runOnUiThread(() -> statusText.setText(getString(R.string.ui_011)));
            }
        }).start();
    }

    /**
     * Fetches the child's devices as a JSON array with 5-second connect and read timeouts, then
     * rebuilds every card on the UI thread.
     */
    private void loadDevices() {
        String token = prefs.getString("access_token", null);

        if (token == null || childId < 1) {
            statusText.setText(getString(R.string.ui_021));
            return;
        }

        new Thread(() -> {
            try {
                URL url = new URL(SERVER + "/devices/child/" + childId);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                int code = conn.getResponseCode();

                if (code != 200) {
                    runOnUiThread(() -> statusText.setText(getString(R.string.ui_022)));
                    return;
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream())
                );

                StringBuilder response = new StringBuilder();
                String line;

                try {
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                } finally {
                    reader.close();
                }

                // Parsed on the background thread, so a body that is not an array is reported
                // through the outer catch as ui_011, not ui_034.
                JSONArray devices = new JSONArray(response.toString());

                runOnUiThread(() -> {
                    try {
                        statusText.setText("");
                        // Old cards are removed before new ones are added, so the container always
                        // shows exactly the latest server list.
                        deviceLayout.removeAllViews();

                        if (devices.length() == 0) {
                            statusText.setText(getString(R.string.ui_023));
                        }

                        for (int i = 0; i < devices.length(); i++) {
                            JSONObject d = devices.getJSONObject(i);

                            // A missing or null name falls back to extra_005, but getInt throws
                            // when device_id is absent. That jumps to ui_034, and cards already
                            // added stay on screen.
                            String deviceName = d.isNull("device_name") ? getString(R.string.extra_005) : d.optString("device_name");
                            int deviceId = d.getInt("device_id");

                            LinearLayout card = new LinearLayout(this);
                            card.setOrientation(LinearLayout.VERTICAL);
                            card.setPadding(dp(18), dp(18), dp(18), dp(18));
                            card.setBackgroundResource(R.drawable.bg_device_card);

                            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            );
                            cardParams.setMargins(0, 0, 0, dp(16));
                            card.setLayoutParams(cardParams);

                            LinearLayout header = new LinearLayout(this);
                            header.setOrientation(LinearLayout.HORIZONTAL);
                            header.setGravity(Gravity.CENTER_VERTICAL);

                            TextView text = new TextView(this);
                            text.setText(deviceName);
                            text.setTextSize(22);
                            text.setTextColor(ThemeColors.text(this, 0xFF20364D));
                            text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

                            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                                    0,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    1
                            );
                            text.setLayoutParams(textParams);

                            ImageButton overflowButton = new ImageButton(this);
                            overflowButton.setImageResource(R.drawable.ic_more_vert);
                            // A transparent background, so only the icon shows.
                            overflowButton.setBackgroundColor(Color.TRANSPARENT);
                            overflowButton.setContentDescription(getString(R.string.ui_024));

                            // deviceId and deviceName are declared inside the loop, so each card's
                            // listeners keep the values of their own device.
                            overflowButton.setOnClickListener(v -> {
                                PopupMenu popupMenu = new PopupMenu(this, overflowButton);
                                popupMenu.getMenu().add(getString(R.string.extra_006));
                                popupMenu.getMenu().add(getString(R.string.extra_007));

                                popupMenu.setOnMenuItemClickListener(item -> {
                                    String selected = item.getTitle().toString();

                                    // Menu items are again matched by title text against the same
                                    // resources that were added.
                                    if (selected.equals(getString(R.string.extra_006))) {
                                        showRenameDeviceDialog(deviceId, deviceName);
                                        return true;
                                    }

                                    if (selected.equals(getString(R.string.extra_007))) {
                                        confirmRemoveDevice(deviceId, deviceName);
                                        return true;
                                    }

                                    return false;
                                });

                                popupMenu.show();
                            });

                            header.addView(text);
                            header.addView(overflowButton);
                            card.addView(header);

                            TextView lastSeenView = new TextView(this);

                            // isNull is true both for an absent key and for JSON null, so either
                            // case shows ui_025 in a fixed color.
                            if (d.isNull("last_seen")) {
                                lastSeenView.setText(getString(R.string.ui_025));
                                lastSeenView.setTextColor(ThemeColors.text(this, 0xFFDC2626));
                            } else {
                                String rawLastSeen = d.getString("last_seen");
                                // DevicePresence decides connectivity from the whole device
                                // object. The result chooses both the label prefix and the text
                                // color, and the relative age is appended after the prefix.
                                boolean connected = DevicePresence.isConnected(d);

                                lastSeenView.setText((connected ? getString(R.string.extra_061) : getString(R.string.extra_062)) + friendlyLastSeen(rawLastSeen));
                                lastSeenView.setTextColor(ThemeColors.text(this, connected ? 0xFF16A34A : 0xFFDC2626));
                            }

                            lastSeenView.setTextSize(14);
                            lastSeenView.setPadding(0, 0, 0, dp(14));
                            card.addView(lastSeenView);

                            TextView batteryView = new TextView(this);

                            // An absent or null battery shows ui_027. Otherwise optInt returns -1
                            // for a value that is not a number, and only values of 0 or more get
                            // text and a color.
                            if (d.isNull("battery_percent")) {
                                batteryView.setText(getString(R.string.ui_027));
                                batteryView.setTextColor(ThemeColors.text(this, 0xFF7B8794));
                            } else {
                                int battery = d.optInt("battery_percent", -1);

                                if (battery >= 0) {
                                    batteryView.setText(getString(R.string.ui_026) + battery + "%");

                                    // Color bands: 15 uses the first color (at most 20), 30 the
                                    // second (at most 40), and 85 the third.
                                    if (battery <= 20) {
                                        batteryView.setTextColor(ThemeColors.text(this, 0xFFD32F2F));
                                    } else if (battery <= 40) {
                                        batteryView.setTextColor(ThemeColors.text(this, 0xFFF59E0B));
                                    } else {
                                        batteryView.setTextColor(ThemeColors.text(this, 0xFF16A34A));
                                    }
                                }
                            }

                            batteryView.setTextSize(14);
                            batteryView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                            batteryView.setPadding(0, 0, 0, dp(14));
                            card.addView(batteryView);

                            TextView locationAction = new TextView(this);
                            locationAction.setTextSize(16);
                            locationAction.setTextColor(ThemeColors.text(this, 0xFF2F80ED));
                            locationAction.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                            locationAction.setGravity(Gravity.CENTER);
                            locationAction.setPadding(dp(14), dp(13), dp(14), dp(13));
                            locationAction.setBackgroundResource(R.drawable.bg_location_action);
                            locationAction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location, 0, 0, 0);
                            locationAction.setCompoundDrawablePadding(dp(8));

                            // Latitude and longitude are required; getDouble throws into the inner
                            // catch when either is missing. Accuracy is optional and defaults to
                            // 0.
                            if (!d.isNull("latest_location")) {
                                JSONObject loc = d.getJSONObject("latest_location");

                                double lat = loc.getDouble("latitude");
                                double lng = loc.getDouble("longitude");
                                double accuracy = loc.optDouble("accuracy", 0);

                                // Only a positive accuracy is shown, formatted by
                                // MeasurementUnits; 0 or a missing accuracy gets the plain label.
                                if (accuracy > 0) {
                                    locationAction.setText(getString(R.string.ui_028) + MeasurementUnits.distance(this, accuracy));
                                } else {
                                    locationAction.setText(getString(R.string.ui_029));
                                }

                                // The coordinates are fixed when the card is built, so the map
                                // opens on this load's position, not a live one.
                                locationAction.setOnClickListener(v -> {
                                    Intent mapIntent = new Intent(this, ChildMapActivity.class);
                                    mapIntent.putExtra("latitude", lat);
                                    mapIntent.putExtra("longitude", lng);
                                    mapIntent.putExtra("device_id", deviceId);
                                    mapIntent.putExtra("child_id", childId);
                                    startActivity(mapIntent);
                                });

                            } else {
                                // With no location the action is disabled, dimmed to 55% opacity
                                // and given no click listener.
                                locationAction.setText(getString(R.string.ui_030));
                                locationAction.setEnabled(false);
                                locationAction.setAlpha(0.55f);
                            }

                            card.addView(locationAction);

                            LinearLayout actionRow = new LinearLayout(this);
                            actionRow.setOrientation(LinearLayout.HORIZONTAL);
                            actionRow.setPadding(0, dp(12), 0, 0);

                            TextView historyAction = new TextView(this);
                            historyAction.setText(getString(R.string.ui_031));
                            historyAction.setTextSize(15);
                            historyAction.setTextColor(ThemeColors.text(this, 0xFF2F80ED));
                            historyAction.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                            historyAction.setGravity(Gravity.CENTER);
                            historyAction.setPadding(dp(10), dp(13), dp(10), dp(13));
                            historyAction.setBackgroundResource(R.drawable.bg_history_action);
                            historyAction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_history, 0, 0, 0);
                            historyAction.setCompoundDrawablePadding(dp(7));

                            // Equal weights split the row between history and app usage. The 6 dp
                            // right margin here and the 6 dp left margin on usage leave a 12 dp
                            // gap.
                            LinearLayout.LayoutParams historyParams = new LinearLayout.LayoutParams(
                                    0,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    1
                            );
                            historyParams.setMargins(0, 0, dp(6), 0);
                            historyAction.setLayoutParams(historyParams);

                            historyAction.setOnClickListener(v -> {
                                Intent historyIntent = new Intent(this, LocationHistoryActivity.class);
                                historyIntent.putExtra("device_id", deviceId);
                                startActivity(historyIntent);
                            });

                            TextView appUsageAction = new TextView(this);
                            appUsageAction.setText(getString(R.string.ui_032));
                            appUsageAction.setTextSize(15);
                            appUsageAction.setTextColor(ThemeColors.text(this, 0xFF7B61FF));
                            appUsageAction.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                            appUsageAction.setGravity(Gravity.CENTER);
                            appUsageAction.setPadding(dp(10), dp(13), dp(10), dp(13));
                            appUsageAction.setBackgroundResource(R.drawable.bg_usage_action);
                            appUsageAction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_usage, 0, 0, 0);
                            appUsageAction.setCompoundDrawablePadding(dp(7));

                            LinearLayout.LayoutParams usageParams = new LinearLayout.LayoutParams(
                                    0,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    1
                            );
                            usageParams.setMargins(dp(6), 0, 0, 0);
                            appUsageAction.setLayoutParams(usageParams);

                            appUsageAction.setOnClickListener(v -> {
                                // Unlike history, the usage screen also receives the device name.
                                Intent usageIntent = new Intent(this, AppUsageActivity.class);
                                usageIntent.putExtra("device_id", deviceId);
                                usageIntent.putExtra("device_name", deviceName);
                                startActivity(usageIntent);
                            });

                            actionRow.addView(historyAction);
                            actionRow.addView(appUsageAction);
                            card.addView(actionRow);

                            deviceLayout.addView(card);
                        }

                        // This runs after the loop, so for an empty array this is the text left
                        // showing.
                        if (devices.length() == 0) {
                            statusText.setText(getString(R.string.ui_033));
                        }

                    } catch (Exception e) {
                        // Any JSON error while building cards ends the loop here; cards built
                        // before the failing device stay visible.
                        statusText.setText(getString(R.string.ui_034));
                    }
                });

            } catch (Exception e) {
                // Connection failures, non-array bodies and read errors all end with the same
                // message.
                runOnUiThread(() -> statusText.setText(getString(R.string.ui_011)));
            }
        }).start();
    }
}
