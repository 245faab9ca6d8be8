/*
 * The free edition's ad places. No ad network is used: the dashboard gets a plain labelled
 * placeholder slot, and the profile an ad privacy button whose dialog says that nothing is
 * tracked or sent.
 */
package com.zendatix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

final class FreeAds {
    static void attach(Activity activity, LinearLayout content) {
        TextView slot = SafetyCenterActivity.text(content, activity.getString(R.string.ad_label), 13);
        slot.setGravity(Gravity.CENTER);
        slot.setTextColor(ThemeColors.text(activity, 0xFF5E6B78));
        slot.setBackgroundColor(ThemeColors.isDark(activity) ? 0xFF1E293B : 0xFFF1F5F9);
        slot.setPadding(24, 36, 24, 36);
    }

    static void addPrivacyOptions(Activity activity, LinearLayout content) {
        SafetyCenterActivity.button(content, R.string.ad_privacy, () -> new AlertDialog.Builder(activity)
                .setTitle(R.string.ad_privacy)
                .setMessage("Ads in this app are plain placeholders shown on this phone. No ad network is contacted, and nothing about you, your family or your use of the app is tracked or shared for ads.")
                .setPositiveButton(R.string.ui_278, null).show());
    }
}
