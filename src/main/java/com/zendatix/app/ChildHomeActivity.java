/*
 * The child phone's home screen once setup is complete. It shows whether location sharing is
 * running, in words taken from LocationTrackingService.blockedReason, and leads to the safety
 * center and the child settings; the edition adds its own child entries below. Every resume asks
 * the tracker to start again, so a permission granted meanwhile takes effect at once.
 */
package com.zendatix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ChildHomeActivity extends FamilyActivity {
    private TextView status;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = page(this);
        SafetyCenterActivity.text(root, getString(R.string.child_monitoring_status), 26);
        status = SafetyCenterActivity.text(root, "", 18);
        SafetyCenterActivity.button(root, R.string.safety_center,
                () -> startActivity(new Intent(this, SafetyCenterActivity.class)));
        SafetyCenterActivity.button(root, R.string.child_settings,
                () -> startActivity(new Intent(this, ChildSettingsActivity.class)));
        EditionFeatures.addChild(this, root);
    }

    /**
     * The scrolling column the child-side screens are built in, already set as the content view.
     */
    static LinearLayout page(Activity activity) {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(45, 40, 45, 40);
        scroll.addView(root);
        activity.setContentView(scroll);
        return root;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocationTrackingService.startIfReady(this);
        String reason = LocationTrackingService.blockedReason(this);
        status.setText(reason == null ? "Location sharing is on. Your family can see where this phone is."
                : "location_permission".equals(reason)
                ? "Location sharing is paused: allow location access for this app."
                : "Location sharing is paused: the location notice is hidden. Turn this app's notifications back on.");
    }
}
