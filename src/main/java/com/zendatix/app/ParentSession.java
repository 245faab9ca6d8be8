/*
 * Decides whether the locally stored parent sign-in may be used right now, and manages the token's
 * local and server life. isValid reads the token and unlock state from the "my_family_parent"
 * preferences and the chosen security mode from "my_family_settings". authenticated and background
 * write the state that isValid later checks, so a screen must call authenticated after a
 * successful unlock for the "always" and timed modes to pass. signOut and persist do their network
 * work on a new thread and ignore failures, so local state never waits on the server.
 */
package com.zendatix.app;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Keeps the local parent unlocked for the selected time and revokes it on background. */
public final class ParentSession {
    private ParentSession() { }

    /**
     * Fails at once when there is no token or the device is locked. Mode "unlocked" then passes
     * with no further check. Mode "always" passes only after authenticated has cleared the unlock
     * flag; the flag defaults to true, so a fresh install fails. Any other mode value falls
     * through to the timed check below.
     */
    public static boolean isValid(Context context) {
        SharedPreferences parent = context.getSharedPreferences("my_family_parent", Context.MODE_PRIVATE);
        if (parent.getString("access_token", null) == null) return false;
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard != null && keyguard.isDeviceLocked()) return false;
        SharedPreferences settings = context.getSharedPreferences("my_family_settings", Context.MODE_PRIVATE);
        String mode = settings.getString("security_mode", "unlocked");
        if ("unlocked".equals(mode)) return true;
        if ("always".equals(mode)) return !parent.getBoolean("unlock_required", true);
        // elapsedRealtime restarts at boot, so a stored time is only trusted if the boot count
        // saved with it matches the current one. The -2 default can never equal a count that
        // passed boot >= 0. Example: unlocked at 1,000,000 ms with 30 minutes gives a window of
        // 1,800,000 ms, valid while now is below 2,800,000.
        long authenticatedAt = parent.getLong("authenticated_elapsed", -1L);
        long now = SystemClock.elapsedRealtime();
        int boot = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        return authenticatedAt >= 0 && boot >= 0 && boot == parent.getInt("authenticated_boot", -2)
                && now >= authenticatedAt
                && now - authenticatedAt < settings.getLong("security_minutes", 30L) * 60_000L;
    }

    /**
     * Saves the elapsed time and boot count that the timed mode compares against, and clears the
     * flag that the "always" mode checks.
     */
    public static void authenticated(Context context) {
        context.getSharedPreferences("my_family_parent", Context.MODE_PRIVATE).edit()
                .putBoolean("unlock_required", false)
                .putLong("authenticated_elapsed", SystemClock.elapsedRealtime())
                .putInt("authenticated_boot", Settings.Global.getInt(context.getContentResolver(),
                        Settings.Global.BOOT_COUNT, -1))
                .apply();
    }

    /**
     * Makes the "always" mode fail until the next authenticated call. The timed window does not
     * read this flag.
     */
    public static void background(Context context) {
        context.getSharedPreferences("my_family_parent", Context.MODE_PRIVATE)
                .edit().putBoolean("unlock_required", true).apply();
    }

    /** Ends this phone's parent relationship, tells the server, and removes parent data here. */
    public static void signOut(Context context) {
        // Location sharing is stopped before its preferences are cleared below.
        AdultLocationSharing.stopLocally(context);
        AdultLocationSharing.preferences(context).edit().clear().apply();
        context.getSharedPreferences("my_family_parent_device", Context.MODE_PRIVATE)
                .edit().clear().apply();
        context.getSharedPreferences("monitoring_consent", Context.MODE_PRIVATE)
                .edit().remove("location_parent").apply();
        SharedPreferences parent = context.getSharedPreferences("my_family_parent",
                Context.MODE_PRIVATE);
        // The token is read before the preferences are cleared so the logout request can still
        // send it.
        String token = parent.getString("access_token", null);
        parent.edit().clear().apply();
        // With no token there is nothing to end on the server. Local data is already gone at this
        // point.
        if (token == null) return;
        // Runs off the calling thread. Any failure is swallowed because local sign-out has already
        // happened.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(ApiConfig.SERVER + "/auth/logout")
                        .openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                // Reading the response code is what sends the request. The value itself is not
                // used.
                conn.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /** Exchanges a stored token that is not a session token for a new one from the server. */
    public static void persist(Context context) {
        SharedPreferences parent = context.getSharedPreferences("my_family_parent",
                Context.MODE_PRIVATE);
        String old = parent.getString("access_token", null);
        // Tokens starting with "session_" are skipped, so a token is exchanged at most once.
        if (old == null || old.startsWith("session_")) return;
        new Thread(() -> {
            try {
                JSONObject response = FamilyApi.request(context, "POST",
                        "/auth/stay-signed-in", new JSONObject(), true);
                String token = response.getString("access_token");
                // Stores the new token only if the stored one is still the token that was
                // exchanged. This keeps a sign-out or new sign-in made during the request from
                // being overwritten.
                if (old.equals(parent.getString("access_token", null))) {
                    parent.edit().putString("access_token", token).apply();
                }
            } catch (Exception ignored) {
            }
        }).start();
    }
}
