/*
 * The calls-only screen, also the target of the CallsOnlyHome alias that CallsOnlyLock makes the
 * home screen. It offers the phone app and the emergency dialer. On resume it enters lock task
 * mode while CallsOnlyLock.shouldRestrict holds; once the lock is no longer requested it leaves
 * lock task mode and hands over to StartupActivity in a fresh task.
 */
package com.zendatix.app;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;

public class CallsOnlyActivity extends FamilyActivity {
    private TextView status;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = ChildHomeActivity.page(this);
        SafetyCenterActivity.text(root, "Calls only", 26);
        SafetyCenterActivity.text(root, "A parent has limited this phone to calls. You can still "
                + "make phone calls and reach emergency services.", 16);
        add(root, "Phone", () -> CallsOnlyLock.dialIntent(this));
        add(root, "Emergency call", () -> CallsOnlyLock.emergencyIntent(this));
        status = SafetyCenterActivity.text(root, "", 16);
    }

    /**
     * The intent builders throw when their dialer is missing; the message then shows in the
     * status line.
     */
    private void add(LinearLayout root, String label, Callable<Intent> intent) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(v -> {
            try {
                startActivity(intent.call());
            } catch (Exception e) {
                status.setText(e.getMessage());
            }
        });
        root.addView(button);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (CallsOnlyLock.shouldRestrict(this)) {
            startLockTask();
        } else if (!CallsOnlyLock.requested(this)) {
            if (getSystemService(ActivityManager.class).getLockTaskModeState()
                    != ActivityManager.LOCK_TASK_MODE_NONE) stopLockTask();
            startActivity(new Intent(this, StartupActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }
    }
}
