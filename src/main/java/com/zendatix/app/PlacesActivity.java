/*
 * Shows the family's saved places as cards and lets a parent add, edit, resize and delete them and
 * attach timed or arrival and departure rules for each family member. Every network call reads the
 * bearer token from shared preferences and runs on a worker thread. Results are posted back with
 * runOnUiThread, and each successful change ends in loadPlaces, so the whole list is rebuilt from
 * the server. loadPlaces also refreshes memberNames, which showPlaces uses to label rule rows and
 * allChildrenNames uses to list children. Typed addresses are geocoded to coordinates before
 * savePlace sends them.
 */
package com.zendatix.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for the family's places; every server path below is appended to SERVER and sent with the
 * stored access token.
 */
public class PlacesActivity extends FamilyActivity {

    /**
     * Base URL; request paths such as "/places/12" or "/places/rules/5" are concatenated onto it
     * without a separator.
     */
    private static final String SERVER =
            ApiConfig.SERVER;

    /**
     * Assigned in onCreate before any network method runs; each of them reads "access_token" from
     * here and stops or throws when it is absent.
     */
    private SharedPreferences prefs;

    /**
     * Filled by showPlaces from the address of the last place whose type is "home", and read back
     * by setPlaceFromAddress.
     */
    private EditText homeAddressInput;
    /**
     * Same as the home field, but for places of type "school".
     */
    private EditText schoolAddressInput;

    private TextView statusText;
    private LinearLayout placesLayout;
    /**
     * Maps "member_type:member_id" keys such as "child:7" to display names; final so every lambda
     * shares one instance, and replaced as a whole on the UI thread after each load.
     */
    private final Map<String, String> memberNames = new HashMap<>();
    /**
     * -1 means the last showPlaces saw no home place; savePlace treats any id of 0 or less as
     * "create" and posts a new place.
     */
    private int homePlaceId = -1;
    /**
     * Works like homePlaceId, for the school place.
     */
    private int schoolPlaceId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private preference store; the token key is read from it by loadPlaces, deletePlace,
        // savePlace and request.
        prefs = getSharedPreferences("my_family_parent", MODE_PRIVATE);

        ScrollView scrollView = new ScrollView(this);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // Padding goes through dp so spacing keeps the same physical size on every screen density.
        mainLayout.setPadding(dp(18), dp(18), dp(18), dp(24));

        scrollView.addView(mainLayout);

        TextView title = new TextView(this);
        title.setText(getString(R.string.ui_101));
        title.setTextSize(28);
        title.setTextColor(ThemeColors.text(this, 0xFF20364D));
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        mainLayout.addView(title);

        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setPadding(0, dp(14), 0, dp(18));
        // Only the places tab is drawn as active; the other two open their screens and finish this
        // one, so Back does not return here.
        TextView children = createTab(getString(R.string.ui_099), false);
        TextView map = createTab(getString(R.string.ui_100), false);
        TextView places = createTab(getString(R.string.ui_101), true);
        children.setOnClickListener(v -> {
            startActivity(new Intent(this, ParentDashboardActivity.class));
            finish();
        });
        map.setOnClickListener(v -> {
            startActivity(new Intent(this, FamilyMapActivity.class));
            finish();
        });
        tabs.addView(children);
        tabs.addView(map);
        tabs.addView(places);
        mainLayout.addView(tabs);
        ProfileMenu.add(this, mainLayout);

        // Built before loadPlaces so showPlaces always has these fields to write saved home and
        // school addresses into.
        homeAddressInput = createAddressInput(getString(R.string.ui_132));
        schoolAddressInput = createAddressInput(getString(R.string.ui_135));

        TextView addPlace = createAction(getString(R.string.place_add));
        // Passing null makes editPlace open in add mode with empty fields and POST a new place.
        addPlace.setOnClickListener(v -> editPlace(null));
        mainLayout.addView(addPlace);

        // Status line shared by every action on this screen; each network result overwrites it.
        statusText = new TextView(this);
        statusText.setText(getString(R.string.ui_138));
        statusText.setTextSize(15);
        statusText.setTextColor(ThemeColors.text(this, 0xFF7B8794));
        statusText.setPadding(0, 0, 0, dp(12));

        mainLayout.addView(statusText);

        placesLayout = new LinearLayout(this);
        placesLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(placesLayout);

