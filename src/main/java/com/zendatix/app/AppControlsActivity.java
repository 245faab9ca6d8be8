/*
 * Per-app controls for one child device (device_id extra): a scrolling screen with a back button
 * that hosts AppControlsPanel. The panel itself reads the optional package_name extra and opens
 * that app's limit editor once its list has loaded.
 */
package com.zendatix.app;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class AppControlsActivity extends FamilyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 24, 32, 32);
        scroll.addView(root);
        SafetyCenterActivity.button(root, R.string.ui_064, this::finish);
        new AppControlsPanel(this, root, getIntent().getIntExtra("device_id", -1));
        FlatControls.styleButtons(root);
        setContentView(scroll);
    }
}
