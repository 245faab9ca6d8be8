/*
 * Reads the app's theme setting to decide on dark mode, and brightens dark text colors for dark
 * backgrounds.
 */
package com.zendatix.app;

import android.content.Context;
import android.graphics.Color;

final class ThemeColors {
    static boolean isDark(Context context) {
        String theme = context.getSharedPreferences("my_family_settings", Context.MODE_PRIVATE)
                .getString("theme", "system");
        // "dark" forces dark mode, "system" follows the device night mode, and any other value
        // means light.
        return theme.equals("dark") || (theme.equals("system")
                && (context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES);
    }

    static int text(Context context, int color) {
        if (!isDark(context)) return color;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Light colors stay as they are; dark greys become light grey and
        // other dark colors are brightened.
        if (hsv[2] >= 0.72f) return color;
        // For example, a saturated dark color of value 0.2 becomes value 0.92 with saturation
        // capped at 0.6, and its alpha is kept.
        if (hsv[1] < 0.35f) return 0xFFE5E7EB;
        hsv[2] = 0.92f;
        hsv[1] = Math.min(hsv[1], 0.6f);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
