/*
 * A horizontal row of seven toggle buttons for choosing weekdays, indexed 0 for Monday through 6
 * for Sunday. The picker starts from a JSONArray of day indices and reports the choice back as a
 * JSONArray or as a comma-separated string. The static display turns such a string into short
 * labels without needing an instance.
 */
package com.zendatix.app;

import android.content.Context;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import org.json.JSONArray;

final class WeekdayPicker extends HorizontalScrollView {
    private static final String[] LABELS = {"M", "T", "W", "T", "F", "S", "S"};
    private static final String[] NAMES = {"Monday", "Tuesday", "Wednesday",
            "Thursday", "Friday", "Saturday", "Sunday"};
    private final ToggleButton[] buttons = new ToggleButton[7];

    WeekdayPicker(Context context, JSONArray selected) {
        super(context);
        LinearLayout row = new LinearLayout(context);
        // Turns 48 dp into pixels, rounded to the nearest whole pixel, for square buttons.
        int size = (int) (48 * getResources().getDisplayMetrics().density + 0.5f);
        for (int day = 0; day < 7; day++) {
            ToggleButton button = new ToggleButton(context);
            button.setTextOn(LABELS[day]);
            button.setTextOff(LABELS[day]);
            button.setContentDescription(NAMES[day]);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setPadding(0, 0, 0, 0);
            // A null selection defaults to Monday through Friday (0 to 4). A non-null array, even
            // an empty one, checks only the days it lists, and entries that are not integers read
            // as -1 and match no day.
            boolean checked = selected == null && day < 5;
            if (selected != null) {
                for (int i = 0; i < selected.length(); i++) {
                    checked |= selected.optInt(i, -1) == day;
                }
            }
            button.setChecked(checked);
            row.addView(button, new LinearLayout.LayoutParams(size, size));
            buttons[day] = button;
        }
        addView(row);
    }

    JSONArray selectedDays() {
        JSONArray days = new JSONArray();
        for (int day = 0; day < 7; day++) if (buttons[day].isChecked()) days.put(day);
        return days;
    }

    /**
     * Days are written in ascending order, for example Monday, Wednesday and Friday give "0,2,4".
     */
    String serverDays() {
        StringBuilder result = new StringBuilder();
        for (int day = 0; day < 7; day++) {
            if (buttons[day].isChecked()) {
                if (result.length() > 0) result.append(',');
                result.append(day);
            }
        }
        return result.toString();
    }

    /**
     * Skips entries that are not numbers or fall outside 0 to 6, and ignores duplicates and input
     * order, so "4, 0,x,9,0" gives "M, F".
     */
    static String display(String days) {
        boolean[] selected = new boolean[7];
        for (String value : days.split(",")) {
            try {
                int day = Integer.parseInt(value.trim());
                if (day >= 0 && day < 7) selected[day] = true;
            } catch (NumberFormatException ignored) {
            }
        }
        StringBuilder result = new StringBuilder();
        for (int day = 0; day < 7; day++) {
            if (selected[day]) {
                if (result.length() > 0) result.append(", ");
                result.append(LABELS[day]);
            }
        }
        return result.toString();
    }
}
