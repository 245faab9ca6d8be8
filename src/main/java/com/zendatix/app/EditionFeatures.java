/*
 * Routes the app's edition hooks to concrete features: menus, child screens and the alerts tab go
 * to StatusAlertFeatures, the dashboard and profile privacy options to FreeAds, and parent ticks
 * to TextAlertNotifier.
 */
package com.zendatix.app;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

final class EditionFeatures {
    static void addMenu(Activity activity, PopupMenu menu) { StatusAlertFeatures.addMenu(activity, menu); }
    static boolean openMenu(Activity activity, int id) { return StatusAlertFeatures.openMenu(activity, id); }
    static void addChild(Activity activity, LinearLayout content) { StatusAlertFeatures.addChild(activity, content); }

    /**
     * The profile shows status-alert items first, then the ad privacy options below them.
     */
    static void addProfile(Activity activity, LinearLayout content) {
        StatusAlertFeatures.addProfile(activity, content);
        FreeAds.addPrivacyOptions(activity, content);
    }

    static boolean isChildScreen(Activity activity) { return StatusAlertFeatures.isChildScreen(activity); }
    /**
     * Child ticks do nothing in this edition.
     */
    static void tickChild(Context context) {}
    static void tickParent(Context context) { TextAlertNotifier.tick(context); }

    static void addAlertsTab(Activity activity, LinearLayout tabs) {
        StatusAlertFeatures.addAlertsTab(activity, tabs);
    }

    static void addDashboard(Activity activity, LinearLayout content) { FreeAds.attach(activity, content); }
}
