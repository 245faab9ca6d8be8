/*
 * The child phone's "Automatic keyword alerts" screen. It says what the alerts cover, in the same
 * terms as the parents' status alerts screen, and shows this phone's state: the family device it
 * is paired as (KeywordMonitoring.owner) and the notification_monitoring_allowed flag, which
 * FamilyApplication switches off on every start. It only reports; nothing is turned on here.
 */
package com.zendatix.app;

import android.os.Bundle;
import android.widget.LinearLayout;

public class KeywordMonitoringActivity extends FamilyActivity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = ChildHomeActivity.page(this);
        SafetyCenterActivity.text(root, "Automatic keyword alerts", 26);
        SafetyCenterActivity.text(root, "Automatic checks cover selected chat notification previews "
                + "only. Hidden previews and outgoing messages are not checked. A match shows your "
                + "parents only a red or amber color and the report time. A keyword match alone does "
                + "not establish danger; no alert does not establish safety.", 16);
        String owner = KeywordMonitoring.owner(this);
        SafetyCenterActivity.text(root, owner.isEmpty() ? "This phone is not paired with a family."
                : "Paired as family device " + owner + ".", 16).setPadding(0, 24, 0, 0);
        boolean allowed = getSharedPreferences("my_family_device", MODE_PRIVATE)
                .getBoolean("notification_monitoring_allowed", false);
        SafetyCenterActivity.text(root, allowed ? "Notification checks are allowed on this phone."
                : "Notification checks are off on this phone.", 16);
        SafetyCenterActivity.button(root, R.string.ui_064, this::finish);
    }
}
