/*
 * Converts between meters and the feet shown to imperial users, reading the unit choice from a
 * private preference that is treated as imperial until it is set. distance formats a label from a
 * meter value, and radiusMeters turns a radius typed in the displayed unit back into whole meters
 * after range-checking it.
 */
package com.zendatix.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;

public final class MeasurementUnits {
    private static final String PREFS_NAME = "my_family_device";
    private static final String KEY_USE_IMPERIAL = "use_imperial_units";

    private MeasurementUnits() {}

    public static boolean isImperial(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_USE_IMPERIAL, true);
    }

    public static long displayValue(double meters, boolean imperial) {
        // Divides by 0.3048 meters per foot before rounding, so 100 m shows as 328 in imperial and
        // 100 in metric.
        return Math.round(imperial ? meters / 0.3048d : meters);
    }

    public static String distance(Context context, double meters) {
        boolean imperial = isImperial(context);
        return displayValue(meters, imperial) + (imperial ? " ft" : " m");
    }

    public static int radiusMeters(int displayed, boolean imperial) {
        int minimum = imperial ? 82 : 25;
        int maximum = imperial ? 16404 : 5000;
        // Both ranges cover the same span: 82 ft is 24.99 m, which rounds to 25, and 16404 ft
        // rounds to 5000 m. Input outside the range throws IllegalArgumentException.
        if (displayed < minimum || displayed > maximum) throw new IllegalArgumentException();
        return imperial ? (int) Math.round(displayed * 0.3048d) : displayed;
    }

    public static Button createSetting(final Activity activity,
                                final Runnable onChanged) {
        Button units = new Button(activity);
        units.setText("Measurement units: Imperial (feet, miles, mph)");
        units.setEnabled(false);
        return units;
    }
}
