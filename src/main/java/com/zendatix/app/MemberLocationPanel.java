/*
 * Shows one family member's latest location in an embedded web map, polling the family locations
 * endpoint on a background thread and passing the matching member into the page's JavaScript. The
 * constructor builds the status line and the WebView, loads the map page from an asset with labels
 * injected into it, and starts the first refresh. Results wait in pending until the page has
 * finished loading, and update runs the script only when both are present. The host must call
 * resume, pause and destroy from its lifecycle so the 30-second polling tick starts, stops and
 * ends with the screen.
 */
package com.zendatix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MemberLocationPanel {
    /**
     * A color is picked by the member's position in the family array, so colors repeat after six
     * members: the member at index 7 gets the second color.
     */
    private static final String[] COLORS = {"#45c7ff", "#ff80b5", "#6fe89c", "#c5a3ff", "#ffd34d", "#ff9266"};
    private final Activity activity;
    private final WebView map;
    private final TextView status;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String type;
    private final int memberId;
    /**
     * ready turns true only after the page finishes loading. resumed and closed gate polling,
     * loading drops overlapping refreshes, and pending holds the member array waiting to be sent
     * to the page.
     */
    private boolean ready;
    private boolean resumed;
    private boolean closed;
    private boolean loading;
    private JSONArray pending;

    MemberLocationPanel(Activity activity, LinearLayout parent, String type, int memberId) {
        this.activity = activity; this.type = type; this.memberId = memberId;
        status = SafetyCenterActivity.text(parent, "Loading location...", 16);
        map = new WebView(activity);
        map.setContentDescription("Individual family member location map");
        map.getSettings().setJavaScriptEnabled(true);
        map.getSettings().setDomStorageEnabled(true);
        map.getSettings().setAllowFileAccess(false);
        map.getSettings().setAllowContentAccess(false);
        map.setWebViewClient(new WebViewClient() {
            // Marks the page ready and sends any data that arrived before loading finished.
            @Override public void onPageFinished(WebView view, String url) { ready = true; update(); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return open(request.getUrl()); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return open(Uri.parse(url)); }
        });
        // Keep the enclosing scroll view from stealing gestures while the map is being dragged.
        map.setOnTouchListener((view, event) -> {
            int action = event.getActionMasked();
            view.getParent().requestDisallowInterceptTouchEvent(
                    action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
            // Returning false lets the WebView still handle the touch itself.
            return false;
        });
        // The height is 260 density-independent pixels, for example 780 physical pixels at density
        // 3.
        parent.addView(map, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.round(260 * activity.getResources().getDisplayMetrics().density)));
        try {
            String content = page(activity, true);
            // Loading with a base URL gives the page that https origin rather than an opaque data
            // origin.
            map.loadDataWithBaseURL("https://www.openstreetmap.org/", content,
                    "text/html", "UTF-8", null);
        } catch (Exception exception) {
            // A failure reading the asset or building the labels leaves the map blank with a retry
            // hint. refresh below still runs.
            status.setText("Map unavailable. Refresh to try again.");
        }
        refresh();
    }

    /**
     * The map page from the asset with its labels injected; individual is false on the map of the
     * whole family.
     */
    static String page(Activity activity, boolean individual) throws Exception {
        try (InputStream input = activity.getAssets().open("family_map.html");
             ByteArrayOutputStream html = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int count;
            while ((count = input.read(buffer)) != -1) html.write(buffer, 0, count);
            JSONObject labels = new JSONObject()
                    .put("individual", individual)
                    .put("imperial", MeasurementUnits.isImperial(activity))
                    .put("all", activity.getString(R.string.family_routes_all))
                    .put("empty", activity.getString(R.string.member_location_missing))
                    .put("open", activity.getString(R.string.extra_064))
                    .put("street", activity.getString(R.string.extra_066))
                    .put("satellite", activity.getString(R.string.extra_067));
            return html.toString("UTF-8")
                    .replace("__LABELS__", labels.toString().replace("<", "\\u003c"));
        }
    }

    /**
     * Returns a copy of the member whose member_type and member_id both match, with a color and an
     * empty route added. Returns null for an id below 1, a type other than parent or child, or no
     * match. Non-object entries are skipped, and the response array itself is left unchanged.
     */
    static JSONObject select(JSONArray family, String type, int memberId) throws JSONException {
        if (memberId < 1 || (!"parent".equals(type) && !"child".equals(type))) return null;
        for (int index = 0; index < family.length(); index++) {
            JSONObject member = family.optJSONObject(index);
            if (member == null || !type.equals(member.optString("member_type"))
                    || memberId != member.optInt("member_id", -1)) continue;
            JSONObject result = new JSONObject(member.toString());
            result.put("map_color", COLORS[index % COLORS.length]);
            result.put("route", new JSONArray());
            return result;
        }
        return null;
    }

    void refresh() {
        // Calls made while a request is still running are dropped, so the tick never starts a
        // second request.
        if (closed || loading) return;
        loading = true;
        new Thread(() -> {
            try {
                // Network access and parsing run on the worker thread, and every write to a field
                // happens back on the UI thread.
                JSONObject response = FamilyApi.request(activity, "GET", "/family/locations", null, true);
                JSONObject selected = select(response.getJSONArray("members"), type, memberId);
                activity.runOnUiThread(() -> {
                    // loading is cleared before the closed check, so later refreshes can still run
                    // when this result is thrown away.
                    loading = false;
                    if (closed || activity.isFinishing() || activity.isDestroyed()) return;
                    // A new array replaces pending each time. When the member is missing it stays
                    // empty, and an empty list is sent to the map.
                    pending = new JSONArray();
                    if (selected != null) pending.put(selected);
                    // The checks run in a fixed order: missing member, paused sharing, no
                    // latest_location, then online versus offline. A paused member who still has a
                    // location therefore shows as paused.
                    status.setText(selected == null ? "This family member is unavailable."
                            : "paused".equals(selected.optString("location_sharing"))
                            ? "Location sharing paused"
                            : selected.optJSONObject("latest_location") == null
                            ? activity.getString(R.string.member_location_missing)
                            : selected.optBoolean("online") ? "Latest reported location"
                            : "Last reported location - phone offline");
                    update();
                });
            } catch (Exception exception) {
                activity.runOnUiThread(() -> {
                    // On failure pending keeps the previous data, so the map keeps what it last
                    // drew.
                    loading = false;
                    if (!closed) status.setText("Unable to refresh this location. Showing the last loaded map.");
                });
            }
        }, "individual-member-location").start();
    }

    private void update() {
        // Does nothing until both the page and the data exist. Checking window.updateFamily first
        // avoids a script error if the page does not define it.
        if (ready && pending != null && !closed) map.evaluateJavascript("window.updateFamily&&window.updateFamily("
                + pending.toString().replace("<", "\\u003c") + ");", null);
    }

    // Only coordinate searches on Google Maps are handed to an external app; all other navigation is blocked.
    private boolean open(Uri destination) {
        if (!"https".equals(destination.getScheme())
                || !"www.google.com".equals(destination.getHost())
                || !"/maps/search/".equals(destination.getPath())) return true;
        String query = destination.getQueryParameter("query");
        // The query must be two numbers separated by a comma, such as -33.86,151.20. Any other
        // query is swallowed without opening anything.
        if (query == null || !query.matches("-?[0-9.]+,-?[0-9.]+")) return true;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, destination));
        } catch (ActivityNotFoundException exception) {
            status.setText("No maps app available.");
        }
        return true;
    }

    void resume() {
        resumed = true;
        map.onResume();
        // Removing the tick before posting it stops a second resume from starting a second polling
        // chain.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }
    void pause() {
        resumed = false;
        handler.removeCallbacks(tick);
        map.onPause();
    }
    void destroy() {
        closed = true;
        handler.removeCallbacks(tick);
        map.destroy();
    }
    /**
     * Refreshes at once, then reposts itself every 30 seconds until pause or destroy removes it,
     * or until the check finds the panel paused or closed.
     */
    private final Runnable tick = new Runnable() { public void run() {
        if (!resumed || closed) return;
        refresh(); handler.postDelayed(this, 30_000);
    }};
}
