/*
 * Explains what the device controls need from the child's phone. On a child-mode device the
 * dialog also offers to ask Android to activate the app's device admin, which the screen lock
 * needs; on a parent's phone it only explains.
 */
package com.zendatix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;

final class DeviceControlSetup {
    static void show(Activity activity) {
        boolean child = activity.getSharedPreferences("my_family_device", Activity.MODE_PRIVATE)
                .getBoolean("child_mode", false);
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle(R.string.controls_setup)
                .setMessage(R.string.controls_setup_details);
        if (child) {
            dialog.setPositiveButton(R.string.lock_permission, (d, w) -> activity.startActivity(
                    new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, FamilyDeviceAdmin.component(activity))
                            .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getString(R.string.lock_explanation))));
            dialog.setNegativeButton(R.string.ui_013, null);
        } else {
            dialog.setNegativeButton(R.string.ui_278, null);
        }
        dialog.show();
    }
}
