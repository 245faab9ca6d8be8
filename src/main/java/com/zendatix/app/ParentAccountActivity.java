/*
 * One form serves three flows chosen by intent extras: inviting another parent, creating a family,
 * or joining one with a code. An invite requires a valid parent session both when the screen opens
 * and when the form is submitted. onCreate adds only the fields the chosen flow needs. send checks
 * them, builds a JSON body, posts it through FamilyApi on a worker thread, and reports the result
 * in the status line.
 */
package com.zendatix.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class ParentAccountActivity extends FamilyActivity {
    boolean invite;
    boolean createFamily;
    EditText name;
    EditText email;
    EditText code;
    EditText familyName;
    EditText password;
    EditText confirmPassword;
    TextView status;
    Button submit;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        invite = getIntent().getBooleanExtra("invite", false);
        // invite takes priority when both extras are set, so createFamily is always false for
        // invites.
        createFamily = !invite && getIntent().getBooleanExtra("create_family", false);
        // Returning right after finish stops the layout being built for an invalid session.
        if (invite && !ParentSession.isValid(this)) { finish(); return; }
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(40, 60, 40, 60);
        scroll.addView(root);

        TextView title = new TextView(this);
        title.setText(invite ? R.string.parent_invite : createFamily
                ? R.string.create_family : R.string.parent_join);
        title.setTextSize(26);
        root.addView(title);
        TextView explanation = new TextView(this);
        explanation.setText(invite ? R.string.parent_invite_info
                : createFamily ? R.string.create_family_info : R.string.parent_join_info);
        root.addView(explanation);

        email = field(root, R.string.ui_198, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Invites need only an email. The name, password and group fields exist only in the other
        // two modes, so they stay null for invites.
        if (!invite) {
            name = field(root, R.string.parent_name, InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            if (createFamily) {
                familyName = field(root, R.string.create_family_name, InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            } else {
                code = field(root, R.string.parent_code, InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
            password = field(root, R.string.parent_password, InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // With saving disabled, password text is left out of saved view state and not restored
            // when the activity is recreated.
            password.setSaveEnabled(false);
            confirmPassword = field(root, R.string.create_family_confirm,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            confirmPassword.setSaveEnabled(false);
            PasswordVisibility.add(root, password, confirmPassword);
        }
        Button privacy = new Button(this);
        privacy.setText(R.string.privacy_support);
        privacy.setOnClickListener(view -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://backend.example/privacy")));
            } catch (ActivityNotFoundException ignored) {
                // When no app can open the page, the support address is shown in a toast instead.
                Toast.makeText(this, "support@backend.example",
                        Toast.LENGTH_LONG).show();
            }
        });
        root.addView(privacy);
        submit = new Button(this);
        submit.setText(invite ? R.string.parent_invite
                : createFamily ? R.string.create_family : R.string.parent_join);
        root.addView(submit);
        status = new TextView(this);
        // The status line is selectable so that a generated invite code shown there can be copied.
        status.setTextIsSelectable(true);
        root.addView(status);
        submit.setOnClickListener(view -> send());
        Button back = new Button(this);
        back.setText(R.string.ui_064);
        back.setOnClickListener(view -> finish());
        root.addView(back);
        setContentView(scroll);
    }

    /**
     * Adds a single-line input with the given hint and input type to root and returns it so the
     * caller can keep a reference.
     */
    private EditText field(LinearLayout root, int hint, int input) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(input);
        root.addView(field);
        return field;
    }

    private void send() {
        // Checked again here because the session may have lapsed while the form was open.
        if (invite && !ParentSession.isValid(this)) { finish(); return; }
        JSONObject body = new JSONObject();
        try {
            String emailAddress = email.getText().toString().trim();
            // The trimmed address must match Android's email pattern. Otherwise the error shows on
            // the field and nothing is sent.
            if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                email.setError(getString(R.string.parent_email_error));
                return;
            }
            body.put("email", emailAddress);
            if (!invite) {
                // group is the family name when creating and the join code when joining, and it
                // must not be empty after trimming.
                EditText group = createFamily ? familyName : code;
                String groupValue = group.getText().toString().trim();
                // The name must not be blank, and its untrimmed length must be at most 100. A
                // family name may be up to 100 characters after trimming, while the join code has
                // no upper limit here. Passwords are measured untrimmed, so 11 characters fail and
                // 12 pass.
                if (name.getText().toString().trim().isEmpty() || name.length() > 100
                        || groupValue.isEmpty() || createFamily && groupValue.length() > 100
                        || password.length() < 12 || password.length() > 256) {
                    status.setText(R.string.parent_form_error);
                    return;
                }
                if (!password.getText().toString().equals(confirmPassword.getText().toString())) {
                    confirmPassword.setError(getString(R.string.create_family_mismatch));
                    return;
                }
                body.put("name", name.getText().toString().trim());
                body.put(createFamily ? "family_name" : "code", groupValue);
                body.put("password", password.getText().toString());
            }
        } catch (Exception ignored) { return; }
        // Submit stays disabled until a reply arrives, so repeated taps cannot send duplicate
        // requests.
        submit.setEnabled(false);
        status.setText(R.string.safety_loading);
        new Thread(() -> {
            try {
                // The final argument is true only for invitations; registering and joining pass
                // false.
                JSONObject result = FamilyApi.request(this, "POST",
                        invite ? "/auth/parent-invitations" : createFamily
                                ? "/auth/register" : "/auth/join-family", body, invite);
                runOnUiThread(() -> {
                    // A success that arrives after the activity has started finishing is ignored.
                    if (isFinishing()) return;
                    if (invite) {
                        status.setText(getString(R.string.parent_code_ready,
                                result.optString("code")));
                        // Invites re-enable submit so another code can be requested. After
                        // creating or joining, submit stays disabled and both password fields are
                        // cleared.
                        submit.setEnabled(true);
                    } else {
                        password.setText("");
                        confirmPassword.setText("");
                        status.setText(R.string.parent_created);
                    }
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    status.setText(R.string.parent_account_error);
                    submit.setEnabled(true);
                });
            }
        }).start();
    }
}
