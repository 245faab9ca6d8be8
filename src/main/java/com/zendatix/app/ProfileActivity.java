/*
 * Builds an account and settings screen in code, as one vertical list inside a scroll view.
 * Sections cover the profile, account actions, appearance, edition features and parent sign-out.
 * loadProfile fetches the account on a background thread into profile, which editProfile needs
 * before it opens its form. Server changes go through save, which disables the dialog's confirm
 * button during the request and re-enables it on failure. Local choices are stored in
 * "my_family_settings", and some call recreate so the screen redraws with the new value. The
 * profile photo is a downscaled JPEG kept in the app's files directory.
 */
package com.zendatix.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Account management and phone-local appearance choices. Server-backed profile
 * edits require re-entering the current password.
 */
public class ProfileActivity extends FamilyActivity {
    /**
     * Holds the same "my_family_settings" preferences that ParentSession reads for security_mode
     * and security_minutes.
     */
    private SharedPreferences settings;
    private ImageView photo;
    private TextView account;
    private LinearLayout root;
    /**
     * Stays null until loadProfile succeeds. editProfile starts a reload instead of opening its
     * form while it is null.
     */
    private JSONObject profile;
    private AdultLocationSharing sharingControl;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        settings = getSharedPreferences("my_family_settings", Context.MODE_PRIVATE);

        ScrollView scroll = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(35, 25, 35, 40);
        scroll.addView(root);

        // This first button only closes the screen.
        button(getString(R.string.ui_064), ProfileActivity.this::finish);

        heading(getString(R.string.ui_092));
        photo = new ImageView(this);
        photo.setAdjustViewBounds(true);
        photo.setMaxHeight(220);
        root.addView(photo);
        showPhoto();
        account = new TextView(this);
        account.setTextSize(20);
        account.setText(getString(R.string.ui_237));
        root.addView(account);
        button(getString(R.string.ui_238), this::editProfile);
        // Request code 721 is the one onActivityResult accepts. Results with any other code are
        // ignored there.
        button(getString(R.string.ui_239), () -> {
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(picker, 721);
        });
        // The result of delete is ignored, so tapping this with no stored photo just clears the
        // view.
        button(getString(R.string.ui_240), () -> {
            new java.io.File(getFilesDir(), "profile-photo.jpg").delete();
            photo.setImageDrawable(null);
        });
        note(getString(R.string.ui_241));
        sharingControl = new AdultLocationSharing(this, root, () ->
                startActivity(new Intent(this, ParentDashboardActivity.class)));

