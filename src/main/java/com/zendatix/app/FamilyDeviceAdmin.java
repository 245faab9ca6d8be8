/*
 * The app's device-admin receiver, registered in the manifest with its policies in
 * res/xml/family_device_admin.xml. Screen lock, lock task, app suspension and permission policies
 * are all applied in its name. Samsung phones switch the backup service off once an app becomes
 * device owner, so on those the app turns it back on; a refusal is ignored.
 */
package com.zendatix.app;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

public class FamilyDeviceAdmin extends DeviceAdminReceiver {
    static ComponentName component(Context context) {
        return new ComponentName(context, FamilyDeviceAdmin.class);
    }

    static void allowSamsungBackupRestore(Context context) {
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) return;
        try {
            DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
            if (dpm != null && dpm.isDeviceOwnerApp(context.getPackageName()))
                dpm.setBackupServiceEnabled(component(context), true);
        } catch (RuntimeException ignored) {
        }
    }
}
