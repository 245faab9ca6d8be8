/*
 * Keeps a screen's content clear of the status and navigation bars: from API 30 the content view
 * is padded by the system bars' insets each time they are applied. Older versions lay the content
 * out inside the bars already.
 */
package com.zendatix.app;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

final class FamilyWindowInsets {
    static void install(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        View content = activity.findViewById(android.R.id.content);
        content.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
    }
}
