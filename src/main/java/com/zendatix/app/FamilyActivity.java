/*
 * Base class for the app's screens. It applies the saved language, text size and light or dark
 * choice to each activity's context, and recreates the screen when any of these settings change.
 * Any screen other than the calls-only one is replaced by it while the lock requires.
 */
package com.zendatix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Locale;

public class FamilyActivity extends Activity {
    /**
     * Settings snapshot taken in onCreate and compared again in onResume.
     */
    private String settingsVersion;

    @Override
    protected void attachBaseContext(Context base) {
        SharedPreferences preferences = base.getSharedPreferences("my_family_settings", MODE_PRIVATE);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        String language = preferences.getString("language", "en");
        configuration.setLocale(Locale.forLanguageTag(language));
        // Multiplies the system font scale, so a saved 1.2 on a system scale of 1.1 gives 1.32.
        configuration.fontScale *= preferences.getFloat("text_scale", 1f);
        String theme = preferences.getString("theme", "system");
        // "system" keeps the device's night mode; "dark" forces night, and any other value forces
        // day.
        if (!theme.equals("system"))
            configuration.uiMode = (configuration.uiMode
                & ~Configuration.UI_MODE_NIGHT_MASK)
                | (theme.equals("dark")
                    ? Configuration.UI_MODE_NIGHT_YES
                    : Configuration.UI_MODE_NIGHT_NO);
        super.attachBaseContext(base.createConfigurationContext(configuration));
    }

    private String version() {
        SharedPreferences preferences = getSharedPreferences("my_family_settings", MODE_PRIVATE);
        // Joined into a string such as "en1.0system", so a change to any one setting changes the
        // whole value.
        return preferences.getString("language", "en") + preferences.getFloat("text_scale", 1f)
            + preferences.getString("theme", "system");
    }

    @Override
    protected void onCreate(Bundle state) {
        // setTheme has to run before super.onCreate to take effect.
        if (ThemeColors.isDark(this)) setTheme(R.style.AppTheme_Dark);
        super.onCreate(state);
        settingsVersion = version();
        FamilyWindowInsets.install(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!(this instanceof CallsOnlyActivity)) {
            if (CallsOnlyLock.shouldRestrict(this)) {
                startActivity(new Intent(this, CallsOnlyActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
                return;
            }
        }
        // recreate runs attachBaseContext again, so the new settings apply.
        if (settingsVersion != null && !settingsVersion.equals(version())) recreate();
    }
}
