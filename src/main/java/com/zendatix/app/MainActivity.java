/*
 * Pairs this phone as a child's phone, opened from the parent login screen's child-setup button.
 * It explains that a parent first opens Pair device for the child, then claims that pending
 * pairing with POST /pairing/claim on a background thread. A claim stores the same device values
 * as StartupActivity's automatic pairing and replaces the task with ChildSetupActivity; a failure
 * only changes the status line, so the claim can be tried again.
 */
package com.zendatix.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class MainActivity extends FamilyActivity {
    private TextView status;
    private Button pair;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = ChildHomeActivity.page(this);
        SafetyCenterActivity.text(root, "Set up a child's phone", 26);
        SafetyCenterActivity.text(root, "On a parent's phone, open the child's profile and choose "
                + "Pair device. Then tap Pair this phone here while the pairing is waiting.", 16);
        pair = new Button(this);
        pair.setText("Pair this phone");
        pair.setOnClickListener(v -> claim());
        root.addView(pair);
        status = SafetyCenterActivity.text(root, "", 16);
    }

    /**
     * Sends the same body as StartupActivity (model name and platform). getInt and getString
     * throw on a missing field, so nothing is stored unless all three values are present.
     */
    private void claim() {
        pair.setEnabled(false);
        status.setText("Pairing…");
        new Thread(() -> {
            try {
                JSONObject json = FamilyApi.request(this, "POST", "/pairing/claim",
                        new JSONObject().put("device_name", Build.MODEL).put("device_type", "android"),
                        false);
                int deviceId = json.getInt("device_id");
                int childId = json.getInt("child_id");
                String credential = json.getString("device_credential");
                getSharedPreferences("my_family_device", MODE_PRIVATE).edit()
                        .putInt("device_id", deviceId)
                        .putInt("child_id", childId)
                        .putString("device_credential", credential)
                        .putBoolean("child_mode", true)
                        .putBoolean("child_setup_complete", false)
                        .apply();
                runOnUiThread(() -> {
                    startActivity(new Intent(this, ChildSetupActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    status.setText("No pairing is waiting for this phone. Ask a parent to open "
                            + "Pair device for the child, then try again.");
                    pair.setEnabled(true);
                });
            }
        }, "child-pairing").start();
    }
}
