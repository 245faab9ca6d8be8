/*
 * Gives buttons one flat look: no raised shadow, a rounded pale fill with a touch ripple, and blue
 * text that turns grey while the button is disabled. styleButtons applies it to every plain Button
 * inside a layout, leaving check boxes, switches and toggle buttons as they are.
 */
package com.zendatix.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

final class FlatControls {
    static void style(Button button) {
        Context c = button.getContext();
        float density = c.getResources().getDisplayMetrics().density;
        GradientDrawable fill = new GradientDrawable();
        fill.setCornerRadius(12 * density);
        fill.setColor(ThemeColors.isDark(c) ? 0xFF1E293B : 0xFFEAF2FD);
        // The inset leaves a gap between stacked buttons, as the platform background does.
        int gap = (int) (4 * density);
        button.setBackground(new InsetDrawable(new RippleDrawable(
                ColorStateList.valueOf(0x402F80ED), fill, null), 0, gap, 0, gap));
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setAllCaps(false);
        button.setTextColor(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{0xFF94A3B8, ThemeColors.text(c, 0xFF2F80ED)}));
    }

    static void styleButtons(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) styleButtons((ViewGroup) child);
            else if (child instanceof Button && !(child instanceof CompoundButton)) style((Button) child);
        }
    }
}
