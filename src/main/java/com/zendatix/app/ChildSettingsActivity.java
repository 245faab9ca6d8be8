/*
 * Settings reachable from the child's home screen: an explanation of what the child can change
 * here, the parent notification lock once a parent has provisioned it, and a back button.
 */
package com.zendatix.app;

import android.os.Bundle;
import android.widget.LinearLayout;

public class ChildSettingsActivity extends FamilyActivity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = ChildHomeActivity.page(this);
        SafetyCenterActivity.text(root, getString(R.string.child_settings), 26);
        SafetyCenterActivity.text(root, getString(R.string.child_settings_info), 16);
        ParentNotificationLock.addSettings(this, root);
        SafetyCenterActivity.button(root, R.string.ui_064, this::finish);
    }
}
