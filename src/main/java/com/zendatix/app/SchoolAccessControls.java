/*
 * Adds a school-hours section to a parent's device screen that shows whether all apps are unlocked
 * during school time and lets the parent toggle it. The toggle needs a configured school schedule
 * to turn on but can always be turned off. After a confirmation dialog, it sends a PATCH on a
 * background thread and calls the supplied refresh so the section is rebuilt with the new state.
 */
package com.zendatix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class SchoolAccessControls {
    static final String TITLE="Unlock all apps during school hours";
    static final String NOTE="During the selected school hours, this allows every app, including apps with individual blocks or daily limits. Saved limits resume outside school hours. A manual calls-only lock still applies. Requires MyFamily+ 0.2.19 or later on the child phone.";
    /**
     * Configured means both times are non-empty and school_days is a non-empty array; a missing
     * field counts as not configured.
     */
    static boolean configured(JSONObject policy){return !policy.optString("school_start").isEmpty()&&!policy.optString("school_end").isEmpty()&&policy.optJSONArray("school_days")!=null&&policy.optJSONArray("school_days").length()>0;}
    static void add(Activity activity,LinearLayout root,JSONObject device,Runnable refresh){
        // A device without a policy object is treated as inactive and unconfigured.
        JSONObject policy=device.optJSONObject("policy")==null?new JSONObject():device.optJSONObject("policy");
        boolean active=policy.optBoolean("school_unlock_all",false);
        TextView heading=SafetyCenterActivity.text(root,"School app access",20); heading.setPadding(0,20,0,0);
        SafetyCenterActivity.text(root,active?"All apps allowed during school hours":"School app limits apply",16);
        if(configured(policy)) SafetyCenterActivity.text(root,FamilyTime.clock(policy.optString("school_start"))+"–"+FamilyTime.clock(policy.optString("school_end"))+" on selected school days",15);
        else SafetyCenterActivity.text(root,"Set school start/end times and days in Screen time first.",15);
        SafetyCenterActivity.text(root,NOTE,14); TextView result=SafetyCenterActivity.text(root,"",15);
        // Restoring is always allowed, but unlocking is enabled only when a schedule exists.
        Button save=new Button(activity);save.setText(active?"Restore school app limits":TITLE);save.setEnabled(active||configured(policy));root.addView(save);
        // The request sends !active, the state captured when the section was built, which is why
        // refresh must rebuild it. The button stays disabled after success until that rebuild and
        // is re-enabled only on failure. The isFinishing check skips UI updates once the activity
        // is closing.
        save.setOnClickListener(v->new AlertDialog.Builder(activity).setTitle(active?"Restore school app limits?":"Unlock all apps during school hours?").setMessage(active?"Saved school restrictions and individual app limits will apply again when the child phone syncs.":"Allow every app during the configured school hours each selected school day? Limits resume outside those hours. A manual calls-only lock stays in effect.").setNegativeButton("Cancel",null).setPositiveButton("Save",(dialog,which)->{save.setEnabled(false);result.setText("Saving…");new Thread(()->{try{FamilyApi.request(activity,"PATCH","/safety/device/"+device.optInt("device_id")+"/school-access",new JSONObject().put("school_unlock_all",!active),true);activity.runOnUiThread(()->{if(!activity.isFinishing()){result.setText("Saved. Applies when the child phone syncs.");refresh.run();}});}catch(Exception ignored){activity.runOnUiThread(()->{result.setText("Could not save. Please check the connection and try again.");save.setEnabled(true);});}},"school-app-access").start();}).show());
    }
}