        // Content is set before loading because loadPlaces writes to statusText right away when
        // the token is missing.
        setContentView(scrollView);
        loadPlaces();
    }

    /**
     * Width 0 with weight 1 gives the three tabs equal shares of the row whatever their text
     * length.
     */
    private TextView createTab(String text, boolean active) {
        TextView tab = new TextView(this);
        tab.setText(text); tab.setTextSize(16); tab.setGravity(Gravity.CENTER);
        tab.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        tab.setTextColor(ThemeColors.text(this, active ? 0xFFFFFFFF : 0xFF2F80ED));
        tab.setBackgroundResource(active ? R.drawable.bg_tab_active : R.drawable.bg_tab_inactive);
        tab.setPadding(dp(10), dp(12), dp(10), dp(12));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        p.setMargins(dp(3), 0, dp(3), 0);
        tab.setLayoutParams(p); return tab;
    }

    /**
     * Also used for the radius, time, timezone and grace fields, which change the input type or
     * bind their own handling afterwards.
     */
    private EditText createAddressInput(String hint) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setTextSize(16);
        input.setSingleLine(false);
        input.setMinLines(1);
        input.setMaxLines(2);
        input.setPadding(
                dp(16),
                dp(14),
                dp(16),
                dp(14)
        );

        return input;
    }

    /**
     * Shared look for the clickable text actions on the screen and on each place card.
     */
    private TextView createAction(String text) {
        TextView action = new TextView(this);
        action.setText(text);
        action.setTextSize(17);
        action.setTextColor(ThemeColors.text(this, 0xFF2F80ED));
        action.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        action.setGravity(Gravity.CENTER);
        action.setPadding(dp(18), dp(18), dp(18), dp(18));
        action.setBackgroundResource(R.drawable.bg_location_action);
        return action;
    }

    /**
     * Reloads whenever the screen returns to the front, so changes made on other screens show up;
     * on first start this runs right after onCreate's own load.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (placesLayout != null) {
            loadPlaces();
        }
    }

    /**
     * Fetches places and family members one after the other on a worker thread; both must succeed
     * or the generic error ui_011 is shown instead.
     */
    private void loadPlaces() {

        String token =
                prefs.getString(
                        "access_token",
                        null
                );

        // Without a token no request is made and the list is left as it was.
        if (token == null) {
            statusText.setText(getString(R.string.ui_005)); return;
        }

        new Thread(() -> {
            try {

                URL url = new URL(SERVER + "/places"); HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("GET");

                conn.setRequestProperty("Authorization", "Bearer " + token); conn.setConnectTimeout(5000); conn.setReadTimeout(5000);

                // Only an exact 200 is accepted for the place list; any other status shows ui_139
                // and skips the member request.
                if (conn.getResponseCode() != 200) {
                    conn.disconnect(); runOnUiThread(() -> statusText.setText(getString(R.string.ui_139))); return;
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuilder response = new StringBuilder(); String line;

                // Lines are joined without newlines, which JSON parsing does not need.
                try { while ((line = reader.readLine()) != null) { response.append(line); } } finally { reader.close(); conn.disconnect(); }

                JSONArray places = new JSONArray(response.toString());
                // A failure here drops the places already read, because both results are shown
                // together.
                JSONArray people = new JSONObject(request("GET", "/family/locations", null)).getJSONArray("members");
                Map<String, String> names = new HashMap<>();
                // Keys use the same "type:id" form that showPlaces builds from each rule, e.g.
                // member_type "child" and member_id 7 give "child:7".
                for (int i = 0; i < people.length(); i++) { JSONObject person = people.getJSONObject(i); names.put(person.getString("member_type") + ":" + person.getInt("member_id"), person.getString("name")); }
                // Clear and refill happen on the UI thread just before showPlaces, so card labels
                // always see the fresh, complete name map.
                runOnUiThread(() -> { memberNames.clear(); memberNames.putAll(names); showPlaces(places); });

            } catch (Exception e) {

                runOnUiThread(() -> statusText.setText(getString(R.string.ui_011)));
            }
        }).start();
    }

    /**
     * Rebuilds every card from scratch and resets the home and school ids, so a place removed on
     * the server does not leave a stale id behind.
     */
    private void showPlaces(JSONArray places) {

        placesLayout.removeAllViews();
        homePlaceId = -1;
        schoolPlaceId = -1;

        // An empty array shows ui_140 and leaves the layout cleared.
        if (places.length() == 0) {
            statusText.setText(getString(R.string.ui_140)); return;
        }

        // The count includes entries skipped below, e.g. 1 gives "1 saved place" and 3 gives "3
        // saved places".
        statusText.setText(
                places.length() +
                        (places.length() == 1
                        ? " saved place"
                        : " saved places")
        );

        for (int i = 0; i < places.length(); i++) {

            JSONObject place = places.optJSONObject(i);
            // Non-object entries are skipped without a card.
            if (place == null) continue;

            // Missing fields fall back to id -1, name "Place", type "custom" and radius 150
            // metres.
            int placeId = place.optInt("place_id", -1);
            String placeName = place.optString("name", "Place");
            String type = place.optString("place_type", "custom");
            int radius = place.optInt("radius_m", 150);
            String address = place.optString("address", "").trim();

            // If several places share a type, the last one in the array sets the id and the
            // address field.
            if (type.equals("home")) { homePlaceId = placeId; if (!address.isEmpty()) homeAddressInput.setText(address); }
            if (type.equals("school")) { schoolPlaceId = placeId; if (!address.isEmpty()) schoolAddressInput.setText(address); }

            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(24), dp(20), dp(24), dp(20));
            card.setBackgroundResource(R.drawable.bg_child_card);
            card.setElevation(0);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cardParams.setMargins(0, 0, 0, dp(14)); card.setLayoutParams(cardParams);

            TextView name = new TextView(this);
            name.setText(placeName); name.setTextSize(22); name.setTextColor(ThemeColors.text(this, 0xFF20364D));
            name.setTypeface(Typeface.DEFAULT, Typeface.BOLD); card.addView(name);
            TextView details = new TextView(this); details.setText(getString(R.string.extra_025) + MeasurementUnits.distance(this, radius));
            details.setTextSize(15); details.setTextColor(ThemeColors.text(this, 0xFF5E6B78)); details.setPadding(0, dp(8), 0, 0);
            card.addView(details);
            // The note appears only when the flag is true; a missing key counts as false.
            if (place.optBoolean("home_alerts_enabled")) {
                TextView note = new TextView(this); note.setText("Arrival & departure alerts \u00b7 everyone sharing \u00b7 every day");
                note.setTextSize(14); note.setTextColor(ThemeColors.text(this, 0xFF18765C)); note.setPadding(0, dp(8), 0, 0); card.addView(note);
            }

            TextView edit = createAction(getString(R.string.place_edit));
            // Each listener captures this iteration's place, id, name and radius, so every card
            // acts on its own place.
            edit.setOnClickListener(v -> editPlace(place)); card.addView(edit);
            TextView change = createAction(getString(R.string.ui_141));
            change.setOnClickListener(v -> editRadius(placeId, placeName, radius)); card.addView(change);
            TextView add = createAction(getString(R.string.ui_142));
            add.setOnClickListener(v -> chooseMember(placeId)); card.addView(add);
            TextView allChildren = createAction("Set all");
            allChildren.setOnClickListener(v -> { JSONObject all = new JSONObject(); try { all.put("name", "All children").put("member_type", "child").put("all_children", true); } catch (Exception ignored) {} editSchedule(placeId, all); });
            card.addView(allChildren);

            JSONArray localRules = place.optJSONArray("rules");
            if (localRules != null) {
                // LinkedHashMap groups rules by member key and keeps members in first-seen order;
                // a missing member_id becomes 0 through optInt.
                Map<String, java.util.List<JSONObject>> byMember = new LinkedHashMap<>();
                for (int r = 0; r < localRules.length(); r++) { JSONObject rule = localRules.optJSONObject(r); if (rule == null) continue; String key = rule.optString("member_type") + ":" + rule.optInt("member_id"); byMember.computeIfAbsent(key, unused -> new ArrayList<>()).add(rule); }
                // A key with no entry in memberNames gets a fallback label, and the button still
                // opens that member's rules.
                for (Map.Entry<String, java.util.List<JSONObject>> row : byMember.entrySet()) { String label = memberNames.getOrDefault(row.getKey(), "Family member unavailable"); Button person = new Button(this); person.setText(label); FlatControls.style(person); person.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); person.setContentDescription("Edit place schedules for " + label);
                    // One rule opens its form directly; two or more first show a picker whose rows
                    // come from scheduleLabel, in the same order as the list.
                    person.setOnClickListener(v -> { java.util.List<JSONObject> rules = row.getValue(); if (rules.size() == 1) { editExistingSchedule(placeId, rules.get(0), label); return; } String[] labels = new String[rules.size()]; for (int j = 0; j < labels.length; j++) labels[j] = scheduleLabel(rules.get(j)); new AlertDialog.Builder(this).setTitle(label).setItems(labels, (d, which) -> editExistingSchedule(placeId, rules.get(which), label)).setNegativeButton(R.string.ui_013, null).show(); });
                    card.addView(person); }
            }

            TextView delete = new TextView(this);
            delete.setText(getString(R.string.ui_146)); delete.setTextSize(15); delete.setTextColor(ThemeColors.text(this, 0xFFD32F2F));
            delete.setTypeface(Typeface.DEFAULT, Typeface.BOLD); delete.setPadding(0, dp(16), 0, 0);
            // Deletion always goes through a confirmation dialog first.
            delete.setOnClickListener(v -> confirmDeletePlace(placeId, placeName));
            card.addView(delete);

            placesLayout.addView(card);
        }
    }

    /** Add or edit a place; a new or changed address is geocoded to the place's coordinates. */
    private void editPlace(JSONObject existing) {
        // Builds the add or edit form; an existing place fills the name, address and type fields
        // from its JSON.
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(20), dp(8), dp(20), dp(8));
        EditText nameInput = new EditText(this); nameInput.setHint(R.string.place_name); nameInput.setSingleLine(true); nameInput.setText(existing == null ? "" : existing.optString("name")); form.addView(nameInput);
        EditText addressInput = createAddressInput(getString(R.string.place_address)); addressInput.setText(existing == null ? "" : existing.optString("address", "")); form.addView(addressInput);
        TextView typeLabel = new TextView(this); typeLabel.setText("Place type");
        form.addView(typeLabel);
        Spinner placeType = new Spinner(this);
        placeType.setContentDescription("Place type");
        String[] types = {"custom", "home", "school"};
        placeType.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"Other", "Home — arrival & departure alerts", "School"}));
        // An unknown or missing type gives indexOf -1, which Math.max turns into 0, "custom"; the
        // types array order must match the labels shown.
        placeType.setSelection(existing == null ? 0 : Math.max(0, java.util.Arrays.asList(types).indexOf(existing.optString("place_type", "custom")))); form.addView(placeType);
        ScrollView scroll = new ScrollView(this); scroll.addView(form);
        // The positive button gets a null listener here and is rewired on show, so a failed check
        // leaves the dialog open instead of dismissing it.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(existing == null ? R.string.place_add : R.string.place_edit).setView(scroll).setNegativeButton(R.string.ui_013, null).setPositiveButton(R.string.place_save, null).create();
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = nameInput.getText().toString().trim(); String address = addressInput.getText().toString().trim(); String type = types[placeType.getSelectedItemPosition()];
            // The trimmed name must be 1 to 100 characters long.
            if (name.isEmpty() || name.length() > 100) { nameInput.setError(getString(R.string.place_name_error)); return; }
            // Editing without changing the address sends only name and type by PATCH, with no
            // geocoding, so coordinates and radius stay as stored.
            if (existing != null && address.equals(existing.optString("address", ""))) { try { JSONObject body = new JSONObject().put("name", name).put("place_type", type); mutatePlace("PATCH", "/places/" + existing.optInt("place_id"), body); dialog.dismiss(); } catch (Exception ignored) {} return; }
            // Adding a place, or changing the address of an existing one, requires a non-empty
            // address.
            if (address.isEmpty()) { addressInput.setError(getString(R.string.ui_147)); return; }
            // Disabled while the geocoder runs so a second tap cannot start a second lookup; the
            // failure path enables it again.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            // Uses only the first geocoder match; no match throws into the same path that marks
            // the address field with ui_151. A new place passes id -1, so savePlace posts it; a
            // dialog cancelled during the lookup saves nothing.
            new Thread(() -> { try { java.util.List<Address> found = new Geocoder(this, Locale.getDefault()).getFromLocationName(address, 1); if (found == null || found.isEmpty()) throw new IllegalArgumentException(); Address first = found.get(0); Location coordinate = new Location("address"); coordinate.setLatitude(first.getLatitude()); coordinate.setLongitude(first.getLongitude()); runOnUiThread(() -> { if (!dialog.isShowing()) return; dialog.dismiss(); savePlace(existing == null ? -1 : existing.optInt("place_id"), type, name, coordinate, address); }); } catch (Exception e) { runOnUiThread(() -> { addressInput.setError(getString(R.string.ui_151)); dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true); }); } }).start();
        }));
        dialog.show();
    }

    /**
     * Geocodes the given address field and saves the result as the home or school place, updating
     * it when showPlaces found one and creating it otherwise.
     */
    private void setPlaceFromAddress(String placeType, String placeName, EditText addressInput) {
        String address = addressInput.getText().toString().trim();
        if (address.isEmpty()) {
            statusText.setText(getString(R.string.ui_147)); return;
        }
        statusText.setText(getString(R.string.ui_148) + address + "...");
        new Thread(() -> {
            try {
                // Without a geocoder on the device, a message is shown and nothing is sent.
                if (!Geocoder.isPresent()) {
                    runOnUiThread(() -> statusText.setText(getString(R.string.ui_149) + getString(R.string.ui_150))); return;
                }
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                java.util.List<Address> results = geocoder.getFromLocationName(address, 1);
                if (results == null || results.isEmpty()) {
                    runOnUiThread(() -> statusText.setText(getString(R.string.ui_151))); return;
                }
                Address result = results.get(0);
                Location location = new Location("address");
                location.setLatitude(result.getLatitude());
                location.setLongitude(result.getLongitude());
                // Picks the id recorded by the last showPlaces; -1 makes savePlace create the
                // place.
                int placeId = placeType.equals("home") ? homePlaceId : schoolPlaceId;
                savePlace(placeId, placeType, placeName, location, address);
            } catch (Exception e) {
                runOnUiThread(() -> statusText.setText(getString(R.string.ui_152)));
            }
        }).start();
    }

    /**
     * Asks before deleting; only the positive button calls deletePlace.
     */
    private void confirmDeletePlace(int placeId, String placeName) {

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ui_153) + placeName + "?")
                .setMessage(
                        getString(R.string.ui_154)
                                                + getString(R.string.ui_155))
                .setNegativeButton(
                        getString(R.string.ui_013),
                        null)
                .setPositiveButton(
                        getString(R.string.ui_156),
                        (dialog, which) -> deletePlace(
                                placeId,
                                placeName
                        )
                )
                .show();
    }

    /**
     * Sends DELETE for one place; without a token it returns without touching the status line.
     */
    private void deletePlace(
            int placeId,
            String placeName
    ) {

        String token =
                prefs.getString(
                        "access_token",
                        null
                );

        if (token == null) {
            return;
        }

        statusText.setText(
                getString(R.string.ui_157)
                                        + placeName
                        + "..."
        );

        new Thread(() -> {

            try {

                URL url =
                        new URL(
                                SERVER
                                        + "/places/"
                                        + placeId
                        );

                HttpURLConnection conn =
                        (HttpURLConnection)
                                url.openConnection();

                conn.setRequestMethod(
                        "DELETE"
                );

                conn.setRequestProperty(
                        "Authorization",
                        "Bearer " + token
                );

                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                // The status is read before disconnecting, and only 200 counts as deleted; any
                // other code names the place in a failure message.
                int code =
                        conn.getResponseCode();

                conn.disconnect();

                if (code == 200) {

                    runOnUiThread(() -> {

                        statusText.setText(
                                placeName +
                                        getString(R.string.ui_158)
                        );

                        // Reloading removes the deleted card and resets the home and school ids.
                        loadPlaces();
                    });

                } else {

                    runOnUiThread(() ->

                            statusText.setText(
                                    getString(R.string.ui_159)
                                                                        + placeName
                                            + "."
                            )
                    );
                }

            } catch (Exception e) {

                // Network or I/O failures show the generic error ui_011, the same one loadPlaces
                // uses.
                runOnUiThread(() ->

                        statusText.setText(
                                getString(R.string.ui_011)
                        )
                );
            }

        }).start();
    }

    /**
     * Saves the device's current position as the home or school place, without an address.
     */
    private void setPlaceHere(
            String placeType,
            String placeName
    ) {

        Location location =
                getBestLocation();

        // A null result covers missing permission, no last fix and a fix older than 15 minutes.
        if (location == null) {

            statusText.setText(
                    getString(R.string.ui_160)
                                                + getString(R.string.ui_161)
            );

            return;
        }

        // Fixes reporting accuracy worse than 75 m are rejected, e.g. 120 m shows the distance in
        // the user's units; fixes with no accuracy value pass.
        if (
                location.hasAccuracy()
                        && location.getAccuracy()
                        > 75
        ) {

            statusText.setText(
                    getString(R.string.ui_162)
                            + MeasurementUnits.distance(
                            this,
                            location.getAccuracy()
                    )
                                                + getString(R.string.ui_163)
                                                + getString(R.string.ui_164)
            );

            return;
        }

        // Reuses the id from the last showPlaces so an existing place is updated rather than
        // duplicated.
        int placeId =
                placeType.equals("home")

                        ? homePlaceId

                        : schoolPlaceId;

        // A null address means the request body carries no address key.
        savePlace(
                placeId,
                placeType,
                placeName,
                location,
                null
        );
    }

    /**
     * Returns the newer of the last GPS and network fixes, or null when neither permission is
     * granted, neither exists or the fix is stale.
     */
    private Location getBestLocation() {

        // Either fine or coarse permission is enough; only when both are missing is ui_165 shown
        // and null returned.
        if (
                checkSelfPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
                        &&
                        checkSelfPermission(
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
        ) {

            statusText.setText(
                    getString(R.string.ui_165)
            );

            return null;
        }

        LocationManager locationManager =
                (LocationManager)
                        getSystemService(
                                LOCATION_SERVICE
                        );

        Location best = null;

        try {

            Location gps =
                    locationManager.getLastKnownLocation(
                            LocationManager.GPS_PROVIDER
                    );

            // GPS is taken first; the network fix below replaces it only when its timestamp is
            // strictly later.
            if (gps != null) {
                best = gps;
            }

        } catch (Exception ignored) {}

        try {

            Location network =
                    locationManager.getLastKnownLocation(
                            LocationManager.NETWORK_PROVIDER
                    );

            if (
                    network != null &&
                            (
                                    best == null
                                            ||
                                            network.getTime()
                                                    > best.getTime()
                            )
            ) {

                best = network;
            }

        } catch (Exception ignored) {}

        if (best == null) {
            return null;
        }

        long age =
                System.currentTimeMillis()
                        -
                        best.getTime();

        // The limit is 900000 ms, so a fix taken 20 minutes ago is rejected and a 10-minute-old
        // one is kept.
        if (age > 15 * 60 * 1000) {
            return null;
        }

        return best;
    }

    /**
     * Creates a place with POST when placeId is 0 or less, or updates one with PATCH; 200 or 201
     * counts as success and reloads the list.
     */
    private void savePlace(int placeId,
                           String placeType,
                           String placeName,
                           Location location,
                           String address) {

        String token = prefs.getString("access_token", null);
        if (token == null) return;

        // The status wording follows the same placeId > 0 test as the URL and method, so it always
        // matches the request sent.
        statusText.setText(
                placeId > 0
                        ? getString(R.string.ui_166) + placeName + "..."
                        : getString(R.string.ui_167) + placeName + "...");

        new Thread(() -> {

            try {

                URL url = new URL(
                        placeId > 0
                                ? SERVER + "/places/" + placeId
                                : SERVER + "/places");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod(placeId > 0 ? "PATCH" : "POST");

                conn.setRequestProperty("Authorization", "Bearer " + token);

                conn.setRequestProperty("Content-Type", "application/json");

                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                JSONObject body = new JSONObject();
                body.put("name", placeName);
                body.put("place_type", placeType);
                body.put("latitude", location.getLatitude());
                body.put("longitude", location.getLongitude());
                // A default 150 m radius is sent only on create, so moving an existing place keeps
                // its current radius.
                if (placeId <= 0) body.put("radius_m", 150);
                if (address != null) body.put("address", address);

                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes());
                os.close();

                int code = conn.getResponseCode();
                conn.disconnect();

                // Any other status shows the place name together with the numeric code.
                if (code == 200 || code == 201) {
                    runOnUiThread(() -> {
                        statusText.setText(placeName + getString(R.string.ui_168));
                        loadPlaces();
                    });
                } else {
                    runOnUiThread(() ->
                            statusText.setText(
                                    getString(R.string.ui_169) +
                                            placeName +
                                            getString(R.string.ui_170) +
                                            code));
                }

            } catch (Exception e) {
                runOnUiThread(() -> statusText.setText(getString(R.string.ui_011)));
            }

        }).start();
    }

    /**
     * Shows the radius in the user's distance units and converts the typed value back to metres
     * before PATCHing only radius_m.
     */
    private void editRadius(int placeId, String placeName, int currentRadius) {
        boolean imperial = MeasurementUnits.isImperial(this);
        String range = getString(imperial ? R.string.extra_058 : R.string.extra_059);
        EditText input = createAddressInput(getString(R.string.ui_171) + range); input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The current metre value is turned into display units first so the field shows what the
        // user would type.
        input.setText(String.valueOf(MeasurementUnits.displayValue(currentRadius, imperial)));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(placeName + getString(R.string.ui_172))
                .setMessage(getString(R.string.ui_173) + range + getString(R.string.ui_174)).setView(input)
                .setNegativeButton(getString(R.string.ui_013), null).setPositiveButton(getString(R.string.ui_014), null).create();
        dialog.setOnShowListener(parent -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                // Empty or non-numeric input makes parseInt throw, which marks the field with the
                // allowed range and keeps the dialog open.
                int display = Integer.parseInt(input.getText().toString().trim()); int radiusM = MeasurementUnits.radiusMeters(display, imperial);
                JSONObject body = new JSONObject(); body.put("radius_m", radiusM);
                mutatePlace("PATCH", "/places/" + placeId, body); dialog.dismiss();
            } catch (Exception e) { input.setError(getString(R.string.ui_175) + range); }
        }));
        dialog.show();
    }

    /**
     * Blocking HTTP helper for callers on worker threads; returns the response body for any 2xx
     * status and throws a message for anything else.
     */
    private String request(String method, String path, JSONObject body) throws Exception {
        // A missing token throws before any connection is opened, so callers show the message like
        // any other failure.
        String token = prefs.getString("access_token", null); if (token == null) throw new Exception(getString(R.string.extra_014));
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        try { connection.setRequestMethod(method); connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
            if (body != null) { connection.setRequestProperty("Content-Type", "application/json"); connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)); } }
            // The default message carries the status, e.g. 422 gives "Could not save (422). Please
            // try again."
            int code = connection.getResponseCode(); if (code < 200 || code >= 300) { String detail = "Could not save (" + code + "). Please try again.";
                // A string "detail" in a JSON error body replaces the default message; unreadable
                // or non-JSON bodies keep it.
                java.io.InputStream errors = connection.getErrorStream(); if (errors != null) try (BufferedReader reader = new BufferedReader(new InputStreamReader(errors))) { StringBuilder text = new StringBuilder(); String line; while ((line = reader.readLine()) != null) text.append(line); Object reason = new JSONObject(text.toString()).opt("detail"); if (reason instanceof String) detail = (String) reason; } catch (Exception ignored) {}
                throw new Exception(detail); }
            StringBuilder text = new StringBuilder(); try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) { String line; while ((line = reader.readLine()) != null) text.append(line); }
            // The finally block disconnects on success, on error status and on exceptions alike.
            return text.toString(); } finally { connection.disconnect(); }
    }

    /**
     * Runs one change through request and reloads the list on success; on failure the status shows
     * ui_177 followed by the exception message, which may be the server's detail text.
     */
    private void mutatePlace(String method, String path, JSONObject body) {
        statusText.setText(getString(R.string.ui_176)); new Thread(() -> { try { request(method, path, body); runOnUiThread(this::loadPlaces); } catch (Exception e) { runOnUiThread(() -> statusText.setText(getString(R.string.ui_177) + e.getMessage())); } }).start();
    }

    /**
     * Fetches members fresh rather than using memberNames, because the picked member's full JSON,
     * including type and id, is handed to editSchedule.
     */
    private void chooseMember(int placeId) {
        statusText.setText(getString(R.string.ui_178));
        new Thread(() -> { try { JSONArray members = new JSONObject(request("GET", "/family/locations", null)).getJSONArray("members"); String[] names = new String[members.length()];
                // Labels read like "Name (child)", using the raw member_type string.
                for (int i = 0; i < names.length; i++) { JSONObject member = members.getJSONObject(i); names[i] = member.getString("name") + " (" + member.getString("member_type") + ")"; }
                // An empty member list shows ui_179 and no picker.
                runOnUiThread(() -> { statusText.setText(getString(names.length == 0 ? R.string.ui_179 : R.string.ui_180));
                    // The row index selects the matching member object, since labels and members
                    // share one order.
                    if (names.length > 0) new AlertDialog.Builder(this).setTitle(getString(R.string.ui_181)).setItems(names, (dialog, which) -> editSchedule(placeId, members.optJSONObject(which))).setNegativeButton(getString(R.string.ui_013), null).show(); }); }
            catch (Exception e) { runOnUiThread(() -> statusText.setText(getString(R.string.ui_182))); } }).start();
    }

    /**
     * The four rows give indices 0 to 3, which showScheduleForm maps to stay_inside, arrive_by,
     * notify_arrival and notify_departure.
     */
    private void editSchedule(int placeId, JSONObject member) { new AlertDialog.Builder(this).setTitle(getString(R.string.ui_183) + member.optString("name"))
                .setItems(new String[]{getString(R.string.extra_030), getString(R.string.extra_031),
                        getString(R.string.arrival_rule), getString(R.string.departure_rule)}, (dialog, which) -> showScheduleForm(placeId, member, null, which))
                .setNegativeButton(getString(R.string.ui_013), null).show(); }

    /**
     * Builds a one-line summary, e.g. "Stay inside · start–end · days"; any rule type not matched
     * earlier is labelled "Departure".
     */
    private String scheduleLabel(JSONObject rule) { String type = rule.optString("rule_type"); String label = "stay_inside".equals(type)
                ? "Stay inside · " + FamilyTime.clock(rule.optString("start_time")) + "–" + FamilyTime.clock(rule.optString("end_time"))
                : "arrive_by".equals(type) ? "Arrive by · " + FamilyTime.clock(rule.optString("deadline_time")) : "notify_arrival".equals(type) ? "Arrival" : "Departure";
        // Disabled rules get a " · Disabled" suffix so they can be told apart in the picker.
        return label + " · " + WeekdayPicker.display(rule.optString("days_of_week")) + (rule.optBoolean("enabled") ? "" : " · Disabled"); }

    /**
     * Collects names whose key starts with "child:", sorts them and joins them with commas; an
     * empty string means no children, which blocks the set-all save.
     */
    private String allChildrenNames() { java.util.List<String> names = new ArrayList<>(); for (Map.Entry<String, String> member : memberNames.entrySet()) if (member.getKey().startsWith("child:")) names.add(member.getValue()); java.util.Collections.sort(names); return TextUtils.join(", ", names); }

    /**
     * Maps the rule's type to its form index; an unknown type returns null and opens nothing.
     */
    private AlertDialog editExistingSchedule(int placeId, JSONObject rule, String memberName) { String[] types = {"stay_inside", "arrive_by", "notify_arrival", "notify_departure"}; int index = java.util.Arrays.asList(types).indexOf(rule.optString("rule_type"));
        // Rebuilds a member object from the rule so the form can send the same member_type and
        // member_id; a missing field returns null.
        if (index < 0) return null; JSONObject member = new JSONObject(); try { member.put("name", memberName).put("member_type", rule.getString("member_type")).put("member_id", rule.getInt("member_id")); } catch (Exception e) { return null; }
        return showScheduleForm(placeId, member, rule, index); }

    /**
     * The which index picks the fields: 0 shows start, end and grace; 1 shows one time as deadline
     * plus grace; 2 and 3 show only days and timezone.
     */
    private AlertDialog showScheduleForm(int placeId, JSONObject member, JSONObject existing, int which) {
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(20), 0, dp(20), 0);
        SafetyCenterActivity.text(form, getString(R.string.ui_184), 16);
        // days_of_week is read as comma-separated integers; pieces that fail to parse are dropped
        // and the rest preselect the weekday picker.
        JSONArray initialDays = null; if (existing != null) { initialDays = new JSONArray(); for (String day : existing.optString("days_of_week").split(",")) try { initialDays.put(Integer.parseInt(day.trim())); } catch (NumberFormatException ignored) {}}
        WeekdayPicker weekdays = new WeekdayPicker(this, initialDays); form.addView(weekdays);
        // The same field holds start_time for index 0 and deadline_time for index 1, with a
        // different hint for each.
        EditText start = createAddressInput(getString(which == 0 ? R.string.ui_185 : R.string.ui_186)); FamilyTime.bind(start, existing == null ? "" : existing.optString(which == 0 ? "start_time" : "deadline_time", "")); if (which < 2) form.addView(start);
        EditText end = createAddressInput(getString(R.string.ui_187)); FamilyTime.bind(end, existing == null ? "" : existing.optString("end_time", "")); if (which == 0) form.addView(end);
        // The timezone defaults to the device zone for new rules and is read-only when editing, so
        // existing rules keep their stored zone.
        EditText timezone = createAddressInput(getString(R.string.ui_188)); timezone.setText(existing == null ? TimeZone.getDefault().getID() : existing.optString("timezone")); timezone.setEnabled(existing == null); form.addView(timezone);
        // Grace defaults to 5 minutes and is parsed even when hidden, so hidden types still send
        // the default or the stored value.
        EditText grace = createAddressInput(getString(R.string.ui_189)); grace.setInputType(InputType.TYPE_CLASS_NUMBER); grace.setText(existing == null ? "5" : String.valueOf(existing.optInt("grace_minutes", 5))); if (which < 2) form.addView(grace);
        // New rules start enabled and show no checkbox; existing rules show their current state.
        CheckBox enabled = new CheckBox(this); enabled.setText("Schedule enabled"); enabled.setChecked(existing == null || existing.optBoolean("enabled")); if (existing != null) form.addView(enabled);
        // The box is offered only for child members, and is locked on when the form came from the
        // card's set-all action.
        CheckBox allChildren = new CheckBox(this); allChildren.setText("Set all children at this place"); allChildren.setChecked(member.optBoolean("all_children")); if (member.optBoolean("all_children")) allChildren.setEnabled(false); if ("child".equals(member.optString("member_type"))) form.addView(allChildren);
        ScrollView scroll = new ScrollView(this); scroll.addView(form);
        // The neutral delete button gets null text when adding, so deleting is offered only for
        // existing rules and still asks for confirmation.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle((existing == null ? getString(R.string.ui_190) : "Edit schedule") + " - " + member.optString("name"))
                .setMessage(getString(R.string.ui_191)).setView(scroll)
                .setNegativeButton(getString(R.string.ui_013), null).setPositiveButton(getString(R.string.ui_014), null)
                .setNeutralButton(existing == null ? null : "Delete schedule", (dialog2, button) -> new AlertDialog.Builder(this).setTitle(getString(R.string.ui_145)).setNegativeButton(R.string.ui_013, null).setPositiveButton(R.string.ui_019, (confirm, id) -> mutatePlace("DELETE", "/places/rules/" + existing.optInt("rule_id"), null)).show()).create();
        // The positive button is rewired on show so any failed check below leaves the form open.
        dialog.setOnShowListener(parent -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String daysText = weekdays.serverDays(); String startText = FamilyTime.value(start); String endText = FamilyTime.value(end); String timezoneText = timezone.getText().toString().trim();
            // At least one weekday is required.
            if (daysText.isEmpty()) { Toast.makeText(this, "Select at least one day", Toast.LENGTH_SHORT).show(); return; }
            // Times must be 24-hour HH:MM from 00:00 to 23:59, e.g. "9:30" and "24:00" are
            // rejected.
            if (which < 2 && !startText.matches("([01][0-9]|2[0-3]):[0-5][0-9]")) { start.setError(getString(R.string.ui_193)); return; }
            // The end only has to be valid and different from the start, so a span like 22:00 to
            // 07:00 is accepted.
            if (which == 0 && (!endText.matches("([01][0-9]|2[0-3]):[0-5][0-9]") || startText.equals(endText))) { end.setError(getString(R.string.ui_194)); return; }
            // The zone must be an ID known to TimeZone, e.g. "Europe/Paris"; this is checked even
            // when the field is locked.
            if (!java.util.Arrays.asList(TimeZone.getAvailableIDs()).contains(timezoneText)) { timezone.setError(getString(R.string.ui_195)); return; }
            // Grace must parse and lie in 0 to 180; any failure in this block, including JSON
            // errors, is reported on the grace field.
            try { int graceMinutes = Integer.parseInt(grace.getText().toString().trim()); if (graceMinutes < 0 || graceMinutes > 180) throw new IllegalArgumentException();
                // Member fields are left out when the all-children box is checked.
                JSONObject body = new JSONObject(); if (!allChildren.isChecked()) body.put("member_type", member.getString("member_type")).put("member_id", member.getInt("member_id"));
                // Rule type, days and zone are always sent; start or deadline only for indices 0
                // and 1, and end_time only for 0.
                body.put("rule_type", new String[]{"stay_inside", "arrive_by", "notify_arrival", "notify_departure"}[which]).put("days_of_week", daysText); if (which < 2) body.put(which == 0 ? "start_time" : "deadline_time", startText); if (which == 0) body.put("end_time", endText); body.put("timezone", timezoneText).put("grace_minutes", graceMinutes);
                // Set-all asks once more, naming every child, and dismisses the form only after
                // that confirmation posts to the set-all path.
                if (allChildren.isChecked()) { String names = allChildrenNames(); if (names.isEmpty()) { Toast.makeText(this, "Add a child to your family first", Toast.LENGTH_SHORT).show(); return; } body.put("enabled", enabled.isChecked()); new AlertDialog.Builder(this).setTitle("Set all children?").setMessage("Apply this place alert to " + names + "? Existing alerts of this type at this place will use these settings. Phone app limits are separate.").setNegativeButton(R.string.ui_013, null).setPositiveButton("Set all", (d, id) -> { mutatePlace("POST", "/places/" + placeId + "/rules/set-all", body); dialog.dismiss(); }).show(); return; }
                // New rules are POSTed without an enabled flag; edits PATCH the rule by id and
                // include the checkbox state.
                if (existing == null) mutatePlace("POST", "/places/" + placeId + "/rules", body); else { body.put("enabled", enabled.isChecked()); mutatePlace("PATCH", "/places/rules/" + existing.getInt("rule_id"), body); } dialog.dismiss(); } catch (Exception e) { grace.setError(getString(R.string.ui_196)); } }));
        dialog.show(); return dialog;
    }

    /**
     * Converts dp to pixels with rounding, e.g. density 2.0 turns 18 into 36 and density 1.5 turns
     * 3 into 5.
     */
    private int dp(int value) {

        float density =
                getResources()
                        .getDisplayMetrics()
                        .density;

        return Math.round(
                value * density
        );
    }
}
