/*
 * Screen that lists status alerts from the server, in either the active or the archive folder, and
 * lets the parent mark active alerts reviewed. Every network call runs on a new thread and posts
 * its result back to the UI thread. A handler reloads the active folder every 30 seconds while the
 * screen is resumed. A "Load older alerts" button pages back using the server's next_before_id
 * cursor and appends to the cached response. Reviewing an alert posts an acknowledgement and then
 * reloads the current folder.
 */
package com.zendatix.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextAlertsActivity extends FamilyActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 30 seconds but reloads only in the active folder, so paging back
     * through the archive is not reset. Each refresh loads the first page again, which drops any
     * older pages already appended.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (!archive) load();
            handler.postDelayed(this, 30000);
        }
    };
    private TextView status;
    private Button folderButton;
    private LinearLayout list;
    /**
     * Last response shown; older pages are appended to its "alerts" array.
     */
    private JSONObject cached;
    private boolean archive;
    /**
     * The folder the list shows; a failed load switches archive back to it.
     */
    private boolean shownArchive;
    /**
     * Set when a review ends while a load runs, so the list is loaded again once that load ends.
     */
    private boolean reloadQueued;
    /**
     * Read and written only on the UI thread; it blocks overlapping loads.
     */
    private boolean loading;
    /**
     * Cursor for the next older page; 0 means there are no older alerts and hides the button.
     */
    private int nextBefore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(35, 30, 35, 40);
        scroll.addView(root);
        ProfileMenu.add(this, root);

        TextView title = new TextView(this);
        title.setText("Status Alerts");
        title.setTextSize(27);
        title.setTextColor(ThemeColors.text(this, 0xFFDC2626));
        root.addView(title);

        folderButton = new Button(this);
        folderButton.setText("Open Archive");
        // The folder button is disabled while a load runs, so the flag cannot flip while a load
        // that would then be ignored is in flight.
        folderButton.setOnClickListener(view -> {
            archive = !archive;
            load();
        });
        root.addView(folderButton);

        TextView info = new TextView(this);
        info.setText("Red and amber dots mark alerts awaiting your review. Alerts show only "
                + "a color and report time. Automatic checks require setup on the child phone "
                + "under Automatic keyword alerts and cover selected chat notification previews "
                + "only. Hidden previews and outgoing messages are not checked. A keyword match "
                + "alone does not establish danger; no alert does not establish safety.");
        root.addView(info);
        Button keywords = new Button(this);
        keywords.setText("View preserved keyword lists");
        keywords.setOnClickListener(view -> showKeywords(keywords));
        root.addView(keywords);

        status = new TextView(this);
        root.addView(status);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        Button back = new Button(this);
        back.setText(getString(R.string.ui_064));
        back.setOnClickListener(view -> finish());
        root.addView(back);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause removes this callback, so only one refresh loop runs while the screen is
        // visible.
        handler.post(refresh);
    }

    private void showKeywords(Button button) {
        // Disabled until the request ends, which stops repeated taps from starting parallel
        // fetches.
        button.setEnabled(false);
        new Thread(() -> {
            try {
                JSONObject data = FamilyApi.request(this, "GET",
                        "/text-monitoring/keyword-lists", null, true);
                // JSONArray.join quotes string entries, so ["a","b"] gives "\"a\",\"b\"" with ", "
                // as the separator, and stripping the quotes leaves "a, b".
                String message = "RED\n"
                        + data.getJSONArray("red_keywords").join(", ").replace("\"", "")
                        + "\n\nAMBER\n"
                        + data.getJSONArray("amber_keywords").join(", ").replace("\"", "")
                        + "\n\nThe preserved prescription-name library also belongs to red ("
                        + data.getInt("prescription_name_count")
                        + " names).\n\nEnable automatic checks on the child phone. "
                        + "Viewing these lists does not enable monitoring.";
                runOnUiThread(() -> {
                    // The request may finish after the user has left, and a dialog cannot be shown
                    // on a finishing or destroyed activity.
                    if (!isFinishing() && !isDestroyed()) {
                        new AlertDialog.Builder(this)
                                .setTitle("Preserved keyword lists")
                                .setMessage(message)
                                .setPositiveButton("Close", null)
                                .show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!isFinishing()) {
                        Toast.makeText(this,
                                "Could not load keyword lists. Check your connection "
                                        + "and server version.", Toast.LENGTH_LONG).show();
                    }
                });
            } finally {
                // Runs on both the success and the failure path, and is queued after the dialog or
                // toast runnable.
                runOnUiThread(() -> button.setEnabled(true));
            }
        }, "keyword-lists").start();
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    private void load() { load(false); }

    private void load(boolean append) {
        // loading is only set and cleared on the UI thread, which is where every caller runs.
        if (loading) return;
        loading = true;
        folderButton.setEnabled(false);
        status.setText("Loading…");
        new Thread(() -> {
            try {
                // For example, an archive load of an older page with nextBefore 40 requests
                // "...&folder=archive&before_id=40".
                JSONObject data = FamilyApi.request(this, "GET",
                        "/text-monitoring/alerts?format=status&folder=" + (archive ? "archive" : "active")
                                + (append ? "&before_id=" + nextBefore : ""), null, true);
                runOnUiThread(() -> {
                    try {
                        // Appending keeps the earlier entries first and adds the new page after
                        // them; a non-append load replaces cached outright.
                        if (append && cached != null) {
                            JSONArray prior = cached.getJSONArray("alerts");
                            JSONArray more = data.getJSONArray("alerts");
                            for (int i = 0; i < more.length(); i++) prior.put(more.get(i));
                            data.put("alerts", prior);
                        }
                        cached = data;
                        shownArchive = archive;
                        nextBefore = data.optInt("next_before_id", 0);
                        render(data);
                    } catch (Exception ignored) {
                        status.setText(getString(R.string.ui_106));
                    }
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    archive = shownArchive;
                    status.setText(getString(R.string.ui_107));
                });
            } finally {
                // Posted after the result runnable, so on the UI queue render finishes before
                // loading is cleared and the button is enabled again.
                runOnUiThread(() -> {
                    loading = false;
                    folderButton.setEnabled(true);
                    if (reloadQueued) {
                        reloadQueued = false;
                        load();
                    }
                });
            }
        }).start();
    }

    private void render(JSONObject data) throws Exception {
        // Rebuilds the whole list from data each time and sets the button, heading and status
        // texts for the current folder.
        list.removeAllViews();
        folderButton.setText(archive ? "Back to active alerts" : "Open Archive");
        TextView heading = new TextView(this);
        heading.setText(archive ? "Alerts / Archive" : "Needs your review");
        heading.setTextSize(22);
        list.addView(heading);
        status.setText(archive ? "Reviewed alerts are saved here."
                : "Mark an alert reviewed to move it to Archive.");
        JSONArray alerts = data.getJSONArray("alerts");
        if (alerts.length() == 0) {
            TextView empty = new TextView(this);
            empty.setText(archive ? "No archived alerts yet."
                    : "All caught up. No alerts need your review.");
            list.addView(empty);
        }
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = alerts.getJSONObject(i);
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(20, 25, 20, 25);
            TextView dot = new TextView(this);
            // Any severity other than "amber" is drawn as red, the same rule the notifier uses.
            boolean amber = "amber".equals(alert.optString("severity"));
            dot.setText("● " + alert.getString("name"));
            dot.setContentDescription((amber ? "Amber status: " : "Red status: ")
                    + alert.getString("name"));
            dot.setTextColor(amber ? 0xFFF59E0B : 0xFFDC2626);
            dot.setTextSize(20);
            card.addView(dot);
            TextView time = new TextView(this);
            time.setText("Reported " + FamilyTime.timestamp(alert.getString("reported_at")));
            time.setTextSize(17);
            card.addView(time);
            Button review = new Button(this);
            // Once this parent has acknowledged the alert, the button switches to ui_112 and is
            // disabled; other parents may still be awaited.
            boolean mine = alert.optBoolean("acknowledged_by_me", alert.optBoolean("acknowledged"));
            review.setText(getString(mine ? R.string.ui_112 : R.string.ui_113));
            review.setEnabled(!mine);
            TextView progress = new TextView(this);
            progress.setText(alert.optBoolean("acknowledged")
                    ? "All parents acknowledged"
                    : "Awaiting: " + alert.optJSONArray("remaining_parent_names").join(", ").replace("\"", ""));
            card.addView(progress);
            int id = alert.getInt("id");
            // On success the current folder is reloaded from its first page, so the acknowledged
            // alert can leave the active list.
            review.setOnClickListener(view -> new Thread(() -> {
                try {
                    FamilyApi.request(this, "POST",
                            "/text-monitoring/alerts/" + id + "/acknowledge", new JSONObject(), true);
                    runOnUiThread(() -> {
                        if (loading) reloadQueued = true;
                        else load();
                    });
                } catch (Exception ignored) {
                    runOnUiThread(() -> status.setText(getString(R.string.ui_114)));
                }
            }).start());
            // The review button is built for every card but added only in the active folder.
            if (!archive) card.addView(review);
            list.addView(card);
        }
        if (nextBefore > 0) {
            Button older = new Button(this);
            older.setText("Load older alerts");
            older.setOnClickListener(view -> load(true));
            list.addView(older);
        }
    }

}
