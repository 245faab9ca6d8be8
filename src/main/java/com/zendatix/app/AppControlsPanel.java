/*
 * Builds a parent screen for per-app controls on one child device. load fetches the device record
 * (app inventory and policy) from /safety/devices and the rules from /controls/device/{id},
 * merging them into apps (package to display name) and controls (package to rule). render draws
 * these as a searchable grid of tiles, each with a time-limit button and a lock toggle. Every
 * change posts a full rule through save, which puts the package in saving to disable its buttons
 * until the request ends, then stores the sent body and redraws. Map and view state is only
 * touched on the UI thread; network calls run on background threads.
 */
package com.zendatix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppControlsPanel {
    private final Activity activity;
    /**
     * A value below 1 means no child device is selected; load then shows a message and fetches
     * nothing.
     */
    private int deviceId;
    /**
     * Holds the latest rule per package, from the server or from the last body saved successfully.
     */
    private final Map<String, JSONObject> controls = new HashMap<>();
    /**
     * Kept in package-name order by the TreeMap; render re-sorts the keys by display name.
     */
    private final Map<String, String> apps = new TreeMap<>();
    /**
     * Packages with a save in flight; add returning false makes a second tap on the same package a
     * no-op.
     */
    private final Set<String> saving = new HashSet<>();
    /**
     * The selected device's JSON, whose policy object drives exempt.
     */
    private JSONObject device;
    private TextView status;
    private LinearLayout schoolAccess;
    private EditText search;
    private LinearLayout list;
    /**
     * Blocks overlapping loads and makes render a no-op until fresh results are applied.
     */
    private boolean loading;

    AppControlsPanel(Activity activity, LinearLayout root, int selectedDeviceId) {
        this.activity = activity;
        deviceId = selectedDeviceId;
        SafetyCenterActivity.text(root, getString(R.string.app_controls_title), 26);
        status = SafetyCenterActivity.text(root, "", 16);
        SafetyCenterActivity.button(root, R.string.controls_setup, () -> DeviceControlSetup.show(activity));
        SafetyCenterActivity.button(root, R.string.refresh, this::load);
        schoolAccess = new LinearLayout(activity);
        schoolAccess.setOrientation(LinearLayout.VERTICAL);
        root.addView(schoolAccess);
        search = new EditText(activity);
        search.setHint(R.string.controls_search);
        search.setSingleLine(true);
        root.addView(search);
        // Each keystroke redraws the grid; the filtering itself happens in render.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            public void onTextChanged(CharSequence value, int start, int before, int count) { render(); }
            public void afterTextChanged(Editable value) { }
        });
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        load();
    }

    private String getString(int resource) { return activity.getString(resource); }
    /**
     * Treats a destroyed activity like a finishing one, so late callbacks skip view updates.
     */
    private boolean isFinishing() { return activity.isFinishing() || activity.isDestroyed(); }
    private void runOnUiThread(Runnable action) { activity.runOnUiThread(action); }

    private void load() {
        if (loading) {
            return;
        }
        // Checked before loading is set, so a missing device never leaves the panel stuck in the
        // loading state.
        if (deviceId < 1) {
            status.setText(R.string.no_child_device);
            return;
        }
        loading = true;
        // The grid is cleared at once and stays empty while loading, because render returns early
        // until the response is applied.
        list.removeAllViews();
        status.setText(R.string.safety_loading);
        new Thread(() -> {
            try {
                JSONObject devicesBody = FamilyApi.request(activity, "GET", "/safety/devices",
                        null, true);
                JSONArray devices = devicesBody.getJSONArray("devices");
                JSONObject selected = null;
                // Scans every device; if device_id appears twice, the last match wins.
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject item = devices.getJSONObject(i);
                    if (item.optInt("device_id") == deviceId) {
                        selected = item;
                    }
                }
                // A device missing from the list takes the same error path as a network failure.
                if (selected == null) {
                    throw new IllegalStateException("Child device unavailable");
                }
                JSONObject response = FamilyApi.request(activity, "GET",
                        "/controls/device/" + deviceId, null, true);
                JSONArray rules = response.getJSONArray("controls");
                JSONObject selectedDevice = selected;
                runOnUiThread(() -> {
                    if (isFinishing()) {
                        return;
                    }
                    loading = false;
                    device = selectedDevice;
                    // Both maps are rebuilt from scratch, so apps and rules gone from the server
                    // disappear from the grid.
                    apps.clear();
                    controls.clear();
                    schoolAccess.removeAllViews();
                    // The school access views are rebuilt each time, with load as the callback
                    // they are given.
                    SchoolAccessControls.add(activity, schoolAccess, selectedDevice, this::load);
                    FlatControls.styleButtons(schoolAccess);
                    JSONArray inventory = selectedDevice.optJSONArray("apps");
                    if (inventory != null) {
                        for (int i = 0; i < inventory.length(); i++) {
                            JSONObject item = inventory.optJSONObject(i);
                            if (item != null) {
                                // An inventory entry without a name is labelled by its package
                                // name.
                                apps.put(item.optString("package_name"),
                                        item.optString("name", item.optString("package_name")));
                            }
                        }
                    }
                    for (int i = 0; i < rules.length(); i++) {
                        JSONObject rule = rules.optJSONObject(i);
                        if (rule == null) {
                            continue;
                        }
                        String packageName = rule.optString("package_name");
                        controls.put(packageName, rule);
                        // A rule for a package not in the inventory still gets a tile, labelled by
                        // app_name unless that is null or missing. Example: a rule for "x.y" with
                        // a null app_name shows as "x.y".
                        if (!apps.containsKey(packageName)) {
                            apps.put(packageName, rule.isNull("app_name")
                                    ? packageName : rule.optString("app_name", packageName));
                        }
                    }
                    status.setText("");
                    render();
                    // A package_name extra opens its editor once, only if that package is known;
                    // the extra is removed so a later reload does not reopen it.
                    String requestedPackage = activity.getIntent().getStringExtra("package_name");
                    if (requestedPackage != null && apps.containsKey(requestedPackage)) {
                        activity.getIntent().removeExtra("package_name");
                        edit(requestedPackage);
                    }
                });
            } catch (Exception error) {
                // On failure the list stays empty and only the error text is shown.
                runOnUiThread(() -> {
                    loading = false;
                    status.setText(R.string.safety_error);
                });
            }
        }, "parent-app-controls").start();
    }

    /**
     * owner_enabled is checked first, so a device missing both flags gets the setup message;
     * usage_enabled matters only once owner setup is done.
     */
    static String readiness(JSONObject selectedDevice) {
        if (!selectedDevice.optBoolean("owner_enabled")) {
            return "Setup needed on child phone. Choices can be saved, but app blocking and time limits cannot be enforced yet.";
        }
        if (!selectedDevice.optBoolean("usage_enabled")) {
            return "App blocking is available. Enable Usage Access on the child phone for daily limits.";
        }
        return "Child phone reports app-control setup complete. Saved changes apply when it next syncs.";
    }

    /**
     * Returns false when no device, policy or allowed_packages list is loaded; otherwise it scans
     * the list in order for an exact match.
     */
    private boolean exempt(String packageName) {
        JSONObject policy = device == null ? null : device.optJSONObject("policy");
        JSONArray allowed = policy == null ? null : policy.optJSONArray("allowed_packages");
        if (allowed != null) {
            for (int i = 0; i < allowed.length(); i++) {
                if (packageName.equals(allowed.optString(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Converts density-independent units to pixels, rounded. Example: 48 at density 2.0 gives 96.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a transparent, tinted icon button whose label serves as both content description and
     * tooltip.
     */
    private ImageButton icon(int drawable, int color, String label) {
        ImageButton button = new ImageButton(activity);
        button.setImageResource(drawable);
        button.setImageTintList(ColorStateList.valueOf(color));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(dp(11), dp(11), dp(11), dp(11));
        button.setContentDescription(label);
        button.setTooltipText(label);
        return button;
    }

    private void render() {
        if (list == null || loading) {
            return;
        }
        list.removeAllViews();
        // The query is trimmed and lowercased; an empty query matches every app because
        // contains("") is true.
        String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<String> visible = new ArrayList<>(apps.keySet());
        // Sorted case-insensitively by display name, so the on-screen order differs from the
        // TreeMap's package order.
        visible.sort(Comparator.comparing(packageName -> apps.get(packageName).toLowerCase(Locale.ROOT)));
        // Four columns when the screen is at least 600dp wide, otherwise three.
        int columns = activity.getResources().getConfiguration().screenWidthDp >= 600 ? 4 : 3;
        LinearLayout row = null;
        int visibleIndex = 0;
        for (String packageName : visible) {
            String name = apps.get(packageName);
            if (!name.toLowerCase(Locale.ROOT).contains(query)
                    && !packageName.toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            // visibleIndex counts only tiles that pass the filter, so with three columns, tiles 0,
            // 3 and 6 each start a new row.
            if (visibleIndex % columns == 0) {
                row = new LinearLayout(activity);
                row.setGravity(Gravity.TOP);
                list.addView(row, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            LinearLayout tile = new LinearLayout(activity);
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setPadding(dp(2), dp(12), dp(2), dp(8));
            // Zero width with weight 1 gives every tile an equal share of the row.
            row.addView(tile, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            ImageView image = new ImageView(activity);
            image.setContentDescription(name + " app icon");
            tile.addView(image, new LinearLayout.LayoutParams(dp(52), dp(52)));
            AppIconLoader.load(activity, image, packageName, name);

            TextView label = new TextView(activity);
            label.setText(name);
            label.setTextSize(14);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(2);
            label.setMinLines(2);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setPadding(0, dp(5), 0, 0);
            tile.addView(label, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            JSONObject existingRule = controls.get(packageName);
            // With no rule, an app counts as unblocked with no limit.
            boolean blocked = existingRule != null && existingRule.optBoolean("blocked");
            int limitMinutes = existingRule == null
                    ? 0 : existingRule.optInt("daily_limit_minutes", 0);

            LinearLayout actions = new LinearLayout(activity);
            actions.setGravity(Gravity.CENTER);
            tile.addView(actions);
            // The colour and label show whether a positive daily limit is set.
            ImageButton timer = icon(R.drawable.ic_app_clock,
                    limitMinutes > 0 ? 0xff2f80ed : 0xff94a3b8,
                    "Daily time limit for " + name
                            + (limitMinutes > 0 ? ": " + limitMinutes + " minutes" : ": no limit"));
            // Both tile buttons are disabled while a save for that package is in flight; save
            // redraws so this takes effect at once.
            timer.setEnabled(!saving.contains(packageName));
            timer.setOnClickListener(view -> edit(packageName));
            actions.addView(timer, new LinearLayout.LayoutParams(dp(48), dp(48)));

            // An exempt app is never shown as locked, even if a block rule exists
            boolean effectivelyBlocked = blocked && !exempt(packageName);
            int lockIcon = effectivelyBlocked
                    ? R.drawable.ic_phone_locked : R.drawable.ic_phone_unlocked;
            int lockColor = effectivelyBlocked ? 0xffdc2626 : 0xff16a34a;
            ImageButton lock = icon(lockIcon, lockColor,
                    (effectivelyBlocked ? "Unlock " : "Lock ") + name);
            // For an exempt app, the tooltip describes the exemption instead of the lock state.
            lock.setTooltipText(exempt(packageName)
                    ? name + ": always allowed in Screen time settings"
                    : (effectivelyBlocked ? "Individual lock requested" : "No individual lock")
                    + ". Changes apply when this phone syncs.");
            lock.setEnabled(!saving.contains(packageName));
            // The toggle uses the raw blocked flag, not the exempt-adjusted one.
            // An exempt app only gets an explanatory dialog. Otherwise the block flag is flipped
            // and the current limit is resent, with 0 sent as null for no limit.
            lock.setOnClickListener(view -> {
                if (exempt(packageName)) {
                    new AlertDialog.Builder(activity)
                            .setTitle(name)
                            .setMessage("This app is Always allowed. Remove its exemption in Screen time settings before locking it.")
                            .setPositiveButton(android.R.string.ok, null).show();
                    return;
                }
                // controlBody can throw for a stored limit outside 1 to 1440; that shows as a
                // status error and nothing is sent.
                try {
                    save(packageName, controlBody(packageName, name, !blocked,
                            limitMinutes > 0 ? limitMinutes : null), null, null);
                } catch (Exception error) {
                    status.setText(R.string.safety_error);
                }
            });
            actions.addView(lock, new LinearLayout.LayoutParams(dp(48), dp(48)));
            visibleIndex++;
        }
        // Pad the last row so its tiles keep the same width as full rows
        if (row != null && visibleIndex % columns != 0) {
            // Example: three columns and seven tiles leave one tile in the last row, so spacers
            // are added for i = 1 and 2.
            for (int i = visibleIndex % columns; i < columns; i++) {
                row.addView(new View(activity),
                        new LinearLayout.LayoutParams(0, 1, 1));
            }
        }
        // Tells an empty inventory apart from a search with no matches.
        if (visibleIndex == 0) {
            SafetyCenterActivity.text(list, getString(apps.isEmpty()
                    ? R.string.controls_no_apps : R.string.controls_no_match), 16);
        }
    }

    /**
     * Every body carries all four fields, so each save replaces the whole rule. A null limit is
     * sent as JSON null, meaning no limit; 0 or 1441 throw before any request.
     */
    static JSONObject controlBody(String packageName, String name, boolean blocked,
                                  Integer limitMinutes) throws JSONException {
        if (limitMinutes != null && (limitMinutes < 1 || limitMinutes > 1440)) {
            throw new IllegalArgumentException("Invalid daily limit");
        }
        return new JSONObject()
                .put("package_name", packageName)
                .put("app_name", name)
                .put("blocked", blocked)
                .put("daily_limit_minutes", limitMinutes == null ? JSONObject.NULL : limitMinutes);
    }

    /**
     * The dialog and error arguments are either both null (lock toggle) or both set (editor).
     */
    private void save(String packageName, JSONObject body, AlertDialog dialog, TextView error) {
        if (!saving.add(packageName)) {
            return;
        }
        // Dialog buttons are disabled so the same edit cannot be submitted twice.
        if (dialog != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
        }
        // Redraws right away so the tile's buttons show as disabled during the request.
        render();
        new Thread(() -> {
            try {
                // The response body is ignored; on success the sent body becomes the local rule.
                FamilyApi.request(activity, "POST", "/controls/device/" + deviceId, body, true);
                runOnUiThread(() -> {
                    // saving is cleared before the liveness check, so the package never stays
                    // locked out.
                    saving.remove(packageName);
                    if (isFinishing()) {
                        return;
                    }
                    // The local rule is replaced with the sent body rather than reloaded from the
                    // server.
                    controls.put(packageName, body);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    status.setText("");
                    render();
                    Toast.makeText(activity, R.string.controls_saved, Toast.LENGTH_SHORT).show();
                });
            } catch (Exception saveError) {
                runOnUiThread(() -> {
                    saving.remove(packageName);
                    if (isFinishing()) {
                        return;
                    }
                    // Errors from the editor stay in the dialog with its buttons re-enabled for a
                    // retry; lock-toggle errors go to the status line.
                    if (dialog != null) {
                        error.setText(R.string.ui_043);
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
                    } else {
                        status.setText(R.string.safety_error);
                    }
                    render();
                });
            }
        }, "save-app-control").start();
    }

    /**
     * Opens the limit editor for one package, keeping its current blocked flag whatever limit is
     * chosen.
     */
    private AlertDialog edit(String packageName) {
        JSONObject existing = controls.get(packageName);
        boolean blocked = existing != null && existing.optBoolean("blocked");
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(8), dp(20), dp(8));
        SafetyCenterActivity.text(content, getString(R.string.controls_minutes), 16);
        EditText minutes = new EditText(activity);
        minutes.setInputType(InputType.TYPE_CLASS_NUMBER);
        minutes.setSingleLine(true);
        minutes.setHint("No limit");
        // Only a positive stored limit is prefilled; otherwise the hint shows.
        if (existing != null && existing.optInt("daily_limit_minutes", 0) > 0) {
            minutes.setText(String.valueOf(existing.optInt("daily_limit_minutes")));
        }
        content.addView(minutes);
        if (exempt(packageName)) {
            SafetyCenterActivity.text(content, "Always allowed apps are exempt from time limits until you remove their Screen time exemption.", 14);
        }
        TextView error = SafetyCenterActivity.text(content, "", 14);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(apps.get(packageName)).setView(content)
                .setNegativeButton(R.string.ui_013, null)
                .setNeutralButton("No limit", null)
                .setPositiveButton(R.string.ui_014, null)
                .create();
        // Buttons are wired after showing so a failed save keeps the dialog open
        dialog.setOnShowListener(shown -> {
            // An empty field saves no limit. Text that fails Integer.valueOf, such as an
            // overflowing number, or a value outside 1 to 1440 throws here and marks the field
            // instead of saving.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                try {
                    String text = minutes.getText().toString().trim();
                    save(packageName, controlBody(packageName, apps.get(packageName),
                            blocked, text.isEmpty() ? null : Integer.valueOf(text)), dialog, error);
                } catch (Exception invalid) {
                    minutes.setError(getString(R.string.ui_041));
                }
            });
            // Clears the limit while keeping the blocked flag.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
                try {
                    save(packageName, controlBody(packageName, apps.get(packageName),
                            blocked, null), dialog, error);
                } catch (Exception clearError) {
                    error.setText(R.string.ui_043);
                }
            });
        });
        dialog.show();
        return dialog;
    }
}
