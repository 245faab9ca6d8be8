/*
 * Walks a freshly paired child phone through its setup steps, each shown with its state: location
 * disclosure then the location permissions (background location as a second request on Android 10
 * and later), usage disclosure then the usage-access settings, notifications, and device controls.
 * The steps are redrawn on every resume and permission result. Finish is enabled once
 * MonitoringConsent.ready reports both child consents; it marks setup complete in the device
 * preferences, starts location tracking and replaces the task with ChildHomeActivity.
 */
package com.zendatix.app;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;

public class ChildSetupActivity extends FamilyActivity {
    private static final int FOREGROUND_LOCATION = 1, BACKGROUND_LOCATION = 2, NOTIFICATIONS = 3;
    private LinearLayout steps;
    private Button finishButton;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = ChildHomeActivity.page(this);
        SafetyCenterActivity.text(root, getString(R.string.child_safety_permissions), 26);
        steps = new LinearLayout(this);
        steps.setOrientation(LinearLayout.VERTICAL);
        root.addView(steps);
        finishButton = new Button(this);
        finishButton.setText("Finish setup");
        finishButton.setOnClickListener(v -> complete());
        root.addView(finishButton);
    }

    @Override
    protected void onResume() {
        super.onResume();
        render();
    }

    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean foregroundLocation() {
        return granted(Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private void render() {
        steps.removeAllViews();
        step("Location sharing", MonitoringConsent.accepted(this, "location", true)
                && foregroundLocation() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)), "Allow location", this::location);
        step(getString(R.string.usage_access), MonitoringConsent.accepted(this, "usage", true)
                && DeviceSafetyRunner.usageAccess(this), "Allow usage access", this::usage);
        step("Notifications", (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(Manifest.permission.POST_NOTIFICATIONS))
                && MonitoringConsent.notificationsVisible(this), "Allow notifications",
                this::notifications);
        step("Device controls", getSystemService(DevicePolicyManager.class)
                .isAdminActive(FamilyDeviceAdmin.component(this)), getString(R.string.controls_setup),
                () -> DeviceControlSetup.show(this));
        finishButton.setEnabled(MonitoringConsent.ready(this, true));
    }

    private void step(String name, boolean done, String action, Runnable run) {
        SafetyCenterActivity.text(steps, name + ": " + (done ? "done" : "needed"), 18).setPadding(0, 24, 0, 4);
        Button button = new Button(this);
        button.setText(action);
        button.setOnClickListener(v -> run.run());
        steps.addView(button);
    }

    /**
     * Runs again from the disclosure's accept button when consent was missing. Android 11 and
     * later refuse background location in the same request as foreground location, so it is asked
     * for afterwards.
     */
    private void location() {
        if (!MonitoringConsent.ensure(this, "location", true, this::location)) return;
        if (!foregroundLocation()) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, FOREGROUND_LOCATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, BACKGROUND_LOCATION);
        }
        render();
    }

    private void usage() {
        Runnable go = () -> { render(); startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)); };
        if (MonitoringConsent.ensure(this, "usage", true, go)) go.run();
    }

    /**
     * Android 13 and later ask for the permission first; otherwise the app's notification
     * settings are opened, where a hidden location notice can be shown again.
     */
    private void notifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS);
        } else {
            startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == FOREGROUND_LOCATION && foregroundLocation()) location();
        else render();
    }

    private void complete() {
        getSharedPreferences("my_family_device", MODE_PRIVATE).edit()
                .putBoolean("child_setup_complete", true).apply();
        LocationTrackingService.startIfReady(this);
        startActivity(new Intent(this, ChildHomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