        heading(getString(R.string.ui_242));
        button(getString(R.string.parent_invite), () -> startActivity(
                new Intent(this, ParentAccountActivity.class)
                        .putExtra("invite", true)));
        button(getString(R.string.ui_243), this::changePassword);
        button(getString(R.string.account_delete), this::requestAccountDeletion);
        button(getString(R.string.privacy_support), () -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://service.example/privacy")));
            } catch (android.content.ActivityNotFoundException e) {
                info(getString(R.string.privacy_support),
                        "support@service.example");
            }
        });
        button(getString(R.string.security_options), this::securityOptions);
        button(getString(R.string.ui_245), () -> info(getString(R.string.ui_245),
                getString(R.string.ui_246)));
        button(getString(R.string.ui_247), () -> info(getString(R.string.ui_247),
                getString(R.string.ui_248)));

        heading(getString(R.string.ui_249));
        button(getString(R.string.ui_250), () -> choose(getString(R.string.ui_250),
                new String[]{getString(R.string.ui_251), getString(R.string.ui_252),
                        getString(R.string.ui_253), getString(R.string.ui_254)},
                new String[]{"en", "es", "fr", "de"}, "language", "en", true));
        // The setting's change callback does nothing here.
        root.addView(MeasurementUnits.createSetting(this, () -> { }));
        // Maps the stored scale to a list position: 1 selects item 0, 1.15 selects item 1, and any
        // other value selects item 2. The values array follows the label order, so picking item 2
        // stores 1.30. recreate redraws the screen at the new size.
        button(getString(R.string.ui_255), () -> {
            float current = settings.getFloat("text_scale", 1f);
            new AlertDialog.Builder(this).setTitle(getString(R.string.ui_255))
                    .setSingleChoiceItems(new String[]{getString(R.string.ui_256), getString(R.string.ui_257), getString(R.string.ui_258)}, current == 1f ? 0 : current == 1.15f ? 1 : 2, (d, w) -> {
                        float[] values = {1f, 1.15f, 1.30f};
                        settings.edit().putFloat("text_scale", values[w]).apply();
                        d.dismiss(); recreate();
                    }).setNegativeButton(getString(R.string.ui_013), null).show();
        });
        // The theme choice is only offered on Android 10 (API 29) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            button(getString(R.string.ui_259), () -> choose(getString(R.string.ui_259),
                    new String[]{getString(R.string.ui_260), getString(R.string.ui_261), getString(R.string.ui_262)},
                    new String[]{"system", "light", "dark"}, "theme", "system", true));
        }
        // redraw is false here, so choosing a start screen saves the value without recreating this
        // screen.
        button(getString(R.string.ui_263), () -> choose(getString(R.string.ui_263),
                new String[]{getString(R.string.ui_099), getString(R.string.ui_100), getString(R.string.ui_101)},
                new String[]{"family", "map", "places"}, "start_screen", "family", false));

        heading(getString(R.string.ui_264));
        EditionFeatures.addProfile(this, root);
        button(getString(R.string.ui_268), () -> info(getString(R.string.ui_268),
                getString(R.string.ui_269) + getString(R.string.ui_271)));

        heading(getString(R.string.ui_273));
        button(getString(R.string.ui_274), () -> startActivity(
                new Intent(this, ParentDashboardActivity.class)));
        note(getString(R.string.ui_275));
        // Sign-out runs only after confirmation. The new login screen clears the task, so Back
        // cannot return to this account screen.
        button(getString(R.string.ui_276), () -> new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ui_277))
                .setNegativeButton(getString(R.string.ui_013), null)
                .setPositiveButton(getString(R.string.ui_276), (d, w) -> {
                    ParentSession.signOut(this);
                    startActivity(new Intent(this, ParentLoginActivity.class)
                            .putExtra("startup_checked", true)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }).show());

        // Runs after every button has been added to root.
        FlatControls.styleButtons(root);
        setContentView(scroll);
        // Called last because its callbacks write to account, which must exist by then.
        loadProfile();
    }

    /**
     * Shows the three security modes. The list order must match values, because the chosen
     * position indexes into it.
     */
    private void securityOptions() {
        String[] values = {"unlocked", "always", "timed"};
        String current = settings.getString("security_mode", "unlocked");
        // An unknown stored mode gives -1, and AlertDialog then shows no item selected.
        int selected = Arrays.asList(values).indexOf(current);
        new AlertDialog.Builder(this).setTitle(R.string.security_options)
                .setSingleChoiceItems(new String[]{getString(R.string.security_unlocked),
                        getString(R.string.security_always), getString(R.string.security_timed)},
                        selected, (dialog, which) -> {
                            dialog.dismiss();
                            // "unlocked" and "always" are saved at once. background sets the
                            // unlock flag, so under "always" the next check needs a fresh unlock.
                            if (which != 2) {
                                settings.edit().putString("security_mode", values[which]).apply();
                                ParentSession.background(this);
                                return;
                            }
                            // The timed mode is saved only after a valid number of minutes is
                            // entered. Cancelling the minutes dialog keeps the previous mode.
                            EditText minutes = new EditText(this);
                            minutes.setInputType(InputType.TYPE_CLASS_NUMBER);
                            minutes.setText(String.valueOf(
                                    settings.getLong("security_minutes", 30)));
                            minutes.setHint(R.string.security_minutes);
                            AlertDialog edit = new AlertDialog.Builder(this)
                                    .setTitle(R.string.security_minutes).setView(minutes)
                                    .setNegativeButton(R.string.ui_013, null)
                                    .setPositiveButton(R.string.ui_278, null).create();
                            // The positive button's listener is replaced after the dialog is
                            // shown, so invalid input keeps the dialog open instead of closing it.
                            edit.setOnShowListener(v -> edit.getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setOnClickListener(button -> {
                                        try {
                                            long count = Long.parseLong(minutes.getText()
                                                    .toString());
                                            // Allowed range is 1 to 525,600 minutes, which is 365
                                            // days of 1,440 minutes each. Text that won't parse
                                            // and out-of-range values both reach the same error
                                            // message.
                                            if (count < 1 || count > 525_600) {
                                                throw new NumberFormatException();
                                            }
                                            settings.edit().putString("security_mode", "timed")
                                                    .putLong("security_minutes", count).apply();
                                            ParentSession.background(this);
                                            edit.dismiss();
                                        } catch (NumberFormatException ignored) {
                                            minutes.setError(getString(R.string.security_minutes_error));
                                        }
                                    }));
                            edit.show();
                        }).setNegativeButton(R.string.ui_013, null).show();
    }

    private void heading(String text) {
        TextView label = new TextView(this); label.setText(text); label.setTextSize(23);
        label.setPadding(0, 25, 0, 10); root.addView(label);
    }

    private void note(String text) {
        TextView label = new TextView(this); label.setText(text); label.setTextSize(16);
        root.addView(label);
    }

    private void button(String text, Runnable action) {
        Button b = new Button(this); b.setText(text); b.setOnClickListener(v -> action.run());
        root.addView(b);
    }

    private void info(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(getString(R.string.ui_278), null).show();
    }

    /**
     * Shows a switch preset from the stored boolean, using fallback when the key is missing. Each
     * flip is written straight back to the same key.
     */
    private void toggle(String title, String key, boolean fallback) {
        Switch value = new Switch(this); value.setText(title); value.setChecked(settings.getBoolean(key, fallback));
        value.setPadding(0, 15, 0, 15);
        value.setOnCheckedChangeListener((v, checked) -> settings.edit().putBoolean(key, checked).apply());
        root.addView(value);
    }

    private void choose(String title, String[] labels, String[] values, String key,
                        String fallback, boolean redraw) {
        // If the stored value is not in values, the first option is shown as selected.
        int selected = Arrays.asList(values).indexOf(settings.getString(key, fallback));
        new AlertDialog.Builder(this).setTitle(title).setSingleChoiceItems(labels, Math.max(0, selected),
                (d, w) -> {
                    settings.edit().putString(key, values[w]).apply(); d.dismiss();
                    // recreate applies settings such as language and theme that take effect when
                    // the screen is built.
                    if (redraw) recreate();
                }).setNegativeButton(getString(R.string.ui_013), null).show();
    }

    /**
     * Fetches the account off the UI thread. profile is assigned on the UI thread, where
     * editProfile reads it. On failure the account line shows an error and profile keeps its old
     * value.
     */
    private void loadProfile() {
        new Thread(() -> {
            try {
                JSONObject value = FamilyApi.request(this, "GET", "/users/me", null, true);
                runOnUiThread(() -> {
                    profile = value;
                    account.setText(value.optString("name") + getString(R.string.ui_111)
                            + value.optString("email"));
                });
            } catch (Exception e) {
                runOnUiThread(() -> account.setText(getString(R.string.ui_279)));
            }
        }).start();
    }

    private EditText field(LinearLayout form, String hint, boolean password) {
        EditText input = new EditText(this);
        input.setHint(hint);
        // Masks the entered text only when password is true.
        input.setInputType(password ? InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        form.addView(input);
        return input;
    }

    private void editProfile() {
        // Without a loaded profile, this only starts a reload, so the user has to tap again once
        // it arrives.
        if (profile == null) { loadProfile(); return; }
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(30, 0, 30, 0);
        EditText name = field(form, getString(R.string.ui_280), false); name.setText(profile.optString("name"));
        EditText email = field(form, getString(R.string.ui_281), false);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setText(profile.optString("email"));
        EditText password = field(form, getString(R.string.ui_282), true);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.ui_283)).setView(form)
                .setNegativeButton(getString(R.string.ui_013), null)
                .setPositiveButton(getString(R.string.ui_014), null).create();
        // Replacing the click listener after show keeps the dialog open when validation fails.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    String nameText = name.getText().toString().trim(); String emailText = email.getText().toString().trim();
                    // The trimmed name must not be empty. The email must match the platform email
                    // pattern.
                    if (nameText.isEmpty() || name.length() > 100) { name.setError(getString(R.string.ui_284)); return; }
                    if (!Patterns.EMAIL_ADDRESS.matcher(emailText).matches()) { email.setError(getString(R.string.ui_285)); return; }
                    try {
                        // The current password is sent with every profile change, as the class
                        // requires. A JSON error leaves the dialog open with nothing sent.
                        JSONObject body = new JSONObject().put("name", nameText).put("email", emailText)
                                .put("current_password", password.getText().toString());
                        save(dialog, "PATCH", "/users/me", body);
                    } catch (Exception ignored) { }
                }));
        dialog.show();
    }

    private void requestAccountDeletion() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(30, 0, 30, 0);
        TextView explanation = new TextView(this);
        explanation.setText(R.string.account_delete_info);
        form.addView(explanation);
        EditText password = field(form, getString(R.string.ui_286), true);
        // With saving off, the password is not restored from saved instance state.
        password.setSaveEnabled(false);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.account_delete).setView(form)
                .setNegativeButton(R.string.ui_013, null)
                .setPositiveButton(R.string.account_delete, null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    // An empty password is rejected here, before any request is made.
                    if (password.length() == 0) {
                        password.setError(getString(R.string.ui_286));
                        return;
                    }
                    final JSONObject body;
                    try {
                        body = new JSONObject().put("current_password",
                                password.getText().toString());
                    } catch (Exception e) {
                        return;
                    }
                    // Disabling the button while the request runs stops a second tap from sending
                    // it again.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    new Thread(() -> {
                        try {
                            FamilyApi.request(this, "POST",
                                    "/users/me/deletion-request", body, true);
                            // On success the password field is cleared. The confirmation dialog is
                            // skipped if the activity is already finishing.
                            runOnUiThread(() -> {
                                password.setText("");
                                dialog.dismiss();
                                if (!isFinishing()) {
                                    info(getString(R.string.account_delete),
                                            getString(R.string.account_delete_sent));
                                }
                            });
                        } catch (Exception e) {
                            // On failure the button is re-enabled so the user can try again.
                            runOnUiThread(() -> {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                Toast.makeText(this, R.string.account_delete_failed,
                                        Toast.LENGTH_LONG).show();
                            });
                        }
                    }, "account-deletion-request").start();
                }));
        dialog.show();
    }

    /**
     * Asks for the current password and the new one twice, all under one shared show-password
     * checkbox.
     */
    private void changePassword() {
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(30, 0, 30, 0);
        EditText current = field(form, getString(R.string.ui_286), true);
        EditText next = field(form, getString(R.string.ui_287), true);
        EditText confirm = field(form, getString(R.string.ui_288), true);
        PasswordVisibility.add(form, current, next, confirm);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.ui_243)).setView(form)
                .setNegativeButton(getString(R.string.ui_013), null)
                .setPositiveButton(getString(R.string.ui_014), null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    // The new password must be 12 to 256 characters long. It must match the
                    // confirmation before anything is sent.
                    if (next.length() < 12 || next.length() > 256) { next.setError(getString(R.string.ui_289)); return; }
                    if (!next.getText().toString().equals(confirm.getText().toString())) {
                        confirm.setError(getString(R.string.ui_290)); return;
                    }
                    try { save(dialog, "POST", "/users/me/password",
                            new JSONObject().put("current_password", current.getText().toString())
                                    .put("new_password", next.getText().toString())); }
                    catch (Exception ignored) { }
                }));
        dialog.show();
    }

    /**
     * Sends one account change on a new thread, with the dialog's confirm button disabled until it
     * finishes.
     */
    private void save(AlertDialog dialog, String method, String path, JSONObject body) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        new Thread(() -> {
            try {
                FamilyApi.request(this, method, path, body, true);
                runOnUiThread(() -> {
                    dialog.dismiss();
                    // A successful password change signs out locally, which also stops location
                    // sharing. It then opens the login screen on a cleared task. Any other change
                    // reloads the profile to show the new values.
                    if ("/users/me/password".equals(path)) {
                        ParentSession.signOut(this);
                        Toast.makeText(this, "Password updated. Sign in again. Location sharing is paused.", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(this, ParentLoginActivity.class).putExtra("startup_checked", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                    } else {
                        loadProfile();
                        Toast.makeText(this, getString(R.string.ui_291), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                // On failure the button is re-enabled and the dialog stays open with its input.
                runOnUiThread(() -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    Toast.makeText(this, getString(R.string.ui_292), Toast.LENGTH_LONG).show(); });
            }
        }).start();
    }

    private void showPhoto() {
        java.io.File file = new java.io.File(getFilesDir(), "profile-photo.jpg");
        // When no photo file exists, the view is left as it is.
        if (file.isFile()) photo.setImageURI(Uri.fromFile(file));
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Handles only a successful result from the photo picker, and only when it carries a URI.
        if (request != 721 || result != RESULT_OK || data == null || data.getData() == null) return;
        new Thread(() -> {
            try {
                // The first pass reads only the image size, without decoding any pixels.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream input = getContentResolver().openInputStream(data.getData())) {
                    BitmapFactory.decodeStream(input, null, bounds);
                }
                // Doubles the sample size until the longer side, divided by it, is at most 512.
                // Example: 3000×2000 checks 3000, 1500 and 750, then stops at scale 8 (375).
                // Unreadable bounds give a negative size, which leaves scale at 1.
                int scale = 1; while (Math.max(bounds.outWidth, bounds.outHeight) / scale > 512) scale *= 2;
                BitmapFactory.Options decode = new BitmapFactory.Options(); decode.inSampleSize = scale;
                // The stream is opened again because the first pass has already read the previous
                // one.
                Bitmap bitmap; try (InputStream input = getContentResolver().openInputStream(data.getData())) {
                    bitmap = BitmapFactory.decodeStream(input, null, decode); }
                // A failed decode goes to the same error toast as an I/O failure.
                if (bitmap == null) throw new Exception();
                // Overwrites any existing photo with a JPEG at quality 85.
                try (OutputStream output = new java.io.FileOutputStream(new java.io.File(getFilesDir(), "profile-photo.jpg"))) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output); }
                // Clearing the drawable first makes the view reload the same file URI instead of
                // keeping the old image.
                runOnUiThread(() -> { photo.setImageDrawable(null); showPhoto(); });
            } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, getString(R.string.ui_293), Toast.LENGTH_SHORT).show()); }
        }).start();
    }
}
