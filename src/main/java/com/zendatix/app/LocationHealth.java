/*
 * Records what last went wrong with location tracking: the latest event of each kind, with its
 * detail and time, kept in the app's private "location_health" preferences.
 */
package com.zendatix.app;

import android.content.Context;

final class LocationHealth {
    static void event(Context context, String kind, String detail) {
        context.getSharedPreferences("location_health", Context.MODE_PRIVATE).edit()
                .putString(kind, detail).putLong(kind + "_at", System.currentTimeMillis()).apply();
    }
}
