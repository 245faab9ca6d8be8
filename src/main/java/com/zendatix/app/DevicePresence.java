/*
 * Decides whether a device counts as connected: the server's online flag when the device object
 * carries one, otherwise a last_seen timestamp no older than a few minutes.
 */
package com.zendatix.app;

import java.time.Instant;

import org.json.JSONObject;

final class DevicePresence {
    /**
     * A child phone checks in at least every two minutes while tracking runs, so five minutes
     * allows for one missed check-in.
     */
    private static final long CONNECTED_MS = 5 * 60_000L;

    static boolean isConnected(JSONObject device) {
        if (!device.isNull("online")) return device.optBoolean("online");
        Instant seen = device.isNull("last_seen") ? null : FamilyTime.instant(device.optString("last_seen"));
        return seen != null && System.currentTimeMillis() - seen.toEpochMilli() <= CONNECTED_MS;
    }
}
