/*
 * Inserts a small square button at the start of the given layout that opens a popup menu. The menu
 * has a profile entry, edition entries and a safety center entry. When the screen is the parent
 * dashboard, edition features also add their dashboard pieces.
 */
package com.zendatix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Menu;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

/** Adds the three-dot profile menu button to a screen. */
final class ProfileMenu {
    static void add(Activity activity, LinearLayout root) {
        Button dots = new Button(activity);
        dots.setBackgroundColor(Color.TRANSPARENT);
        dots.setTextColor(ThemeColors.text(activity, 0xff20364d));
        dots.setMinWidth(0);
        dots.setMinimumWidth(0);
        dots.setPadding(0, 0, 0, 0);
        dots.setStateListAnimator(null);
        dots.setText("\u22ee");
        dots.setTextSize(25);
        dots.setContentDescription(activity.getString(R.string.ui_091));
        // Converts 48 density-independent pixels into a square in pixels. For example, density 2.0
        // gives 96 by 96.
        int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.gravity = Gravity.START;
        dots.setOnClickListener(v -> {
            PopupMenu menu = new PopupMenu(activity, dots);
            menu.getMenu().add(Menu.NONE, 1, 0, activity.getString(R.string.ui_092));
            EditionFeatures.addMenu(activity, menu);
            menu.getMenu().add(Menu.NONE, 3, 2, activity.getString(R.string.safety_center));
            menu.setOnMenuItemClickListener(item -> {
                // Edition features handle the selection first. Otherwise ids 1 and 4 open the
                // profile screen, and every other id opens the safety center.
                if (EditionFeatures.openMenu(activity, item.getItemId())) return true;
                Class<?> target = item.getItemId() == 1 || item.getItemId() == 4
                        ? ProfileActivity.class : SafetyCenterActivity.class;
                activity.startActivity(new Intent(activity, target));
                return true;
            });
            menu.show();
        });
        // Index 0 puts the button before the layout's existing children.
        root.addView(dots, 0, params);
        if (activity instanceof ParentDashboardActivity) {
            EditionFeatures.addDashboard(activity, root);
        }
    }
}
