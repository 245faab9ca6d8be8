/*
 * The map page shared by FamilyMapActivity, HistoryMapActivity and ChildMapActivity. It adds a
 * WebView that fills the rest of its parent, loads MemberLocationPanel's map page, and hands
 * member arrays to the page's window.updateFamily once the page has finished loading. Only Google Maps coordinate searches leave the page, in another app.
 */
package com.zendatix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FamilyMapPage {
    private final Activity activity;
    private final WebView map;
    /**
     * ready turns true when the page has loaded; pending holds the latest members until then.
     */
    private boolean ready;
    private JSONArray pending;

    FamilyMapPage(Activity activity, LinearLayout parent, boolean individual) {
        this.activity = activity;
        map = new WebView(activity);
        map.setContentDescription("Family location map");
        map.getSettings().setJavaScriptEnabled(true);
        map.getSettings().setAllowFileAccess(false);
        map.getSettings().setAllowContentAccess(false);
        map.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) { ready = true; update(); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return open(request.getUrl()); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return open(Uri.parse(url)); }
        });
        // Height 0 with weight 1 lets the map take whatever the screen's other views leave.
        parent.addView(map, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        try {
            map.loadDataWithBaseURL(null, MemberLocationPanel.page(activity, individual),
                    "text/html", "UTF-8", null);
        } catch (Exception exception) {
            SafetyCenterActivity.text(parent, "Map unavailable.", 16);
        }
    }

    /**
     * Makes a column with a back button and a title the activity's whole content, for the screens
     * that show one member on the map.
     */
    static LinearLayout screen(Activity activity, int title) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 24, 32, 32);
        SafetyCenterActivity.button(root, R.string.ui_064, activity::finish);
        SafetyCenterActivity.text(root, activity.getString(title), 26);
        activity.setContentView(root);
        return root;
    }

    /**
     * One entry in the form the page reads: a name, a colour, the newest point (or none) and a
     * route of older points.
     */
    static JSONObject member(String name, String color, JSONObject latest, JSONArray route)
            throws JSONException {
        return new JSONObject().put("name", name).put("map_color", color)
                .put("latest_location", latest == null ? JSONObject.NULL : latest)
                .put("route", route);
    }

    void show(JSONArray members) { pending = members; update(); }

    private void update() {
        if (ready && pending != null) map.evaluateJavascript("window.updateFamily&&window.updateFamily("
                + pending.toString().replace("<", "\\u003c") + ");", null);
    }

    private boolean open(Uri destination) {
        // Only a coordinate search such as query=-33.86,151.20 opens; everything else is dropped.
        if ("https".equals(destination.getScheme()) && "www.google.com".equals(destination.getHost())
                && "/maps/search/".equals(destination.getPath())
                && String.valueOf(destination.getQueryParameter("query")).matches("-?[0-9.]+,-?[0-9.]+")) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, destination));
            } catch (ActivityNotFoundException ignored) {
            }
        }
        return true;
    }

    void resume() { map.onResume(); }
    void pause() { map.onPause(); }
    void destroy() { map.destroy(); }
}
