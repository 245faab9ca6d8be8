/*
 * Names who keyword monitoring on this phone belongs to: on a paired child-mode device, the paired
 * device's id as text; on any other device, "".
 */
package com.zendatix.app;

import android.content.Context;
import android.content.SharedPreferences;

final class KeywordMonitoring {
    static String owner(Context context) {
        SharedPreferences p = context.getSharedPreferences("my_family_device", Context.MODE_PRIVATE);
        // A device id below 1 means the phone has not been paired.
        int deviceId = p.getInt("device_id", -1);
        return p.getBoolean("child_mode", false) && deviceId > 0 ? String.valueOf(deviceId) : "";
    }
}
