/*
 * Static hooks that add the status-alert feature to screens built elsewhere. They add a menu
 * entry, a child-side button for keyword monitoring, profile controls and a dashboard tab, and
 * most of them lead to TextAlertsActivity. The profile switch writes the "red_alert_notifications"
 * flag that TextAlertNotifier reads before posting anything, and tickParent hands the periodic
 * check to that notifier.
 */
package com.zendatix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

final class StatusAlertFeatures {
    static void addMenu(Activity activity, PopupMenu menu) {
        // Adds item id 2 in no group with order 1; openMenu matches the same id, so both numbers
        // must change together.
        menu.getMenu().add(Menu.NONE, 2, 1, "Status Alerts");
    }

    static boolean openMenu(Activity activity, int itemId) {
        // Returning false for other ids lets the caller pass the selection to its other handlers.
        if (itemId != 2) {
            return false;
        }
        activity.startActivity(new Intent(activity, TextAlertsActivity.class));
        return true;
    }

    static void addChild(Activity activity, LinearLayout root) {
        Button monitoring = new Button(activity);
        monitoring.setText("Automatic keyword alerts");
        monitoring.setOnClickListener(view ->
                activity.startActivity(new Intent(activity, KeywordMonitoringActivity.class)));
        root.addView(monitoring);
    }

    static void addProfile(Activity activity, LinearLayout root) {
        SharedPreferences settings = activity.getSharedPreferences("my_family_settings", Context.MODE_PRIVATE);
        // Each time the profile section is built, the "show_alert_preview" key is dropped from the
        // shared settings file.
        settings.edit().remove("show_alert_preview").apply();
        Switch notifications = new Switch(activity);
        notifications.setText("Status alert notifications");
        // Defaults to on, the same default TextAlertNotifier.tick uses, so a fresh install shows
        // the switch checked and does get notifications.
        notifications.setChecked(settings.getBoolean("red_alert_notifications", true));
        notifications.setOnCheckedChangeListener((button, checked) ->
                settings.edit().putBoolean("red_alert_notifications", checked).apply());
        root.addView(notifications);
        Button channelSettings = new Button(activity);
        channelSettings.setText(R.string.ui_267);
        channelSettings.setOnClickListener(view -> {
            // The channel is created first so that the system channel-settings screen opened next
            // has a channel to show for this id.
            TextAlertNotifier.createChannel(activity);
            activity.startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, TextAlertNotifier.CHANNEL));
        });
        root.addView(channelSettings);
        Button alerts = new Button(activity);
        alerts.setText(R.string.ui_272);
        alerts.setOnClickListener(view -> activity.startActivity(new Intent(activity, TextAlertsActivity.class)));
        root.addView(alerts);
    }

    static boolean isChildScreen(Activity activity) {
        // Only the keyword monitoring screen counts as a child screen.
        return activity instanceof KeywordMonitoringActivity;
    }

    static void addDashboard(Activity activity, LinearLayout root) {
    }

    static void addAlertsTab(Activity activity, LinearLayout tabs) {
        TextView tab = new TextView(activity);
        tab.setText("Alerts");
        tab.setTextSize(16);
        tab.setGravity(Gravity.CENTER);
        tab.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // ThemeColors.text returns this blue unchanged in light mode and adjusts it only in dark
        // mode.
        tab.setTextColor(ThemeColors.text(activity, 0xFF2F80ED));
        tab.setBackgroundResource(R.drawable.bg_tab_inactive);
        tab.setPadding(12, 14, 12, 14);
        // Width 0 with weight 1 makes the tab share the row's width equally with the other
        // weighted tabs.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(8, 0, 0, 0);
        tab.setLayoutParams(params);
        tab.setOnClickListener(view -> activity.startActivity(new Intent(activity, TextAlertsActivity.class)));
        tabs.addView(tab);
    }

    static void tickParent(Context context) {
        TextAlertNotifier.tick(context);
    }

    static void tickChild(Context context) {
    }
}
