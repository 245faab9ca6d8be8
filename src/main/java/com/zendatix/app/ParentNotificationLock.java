/*
 * Lets a parent holding a PIN keep the app's notification permission force-granted, on a device
 * where the app is device owner and runs Android 13 or later. provision stores a salt and PBKDF2
 * verifier tied to the current monitoring owner and switches protection on. authenticate checks a
 * PIN against the verifier with a failure counter and cooldown. setEnabled and changePin both call
 * authenticate first and then update the preferences or the policy. restore reapplies the grant
 * while protection is on, and addSettings and show build the parent dialog that drives these
 * calls; the mutating methods are static synchronized, so they run one at a time.
 */
package com.zendatix.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class ParentNotificationLock {
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static final long COOLDOWN_MS = 5 * 60 * 1000L;
    /**
     * Used both to check stored verifiers and to derive new ones, so changing it makes existing
     * verifiers stop matching.
     */
    static final int ITERATIONS = 120_000;
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("parent_notification_lock", Context.MODE_PRIVATE); }
    /**
     * Counts as configured only when the stored owner equals the current monitoring owner and a
     * verifier is stored, so a change of owner leaves the lock unconfigured until provision runs
     * again.
     */
    static boolean configured(Context c) { String o=KeywordMonitoring.owner(c); return !o.isEmpty() && o.equals(prefs(c).getString("owner","")) && !prefs(c).getString("verifier","").isEmpty(); }
    static boolean enabled(Context c) { return configured(c) && prefs(c).getBoolean("enabled", false); }
    /**
     * Throws one message for API below 33, a missing service, or the app not being device owner;
     * callers rely on this to stop before changing anything.
     */
    private static DevicePolicyManager manager(Context c){DevicePolicyManager m=c.getSystemService(DevicePolicyManager.class); if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU||m==null||!m.isDeviceOwnerApp(c.getPackageName()))throw new IllegalStateException("Managed-device enrollment and Android 13 or later are required."); return m;}
    // Protection forces the notification permission granted; otherwise it returns to the user-controlled default.
    private static void apply(Context c, boolean enabled){
        DevicePolicyManager m=manager(c); int value=enabled?DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED:DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT;
        // The set call's result, the state read back, and (when enabling) the app's own permission
        // check must all agree; any mismatch throws so callers can roll back.
        if(!m.setPermissionGrantState(FamilyDeviceAdmin.component(c),c.getPackageName(),Manifest.permission.POST_NOTIFICATIONS,value)||m.getPermissionGrantState(FamilyDeviceAdmin.component(c),c.getPackageName(),Manifest.permission.POST_NOTIFICATIONS)!=value||(enabled&&c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED))throw new IllegalStateException("Android did not confirm the notification setting.");
    }
    static synchronized void provision(Context c, String salt, String verifier){
        manager(c); if(KeywordMonitoring.owner(c).isEmpty()||!MonitoringConsent.ready(c,true))throw new IllegalStateException("Set up this child's monitoring first.");
        // The salt must decode to 16 bytes and the verifier to 32, the length of derive's 256-bit
        // key. commit is synchronous, so a failed save throws before the policy is touched.
        if(Base64.decode(salt,Base64.NO_WRAP).length!=16||Base64.decode(verifier,Base64.NO_WRAP).length!=32)throw new IllegalArgumentException("Invalid PIN verifier");
        if(!prefs(c).edit().putString("owner",KeywordMonitoring.owner(c)).putString("salt",salt).putString("verifier",verifier).putBoolean("enabled",true).remove("failures").remove("blocked_until").commit())throw new IllegalStateException("Could not save parent protection.");
        apply(c,true);
    }
    /**
     * Failures are only logged, so callers do not have to handle policy errors.
     */
    static void restore(Context c){if(!enabled(c))return;try{apply(c,true);}catch(RuntimeException re){Log.w("MyFamily","Notification protection needs attention",re);}}
    /**
     * clearPassword wipes the spec's own copy of the PIN; the caller's array is zeroed separately
     * in show.
     */
    private static byte[] derive(char[] pin,byte[] salt)throws Exception{PBEKeySpec s=new PBEKeySpec(pin,salt,ITERATIONS,256);try{return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(s).getEncoded();}finally{s.clearPassword();}}
    // Five wrong PINs in a row lock further attempts for the cooldown period.
    static synchronized void authenticate(Context c,char[] pin)throws Exception{
        // While now is before blocked_until, attempts are refused without checking the PIN or
        // counting them.
        if(!configured(c))throw new IllegalStateException("Parent protection is not configured."); SharedPreferences p=prefs(c); long now=System.currentTimeMillis(); if(now<p.getLong("blocked_until",0))throw new SecurityException("Too many attempts. Try again in five minutes.");
        // Compares in constant time. Each miss increments the counter; on the fifth, f = 5, the
        // counter returns to 0 and blocked_until becomes now plus 300000 ms, so after the cooldown
        // five more tries are allowed. A correct PIN clears both keys.
        byte[] actual=derive(pin,Base64.decode(p.getString("salt",""),Base64.NO_WRAP)); if(!MessageDigest.isEqual(actual,Base64.decode(p.getString("verifier",""),Base64.NO_WRAP))){int f=p.getInt("failures",0)+1;p.edit().putInt("failures",f<5?f:0).putLong("blocked_until",f>=5?now+COOLDOWN_MS:0).commit();throw new SecurityException(f>=5?"Too many attempts. Try again in five minutes.":"Incorrect parent PIN.");} p.edit().remove("failures").remove("blocked_until").commit();
    }
    /**
     * If applying the policy fails, the previous flag is written back and the exception rethrown,
     * keeping the stored flag in line with Android's actual state.
     */
    static synchronized void setEnabled(Context c,char[] pin,boolean enabled)throws Exception{authenticate(c,pin); boolean previous=prefs(c).getBoolean("enabled",false); if(!prefs(c).edit().putBoolean("enabled",enabled).commit())throw new IllegalStateException("Could not save setting."); try{apply(c,enabled);}catch(RuntimeException re){prefs(c).edit().putBoolean("enabled",previous).commit();throw re;}}
    /**
     * The old PIN is checked before the new one is validated. A new PIN gets a fresh random
     * 16-byte salt, while the enabled flag and the policy stay as they were.
     */
    static synchronized void changePin(Context c,char[] oldPin,char[] newPin)throws Exception{authenticate(c,oldPin); if(newPin.length<4||newPin.length>12)throw new IllegalArgumentException("Use 4 to 12 digits."); for(char x:newPin)if(x<'0'||x>'9')throw new IllegalArgumentException("Use digits only."); byte[] salt=new byte[16];new SecureRandom().nextBytes(salt); String verifier=Base64.encodeToString(derive(newPin,salt),Base64.NO_WRAP); if(!prefs(c).edit().putString("salt",Base64.encodeToString(salt,Base64.NO_WRAP)).putString("verifier",verifier).commit())throw new IllegalStateException("Could not save PIN.");}
    /**
     * Adds nothing unless the lock is configured for the current owner.
     */
    static void addSettings(Activity a, LinearLayout root){if(!configured(a))return; TextView status=new TextView(a); status.setText(enabled(a)?"Notifications are protected by your parent so MyFamily can keep reporting. Monitoring notices remain visible.":"Parent notification protection is off."); status.setTextSize(16); root.addView(status); Button b=new Button(a); b.setText("Parent notification lock"); b.setOnClickListener(v->show(a,status));root.addView(b);}
    /**
     * Numeric password input capped at 12 characters, matching changePin's upper limit, and kept
     * out of autofill.
     */
    private static EditText pinField(Activity a,String hint){EditText e=new EditText(a);e.setHint(hint);e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);return e;}
    /**
     * Positive and neutral listeners are attached on show so a failed attempt keeps the dialog
     * open with the error on the current-PIN field. That field is cleared right after it is read,
     * and the char arrays are zeroed in finally. turnOn is fixed when the dialog opens, and
     * dismissing clears all three fields.
     */
    private static void show(Activity a, TextView status){LinearLayout form=new LinearLayout(a);form.setOrientation(LinearLayout.VERTICAL);int pad=Math.round(a.getResources().getDisplayMetrics().density*20);form.setPadding(pad,0,pad,0);EditText pin=pinField(a,"Current parent PIN");form.addView(pin);EditText next=pinField(a,"New PIN (only to change PIN)");form.addView(next);EditText confirm=pinField(a,"Confirm new PIN");form.addView(confirm);boolean turnOn=!enabled(a);AlertDialog d=new AlertDialog.Builder(a).setTitle("Parent notification lock").setMessage("Only a parent with the PIN can change notification protection. Turning protection off allows Android's notification settings to be changed.").setView(form).setNegativeButton("Cancel",null).setNeutralButton("Change PIN",null).setPositiveButton(turnOn?"Protect notifications":"Remove protection",null).create();d.setOnShowListener(x->{Button b=d.getButton(AlertDialog.BUTTON_POSITIVE);b.setOnClickListener(v->{char[] p=pin.getText().toString().toCharArray();pin.setText("");try{setEnabled(a,p,turnOn);status.setText(turnOn?"Notifications are protected by your parent. Monitoring notices remain visible.":"Parent notification protection is off.");if(turnOn)LocationTrackingService.startIfReady(a);d.dismiss();}catch(Exception e){pin.setError(e.getMessage());}finally{Arrays.fill(p,'\0');}});Button c=d.getButton(AlertDialog.BUTTON_NEUTRAL);c.setOnClickListener(v->{char[] old=pin.getText().toString().toCharArray();char[] created=next.getText().toString().toCharArray();pin.setText("");try{if(!next.getText().toString().equals(confirm.getText().toString()))throw new IllegalArgumentException("New PINs do not match.");changePin(a,old,created);d.dismiss();}catch(Exception e){pin.setError(e.getMessage());}finally{Arrays.fill(old,'\0');Arrays.fill(created,'\0');}});});d.setOnDismissListener(x->{pin.setText("");next.setText("");confirm.setText("");});d.show();}
}
