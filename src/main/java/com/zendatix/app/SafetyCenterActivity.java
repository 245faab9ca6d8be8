/*
 * Builds the safety screen in one of two layouts, chosen by the device's child_mode flag. A child
 * device gets check-in, SOS and setup shortcuts. A parent device also lists safety events from the
 * server, with an active/archive switch, paging and review buttons. Network calls run on plain
 * background threads and post their results back with runOnUiThread. The sending and loading flags
 * keep one request of each kind in flight, and load keeps a cumulative cached array plus a
 * nextBefore cursor so older pages are appended rather than replacing the list.
 */
package com.zendatix.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SafetyCenterActivity extends FamilyActivity {
    private LinearLayout root;
    private TextView status;
    private Button folderButton;
    private LinearLayout content;
    /**
     * Set while a check-in or SOS post is running; a second tap returns early instead of sending a
     * duplicate event.
     */
    private boolean sending;
    /**
     * Guards load the same way and is cleared only by the UI-thread runnable posted from load's
     * finally block.
     */
    private boolean loading;
    private boolean child, archive;
    /**
     * The folder the list shows, which a failed load switches archive back to; reload is set when
     * a review ends while a load runs, so the list is fetched again once that load ends.
     */
    private boolean shownArchive, reload;
    /**
     * Every event fetched for the current folder so far. A fresh load replaces it, and paging
     * appends to it.
     */
    private JSONArray cached = new JSONArray();
    /**
     * Paging cursor taken from the last response's next_before_id; 0 means no older page was
     * reported, which hides the older-alerts button.
     */
    private int nextBefore;
    public void onCreate(Bundle s) { super.onCreate(s);
        child = getSharedPreferences("my_family_device", MODE_PRIVATE).getBoolean("child_mode", false);
        ScrollView sv=new ScrollView(this); root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(32,24,32,32); sv.addView(root);
        if(!child)ProfileMenu.add(this,root);
        text(root,getString(R.string.safety_center),26);text(root,getString(R.string.safety_disclosure),16);
        button(root,R.string.check_in,()->sendEvent("check_in"));
        button(root,R.string.sos,()->new AlertDialog.Builder(this).setTitle(R.string.sos).setMessage(R.string.sos_explain).setNegativeButton(R.string.ui_013,null).setPositiveButton(R.string.send,(d,w)->sendEvent("sos")).show());
        status=text(root,"",16);
        if(child){
            button(root,R.string.controls_setup,()->DeviceControlSetup.show(this));
            // The settings intent is wrapped in a Runnable so MonitoringConsent.ensure can receive
            // it; when ensure returns true, it is started right away.
            button(root,R.string.usage_access,()->{Runnable go=()->startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)); if(MonitoringConsent.ensure(this,"usage",true,go))go.run();});
            text(root,getString(R.string.policy_dependency),16);
        } else {
            // Flipping archive and calling load() restarts at the first page of the other folder,
            // because load(false) discards cached.
            folderButton=new Button(this); folderButton.setText("Open Archive"); folderButton.setOnClickListener(v->{archive=!archive; load();}); root.addView(folderButton);
            button(root,R.string.refresh,this::load);
            button(root,R.string.device_controls,()->startActivity(new Intent(this,DeviceSafetyActivity.class)));
            button(root,R.string.ui_142,()->startActivity(new Intent(this,PlacesActivity.class)));
        }
        content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); root.addView(content);
        button(root,R.string.ui_064,this::finish);
        // Only the parent layout creates folderButton, which load dereferences, so the event list
        // is fetched only when child is false.
        setContentView(sv); if(!child)load();
    }
    /**
     * A child device sends the stored device credentials from DeviceSafetyRunner, with kind added,
     * to the device endpoint; a parent sends just the kind to the member endpoint. On success a
     * parent reloads the list so the new event appears. Either outcome clears sending on the UI
     * thread.
     */
    private void sendEvent(String kind){
        if(sending)return; sending=true; status.setText(R.string.safety_loading);
        new Thread(()->{try{JSONObject body=child?DeviceSafetyRunner.credentials(this):new JSONObject(); body.put("kind",kind); FamilyApi.request(this,"POST",child?"/safety/device-event":"/safety/member-event",body,!child); runOnUiThread(()->{sending=false;status.setText(R.string.event_saved);if(!child)load();});}catch(Exception e){runOnUiThread(()->{sending=false;status.setText(R.string.safety_error);});}}).start();
    }
    private void load(){load(false);}
    /**
     * more=false starts over from the newest page of the chosen folder, while more=true asks for
     * events before nextBefore and appends them. For example, if the first response carries
     * next_before_id 40, the button sends before_id=40 and those results are added after the ones
     * already in cached.
     */
    private void load(boolean more){
        if(loading)return; loading=true; folderButton.setEnabled(false); status.setText(R.string.safety_loading);
        new Thread(()->{try{
            JSONObject body=FamilyApi.request(this,"GET","/safety/events?folder="+(archive?"archive":"active")+(more?"&before_id="+nextBefore:""),null,true);
            JSONArray fetched=body.getJSONArray("events"); if(!more)cached=new JSONArray(); for(int i=0;i<fetched.length();i++)cached.put(fetched.get(i));
            // The array is captured in a local so the UI lambda renders that object. optInt yields
            // 0 when next_before_id is absent, which ends paging.
            JSONArray events=cached; nextBefore=body.optInt("next_before_id",0);
            runOnUiThread(()->{
                // The whole list is redrawn from cached on every load, so appending a page
                // re-renders the earlier pages too.
                content.removeAllViews(); shownArchive=archive; status.setText(events.length()==0?(archive?"No archived alerts yet.":"All caught up. No alerts need review."):""); folderButton.setText(archive?"Back to active alerts":"Open Archive"); text(content,archive?"Safety alerts / Archive":"Needs review",22);
                for(int i=0;i<events.length();i++){
                JSONObject event=events.optJSONObject(i); if(event==null)continue; text(content,event.optString("name")+" · "+FamilyTime.timestamp(event.optString("created_at")),18).setPadding(0,30,0,6); text(content,event.optString("message"),16);
                // Shown only when both coordinates are present. The intent first targets the maps
                // app package named here and, if that is not installed, falls back to any viewer
                // for the same URL.
                if(!event.isNull("latitude")&&!event.isNull("longitude"))button(content,R.string.reported_location,()->{String uri="https://www.google.com/maps/search/?api=1&query="+event.optDouble("latitude")+","+event.optDouble("longitude"); Intent map=new Intent(Intent.ACTION_VIEW,Uri.parse(uri)).setPackage("com.google.android.apps.maps"); try{startActivity(map);}catch(ActivityNotFoundException e){startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(uri)));}});
                // Acknowledging posts to the event's id and then reloads from the first page, so
                // the item reappears as reviewed; a failure only changes the status text.
                if(event.optBoolean("acknowledged"))text(content,getString(R.string.reviewed),14); else button(content,R.string.mark_reviewed,()->new Thread(()->{try{FamilyApi.request(this,"POST","/safety/events/"+event.optInt("id")+"/acknowledge",new JSONObject(),true); runOnUiThread(()->{if(loading)reload=true;else load();});}catch(Exception e){runOnUiThread(()->status.setText(R.string.safety_error));}}).start());
                }
                if(nextBefore>0){Button older=new Button(this); older.setText("Load older alerts"); older.setOnClickListener(v->load(true)); content.addView(older);}
            });
            }catch(Exception e){runOnUiThread(()->{archive=shownArchive;status.setText(R.string.safety_error);});}finally{runOnUiThread(()->{loading=false;folderButton.setEnabled(true);if(reload){reload=false;load();}});}}).start();
    }
    /**
     * Returns the TextView so callers can pad it or update it later, as is done with status.
     */
    static TextView text(LinearLayout r,String s,int size){TextView t=new TextView(r.getContext()); t.setText(s); t.setTextSize(size); r.addView(t); return t;}
    static void button(LinearLayout r,int label,Runnable action){Button b=new Button(r.getContext()); b.setText(label); b.setOnClickListener(v->action.run()); r.addView(b);}
}
