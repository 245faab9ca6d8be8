/*
 * Builds a parent screen that lists family devices and lets the parent ring, lock or unlock each
 * one and edit its usage policy. onCreate has two modes: with a "member_type" extra it shows one
 * member's map panel and, for adults, stops after a settings note; otherwise, or for a child
 * member, it builds the device list and calls load. load fetches the devices on a worker thread,
 * keeps those matchesDevice accepts, attaches each one's command history, then renders cards on
 * the UI thread. command and editPolicy send their requests off the UI thread and report back
 * through the shared status view or the dialog's error view.
 */
package com.zendatix.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceSafetyActivity extends FamilyActivity {
    /**
     * Both views are assigned only on the list path, so load and render must never run on the
     * adult path, which returns before they exist.
     */
    private LinearLayout content; private TextView status;
    /**
     * Stays null unless the activity was opened for a member; the lifecycle overrides forward to
     * it only when it is set.
     */
    private MemberLocationPanel memberMap;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView scroll = new ScrollView(this); LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(32, 24, 32, 32); root.setFocusableInTouchMode(true); scroll.addView(root); root.requestFocus();
        if(getIntent().hasExtra("member_type")) {
            SafetyCenterActivity.button(root, R.string.ui_064, this::finish); SafetyCenterActivity.text(root,getIntent().getStringExtra("member_name"),26);
            memberMap = new MemberLocationPanel(this, root, getIntent().getStringExtra("member_type"), getIntent().getIntExtra("member_id",-1));
            // Any member type other than "child" gets a settings note and returns here, before the
            // device list is built and before load is ever called.
            if(!"child".equals(getIntent().getStringExtra("member_type"))) {
                // The defaults differ (-2 for the stored id, -1 for the extra), so a missing value
                // on either side never counts as the user's own entry.
                SafetyCenterActivity.text(root,"Phone settings",22); boolean own=getSharedPreferences("my_family_parent",MODE_PRIVATE).getInt("user_id",-2)==getIntent().getIntExtra("member_id",-1);
                SafetyCenterActivity.text(root,own?"Manage your location sharing and this phone's preferences in Profile & Settings.":"This adult manages their own phone settings and location sharing. Child app and phone restrictions do not apply to adult phones.",16);
                if(own) { new AdultLocationSharing(this,root,()->startActivity(new Intent(this,ParentDashboardActivity.class))); SafetyCenterActivity.button(root,R.string.ui_092,()->startActivity(new Intent(this,ProfileActivity.class))); }
                setContentView(scroll); return;
            }
        } else { ProfileMenu.add(this,root); SafetyCenterActivity.text(root,getString(R.string.device_controls),26); }
        // Both the general path and the child-member path reach this point.
        SafetyCenterActivity.text(root,getString(R.string.policy_dependency),16); SafetyCenterActivity.button(root,R.string.controls_setup,()->DeviceControlSetup.show(this));
        SafetyCenterActivity.button(root,R.string.refresh,this::load);
        status=SafetyCenterActivity.text(root,"",16); content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); root.addView(content);
        SafetyCenterActivity.button(root,R.string.ui_064,this::finish); setContentView(scroll); load();
    }

    private void load(){
        // The map panel is refreshed on every reload, including the Refresh button and the reload
        // after a saved policy.
        if(memberMap!=null){memberMap.refresh(); } status.setText(R.string.safety_loading);
        // One list request is followed by one command-history request per matching device, all run
        // in sequence on this thread; any failure stops the whole load, so nothing partial is
        // rendered and only the error text is shown.
        new Thread(()->{try{JSONArray source=FamilyApi.request(this,"GET","/safety/devices",null,true).getJSONArray("devices"); JSONArray filtered=new JSONArray();
        // The history is stored on the device object under "commands", which is where render reads
        // it.
        for(int i=0;i<source.length();i++){JSONObject device=source.getJSONObject(i);if(matchesDevice(getIntent(),device)){device.put("commands",FamilyApi.request(this,"GET","/safety/device/"+device.getInt("device_id")+"/commands",null,true).getJSONArray("commands"));filtered.put(device);}}
        // The activity may have finished while the requests ran, so the callback bails out.
        // Clearing content first keeps repeated loads from stacking duplicate cards.
        runOnUiThread(()->{if(isFinishing()||isDestroyed())return; status.setText(""); content.removeAllViews(); for(int i=0;i<filtered.length();i++)render(filtered.optJSONObject(i)); if(filtered.length()==0){status.setText(R.string.no_child_device);if(getIntent().hasExtra("member_type"))detailsButton(getIntent().getIntExtra("member_id",-1),getIntent().getStringExtra("member_name"));} FlatControls.styleButtons(content);});
        }catch(Exception unused){runOnUiThread(()->status.setText(R.string.safety_error));}}).start();
    }

    /**
     * Filters by child and device; a negative filter value means no filter. Devices missing a
     * field default to -2, so they never match a set filter. Example: child_id=5 with no device_id
     * keeps a device with child_id 5, drops one with 7, and drops one with no child_id.
     */
    static boolean matchesDevice(Intent intent, JSONObject device) {
        int childId = intent.getIntExtra("child_id", -1);
        if (intent.hasExtra("member_type")) {
            if (!"child".equals(intent.getStringExtra("member_type"))) return false;
            childId = intent.getIntExtra("member_id", -1);
            // In member mode an id below 1 rejects every device, whereas a missing child_id extra
            // in the general mode shows all devices.
            if (childId < 1) return false;
        }
        // Kept only if neither the child filter nor the device filter is set to a different value.
        int deviceId = intent.getIntExtra("device_id", -1); return !((childId>=0&&device.optInt("child_id",-2)!=childId)||(deviceId>=0&&device.optInt("device_id",-2)!=deviceId));
    }
    /** Opens ChildDetailActivity for the child, where its devices are named, removed and paired. */
    private void detailsButton(int childId,String childName){Button admin=new Button(this);admin.setText("Device details and pairing");admin.setOnClickListener(v->startActivity(new Intent(this,ChildDetailActivity.class).putExtra("child_id",childId).putExtra("child_name",childName)));content.addView(admin);}

    @Override protected void onResume(){super.onResume();if(memberMap!=null)memberMap.resume();}
    /**
     * The panel is paused before the activity's own pause, mirroring onResume, which resumes it
     * after.
     */
    @Override protected void onPause(){if(memberMap!=null)memberMap.pause();super.onPause();}
    @Override protected void onDestroy(){if(memberMap!=null)memberMap.destroy();super.onDestroy();}
    private String onOff(boolean value){return getString(value?R.string.on:R.string.off);}
    /**
     * Appends one card to content; null entries from the filtered array are skipped.
     */
    private void render(JSONObject device) {
        if(device==null)return; TextView title=SafetyCenterActivity.text(content,device.optString("name")+" · "+device.optString("device_name"),21); title.setPadding(0,25,0,12);
        SafetyCenterActivity.text(content,getString(R.string.capabilities)+"\n"+getString(R.string.managed_device)+": "+onOff(device.optBoolean("owner_enabled"))+"\n"+getString(R.string.usage_access)+": "+onOff(device.optBoolean("usage_enabled"))+"\n"+getString(R.string.screen_lock)+": "+onOff(device.optBoolean("admin_enabled"))+"\n"+getString(R.string.last_sync)+": "+(device.isNull("last_sync")?getString(R.string.never_synced):FamilyTime.timestamp(device.optString("last_sync"))),16);
        SafetyCenterActivity.button(content,R.string.ring_device,()->command(device,"ring"));
        // A missing phone_lock object is treated as an out-of-date child app; if it is present,
        // the state defaults to "unlocked".
        JSONObject phoneLock=device.optJSONObject("phone_lock");SafetyCenterActivity.text(content,"Calls-only restriction: "+(phoneLock==null?"Update child app and complete managed-device setup":phoneLock.optString("state","unlocked")),16);
        if(phoneLock==null||!phoneLock.optBoolean("capable"))SafetyCenterActivity.text(content,"Calls-only locking needs the updated child app enrolled as Android device owner. Screen-lock permission alone is insufficient.",15);
        // Lock is enabled only when phone_lock exists, reports capable, and the device has
        // owner_enabled. Unlock is always enabled so a restriction can always be lifted.
        Button lock=new Button(this);lock.setText("Lock — calls only");lock.setEnabled(phoneLock!=null&&phoneLock.optBoolean("capable")&&device.optBoolean("owner_enabled"));lock.setOnClickListener(v->command(device,"lock"));content.addView(lock);
        Button unlock=new Button(this);unlock.setText("Unlock");unlock.setOnClickListener(v->command(device,"unlock"));content.addView(unlock);
        // Member mode leaves out this link and the school-access controls below and instead embeds
        // the app-controls panel inline further down.
        if(!getIntent().hasExtra("member_type"))SafetyCenterActivity.button(content,R.string.app_controls_title,()->startActivity(new Intent(this,AppControlsActivity.class).putExtra("device_id",device.optInt("device_id"))));
        SafetyCenterActivity.button(content,R.string.policy_title,()->editPolicy(device));
        if(!getIntent().hasExtra("member_type"))SchoolAccessControls.add(this,content,device,this::load);
        SafetyCenterActivity.button(content,R.string.activity_apps,()->startActivity(new Intent(this,AppUsageActivity.class).putExtra("device_id",device.optInt("device_id")).putExtra("device_name",device.optString("name"))));
        if(getIntent().hasExtra("member_type")){detailsButton(device.optInt("child_id"),device.optString("name"));LinearLayout appControls=new LinearLayout(this);appControls.setOrientation(LinearLayout.VERTICAL);content.addView(appControls);new AppControlsPanel(this,appControls,device.optInt("device_id"));}
        // Any status outside the four known values is shown as failed. Any kind other than "ring",
        // including unlock, is labelled with the lock string.
        JSONArray rows=device.optJSONArray("commands"); if(rows!=null)for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i); String commandStatus=row.optString("status"); int state=commandStatus.equals("completed")?R.string.command_completed:commandStatus.equals("expired")?R.string.command_expired:commandStatus.equals("permission_required")?R.string.permissions_needed:commandStatus.equals("pending")?R.string.command_pending:R.string.command_failed; SafetyCenterActivity.text(content,(row.optString("kind").equals("ring")?getString(R.string.ring_device):getString(R.string.lock_device))+": "+getString(state),14);}
    }

    private void command(JSONObject device, String kind) {
        // This repeats the button's owner_enabled check, so a lock can't be sent for an unenrolled
        // device even if command is reached another way.
        if(kind.equals("lock")&&!device.optBoolean("owner_enabled")){status.setText("Managed-device enrollment is required for calls-only locking.");return;}
        // The request runs only after the dialog is confirmed. "Queued" reports that the server
        // accepted the command, not that the phone carried it out; the outcome appears in the
        // command history on the next load.
        new AlertDialog.Builder(this).setTitle(device.optString("name")).setMessage(kind.equals("lock")?"Restrict this phone to calls until a parent unlocks it?":kind.equals("unlock")?"Remove the manual calls-only restriction? Existing screen-time schedules still apply.":getString(R.string.command_confirm)).setNegativeButton(R.string.ui_013,null).setPositiveButton(R.string.send,(d,w)->new Thread(()->{try{FamilyApi.request(this,"POST","/safety/device/"+device.optInt("device_id")+"/command",new JSONObject().put("kind",kind),true);runOnUiThread(()->status.setText(R.string.command_queued));}catch(Exception unused){runOnUiThread(()->status.setText(R.string.safety_error));}}).start()).show();
    }

    /**
     * Adds a label and an edit box to the form; the box is single-line unless the label is
     * allowed_packages.
     */
    private EditText field(LinearLayout root, int labelRes, String value) { SafetyCenterActivity.text(root,getString(labelRes),15); EditText edit=new EditText(this); edit.setText(value); edit.setSingleLine(labelRes!=R.string.allowed_packages); root.addView(edit); return edit; }
    private void editPolicy(JSONObject device) {
        JSONObject policy=device.optJSONObject("policy");if(policy==null)policy=new JSONObject(); LinearLayout form=new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(25,10,25,10); ScrollView scroll=new ScrollView(this); scroll.addView(form);
        // A blank daily limit shows as empty. The bonus is shown only if its saved bonus_date
        // equals today in the policy's timezone; a bonus saved on an earlier day shows as 0.
        EditText limit=field(form,R.string.daily_minutes,policy.isNull("daily_minutes")?"":policy.optString("daily_minutes")); EditText bonus=field(form,R.string.bonus_minutes,LocalDate.now(ZoneId.of(policy.optString("timezone",ZoneId.systemDefault().getId()))).toString().equals(policy.optString("bonus_date"))?policy.optString("bonus_minutes","0"):"0");
        EditText down=field(form,R.string.downtime_start,policy.optString("downtime_start")); EditText downEnd=field(form,R.string.downtime_end,policy.optString("downtime_end"));
        EditText weekendDown=field(form,R.string.weekend_downtime_start,policy.optString("weekend_downtime_start")); EditText weekendDownEnd=field(form,R.string.weekend_downtime_end,policy.optString("weekend_downtime_end"));
        SafetyCenterActivity.text(form,"Weekend hours apply to Friday and Saturday nights. Leave both blank to use the regular bedtime every night.",14);
        EditText school=field(form,R.string.school_start,policy.optString("school_start")); EditText schoolEnd=field(form,R.string.school_end,policy.optString("school_end"));
        // Each time field is bound to its stored value through FamilyTime; on save the values are
        // read back with FamilyTime.value.
        FamilyTime.bind(down,policy.optString("downtime_start"));FamilyTime.bind(downEnd,policy.optString("downtime_end"));FamilyTime.bind(weekendDown,policy.optString("weekend_downtime_start"));FamilyTime.bind(weekendDownEnd,policy.optString("weekend_downtime_end"));FamilyTime.bind(school,policy.optString("school_start"));FamilyTime.bind(schoolEnd,policy.optString("school_end")); SafetyCenterActivity.text(form,getString(R.string.school_days),15); WeekdayPicker weekdays=new WeekdayPicker(this,policy.optJSONArray("school_days")); form.addView(weekdays);
        android.widget.CheckBox schoolApps=new android.widget.CheckBox(this); schoolApps.setText(SchoolAccessControls.TITLE); schoolApps.setChecked(policy.optBoolean("school_unlock_all",false)); form.addView(schoolApps); SafetyCenterActivity.text(form,SchoolAccessControls.NOTE,14);
        // packages starts as the saved allow-list, and every checkbox listener adds to or removes
        // from it, so on save it holds exactly what is ticked.
        EditText zone=field(form,R.string.policy_zone,policy.optString("timezone",ZoneId.systemDefault().getId())); Set<String> packages=new HashSet<>(); JSONArray savedPackages=policy.optJSONArray("allowed_packages"); if(savedPackages!=null)for(int i=0;i<savedPackages.length();i++)packages.add(savedPackages.optString(i));
        SafetyCenterActivity.text(form,getString(R.string.allowed_apps),18);SafetyCenterActivity.text(form,getString(R.string.allowed_apps_note),14); JSONArray apps=device.optJSONArray("apps"); Set<String> seen=new HashSet<>();
        // seen records each package that has a checkbox from the device's app list.
        if(apps!=null)for(int i=0;i<apps.length();i++){JSONObject app=apps.optJSONObject(i); if(app==null)continue; String packageName=app.optString("package_name");seen.add(packageName);android.widget.CheckBox check=new android.widget.CheckBox(this);check.setText(app.optString("name",packageName));check.setChecked(packages.contains(packageName));check.setOnCheckedChangeListener((v,checked)->{if(checked)packages.add(packageName);else packages.remove(packageName);});form.addView(check);}
        // Saved packages that the device no longer reports still get a pre-ticked checkbox
        // labelled with the package name, so they stay allowed unless the parent unticks them.
        for(String packageName:new HashSet<>(packages)) if(!seen.contains(packageName)){android.widget.CheckBox check=new android.widget.CheckBox(this);check.setText(packageName);check.setChecked(true);check.setOnCheckedChangeListener((v,checked)->{if(checked)packages.add(packageName);else packages.remove(packageName);});form.addView(check);} 
        TextView error=SafetyCenterActivity.text(form,"",15);
        // The positive listener is attached after show() so that a click doesn't dismiss the
        // dialog on its own; the dialog then closes only after a successful save.
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle(R.string.policy_title).setView(scroll).setNegativeButton(R.string.ui_013,null).setPositiveButton(R.string.ui_014,null).create();dialog.show();
        // A blank limit means no limit, while an explicit 0 is rejected. Both values must lie
        // within 0 to 1440, the number of minutes in a day. A blank or non-numeric bonus throws.
        // Every thrown exception ends in the policy_invalid message.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{JSONObject body=new JSONObject(); String raw=limit.getText().toString().trim(); int minutes=raw.isEmpty()?0:Integer.parseInt(raw); int extra=Integer.parseInt(bonus.getText().toString().trim()); if(minutes<0||minutes>1440||!raw.isEmpty()&&minutes==0||extra<0||extra>1440)throw new Exception();
        body.put("daily_minutes",raw.isEmpty()?JSONObject.NULL:minutes); body.put("bonus_minutes",extra);
        // bonus_date is set to today in the chosen zone, which ties the bonus to one day and
        // matches how the form reads it back. An unknown zone id throws and counts as invalid.
        ZoneId selectedZone=ZoneId.of(zone.getText().toString().trim()); body.put("timezone",selectedZone.getId()); body.put("bonus_date",LocalDate.now(selectedZone).toString());
        // The two arrays are parallel and paired: even indices are starts and odd indices are
        // their ends.
        String[] keys={"downtime_start","downtime_end","school_start","school_end","weekend_downtime_start","weekend_downtime_end"};EditText[] fields={down,downEnd,school,schoolEnd,weekendDown,weekendDownEnd};String[] values=new String[keys.length];
        // Times must be 24-hour HH:mm. Each start/end pair must be both blank or both set and must
        // differ. Example: 22:00–22:00 is rejected, while 22:00–07:00 passes because a span
        // crossing midnight isn't rejected.
        for(int i=0;i<keys.length;i++){values[i]=FamilyTime.value(fields[i]);if(!values[i].isEmpty()&&!values[i].matches("([01][0-9]|2[0-3]):[0-5][0-9]"))throw new Exception();body.put(keys[i],values[i]);}for(int i=0;i<keys.length;i+=2)if(values[i].isEmpty()!=values[i+1].isEmpty()||!values[i].isEmpty()&&values[i].equals(values[i+1]))throw new Exception();
                // values[2] is school_start, so unlocking apps at school needs school hours and at
                // least one day; this case shows its own message and leaves the button enabled.
                body.put("school_days",weekdays.selectedDays()); if(schoolApps.isChecked()&&(values[2].isEmpty()||weekdays.selectedDays().length()==0)){error.setText("Choose school start/end times and at least one school day first.");return;} body.put("school_unlock_all",schoolApps.isChecked());
        // The button is disabled so a second tap can't send a duplicate PUT while the first is in
        // flight.
        body.put("allowed_packages",new JSONArray(packages)); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        // On success the dialog closes and load refreshes the cards. On failure the dialog stays
        // open with the user's edits intact, and the button is re-enabled so they can retry.
        new Thread(()->{try{FamilyApi.request(this,"PUT","/safety/device/"+device.optInt("device_id")+"/policy",body,true);runOnUiThread(()->{dialog.dismiss();load();Toast.makeText(this,R.string.policy_saved,Toast.LENGTH_LONG).show();});}catch(Exception unused){runOnUiThread(()->{error.setText(R.string.safety_error);dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);});}}).start();
        }catch(Exception validation){error.setText(R.string.policy_invalid);} }); }
}
