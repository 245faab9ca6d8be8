/*
 * Serves as the entry screen that decides whether the device runs as a child device, shows parent
 * sign-in, or forwards a returning parent. onCreate first sends child-mode devices to the child
 * screens. Otherwise it builds the form in code and may start an unauthenticated pairing claim in
 * the background. It then uses the stored access token to either open the chosen start screen
 * directly or ask for biometric confirmation. Login, pairing and password-reset requests run on
 * worker threads and post results back with runOnUiThread. The access token in the parent
 * preferences is the shared state every branch consults, and a successful login or biometric check
 * records the session with ParentSession before leaving through openParentDashboard.
 */
package com.zendatix.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class ParentLoginActivity extends FamilyActivity {

    /**
     * Base address for the pairing claim and login calls made directly with HttpURLConnection; the
     * reset request goes through FamilyApi instead.
     */
    private static final String SERVER = ApiConfig.SERVER;
/**
 * Builds a dialog with the login screen's trimmed email already filled in. The positive button's
 * listener is attached in setOnShowListener rather than passed to the builder, so tapping it does
 * not dismiss the dialog and the status line can show the outcome.
 */
private void requestPasswordReset() {
        LinearLayout form=new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(30,10,30,10);
        TextView prompt=new TextView(this); prompt.setText("Enter your parent account email. If an account exists, a reset link can be sent to it."); form.addView(prompt);
        EditText emailInput=new EditText(this); emailInput.setHint("Email"); emailInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); emailInput.setText(emailField.getText().toString().trim()); form.addView(emailInput);
        TextView status=new TextView(this); form.addView(status);
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Reset password").setView(form).setNegativeButton("Close",null).setPositiveButton("Request reset link",null).create();
        // An address that fails the email pattern stops here, before any network work. Otherwise
        // the button is disabled while a named worker thread posts to the forgot-password
        // endpoint. Both the success and failure callbacks check isShowing so a closed dialog is
        // left alone, and both re-enable the button so the user can retry. The server's message is
        // shown when present, with a generic fallback.
        dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String email=emailInput.getText().toString().trim(); if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()){emailInput.setError("Enter a valid email address."); return;} Button send=dialog.getButton(AlertDialog.BUTTON_POSITIVE); send.setEnabled(false); status.setText("Requesting reset link…"); new Thread(()->{try{JSONObject response=FamilyApi.request(this,"POST","/auth/forgot-password",new JSONObject().put("email",email),false); runOnUiThread(()->{if(dialog.isShowing()){status.setText(response.optString("message","Check your email for the next steps.")); send.setEnabled(true);}});}catch(Exception e){runOnUiThread(()->{if(dialog.isShowing()){status.setText("Could not request a link. Check your connection, wait a minute, and try again. Support: support@myfamily.example"); send.setEnabled(true);}});}},"password-recovery").start();}));
        dialog.show();
    }

    /**
     * Created in onCreate and read by login and by the reset dialog, which copies its text, so
     * requestPasswordReset depends on onCreate having built the form.
     */
    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;
    private TextView statusText;
    /**
     * Parent preferences holding the access token and the account ids written by login; a non-null
     * token is what marks a signed-in parent throughout this activity.
     */
    private SharedPreferences prefs;
    /**
     * Prevents a second biometric prompt. It is set before the prompt is built and cleared on
     * cancel, error or setup failure, but left true after success because the activity then
     * finishes.
     */
    private boolean biometricPromptShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("my_family_parent", MODE_PRIVATE);

        SharedPreferences devicePrefs =
                getSharedPreferences("my_family_device", MODE_PRIVATE);

        // Child-mode devices never see the parent form: the setup flag picks home or setup, and
        // finish plus return stop the rest of onCreate, so none of the fields are created.
        if (devicePrefs.getBoolean("child_mode", false)) {
            boolean setupComplete =
                    devicePrefs.getBoolean("child_setup_complete", false);

            Class<?> screen = setupComplete
                    ? ChildHomeActivity.class
                    : ChildSetupActivity.class;

            Intent childIntent = new Intent(this, screen);
            startActivity(childIntent);
            finish();
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(60, 60, 60, 60);

        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.my_family_brand);
        imageView.setAdjustViewBounds(true);
        // Converts 220 dp to pixels, so at density 2.0 the logo is capped at 440 px tall while
        // adjustViewBounds keeps its aspect ratio.
        int logoHeight = (int) (220 * getResources().getDisplayMetrics().density);
        imageView.setMaxHeight(logoHeight);
        LinearLayout.LayoutParams imageParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        imageParams.setMargins(0, 0, 0, 20);
        imageView.setLayoutParams(imageParams);

        TextView title = new TextView(this);
        title.setText(getString(R.string.ui_197));
        title.setTextSize(30);
        title.setGravity(Gravity.CENTER);

        emailField = new EditText(this);
        emailField.setHint(getString(R.string.ui_198));
        emailField.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        );

        passwordField = new EditText(this);
        passwordField.setHint(getString(R.string.ui_199));
        passwordField.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
        );

        loginButton = new Button(this);
        loginButton.setText(getString(R.string.ui_200));
        loginButton.setOnClickListener(v -> login());

        Button childSetupButton = new Button(this);
        childSetupButton.setText(getString(R.string.ui_201));
        // Opens MainActivity with the child_setup extra without finishing, so back returns to this
        // form.
        childSetupButton.setOnClickListener(v -> {
            Intent i = new Intent(ParentLoginActivity.this, MainActivity.class);
            i.putExtra("child_setup", true);
            startActivity(i);
        });

        statusText = new TextView(this);
        statusText.setTextSize(18);
        statusText.setGravity(Gravity.CENTER);

        layout.addView(imageView);
        layout.addView(title);
        layout.addView(emailField);
        layout.addView(passwordField);
        // Adds the password visibility control to the same layout, placed in order directly after
        // the password field.
        PasswordVisibility.add(layout, passwordField);
        layout.addView(loginButton);
        Button forgotPasswordButton=new Button(this); forgotPasswordButton.setText("Forgot password?"); forgotPasswordButton.setOnClickListener(v->requestPasswordReset()); layout.addView(forgotPasswordButton);
        layout.addView(childSetupButton);
        Button parentAccountButton = new Button(this);
        parentAccountButton.setText(R.string.parent_join);
        parentAccountButton.setOnClickListener(v -> startActivity(new Intent(this, ParentAccountActivity.class)));
        layout.addView(parentAccountButton);
        // Targets the same activity as the join button and differs only by the create_family extra
        // set to true.
        Button createParentAccountButton = new Button(this); createParentAccountButton.setText(R.string.create_family); createParentAccountButton.setOnClickListener(v -> startActivity(new Intent(this, ParentAccountActivity.class).putExtra("create_family", true))); layout.addView(createParentAccountButton);
        layout.addView(statusText);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);

        setContentView(scrollView);

        // A device id below 1, including the default of -1, means this device has not been paired.
        int existingDeviceId = devicePrefs.getInt("device_id", -1);

        // Try to claim a pending child pairing only on an unpaired device with no parent logged in.
        if (existingDeviceId < 1
                && prefs.getString("access_token", null) == null
                && !getIntent().getBooleanExtra("startup_checked", false)) {
            tryAutomaticChildPairing(devicePrefs);
        }

        String token =
                prefs.getString("access_token", null);

        // With a stored token, a still-valid session goes straight to the start screen and an
        // expired one asks for biometrics instead of the password; without a token the form simply
        // stays up. The pairing claim above only runs when there is no token, so it never competes
        // with these branches.
        if (token != null) {
            if (ParentSession.isValid(this)) {
                openParentDashboard();
            } else {
                showBiometricLogin();
            }
        }
    }

    /**
     * Asks the server to claim a pending pairing for this device, identified only by model name
     * and platform. On HTTP 200 it stores the returned device id, child id and credential,
     * switches the device into child mode with setup not yet complete, and replaces the whole task
     * with ChildSetupActivity. Any other code or exception clears the status text, but only while
     * no parent token has been saved, so a login message shown meanwhile is not wiped.
     */
    private void tryAutomaticChildPairing(SharedPreferences devicePrefs) {
        statusText.setText(getString(R.string.ui_202));

        new Thread(() -> {
            try {
                URL url = new URL(SERVER + "/pairing/claim");

                HttpURLConnection connection =
                        (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST");
                connection.setRequestProperty(
                        "Content-Type",
                        "application/json"
                );
                connection.setDoOutput(true);
                // Four-second limits bound how long the pairing status message stays up when the
                // server cannot be reached.
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);

                JSONObject data = new JSONObject();
                data.put("device_name", Build.MODEL);
                data.put("device_type", "android");

                OutputStream output =
                        connection.getOutputStream();

                output.write(data.toString().getBytes());
                output.close();

                int responseCode =
                        connection.getResponseCode();

                if (responseCode != 200) {
                    connection.disconnect();
                    runOnUiThread(() -> {
                        if (prefs.getString("access_token", null) == null) {
                            statusText.setText("");
                        }
                    });
                    return;
                }

                BufferedReader reader =
                        new BufferedReader(
                                new InputStreamReader(
                                        connection.getInputStream()
                                )
                        );

                StringBuilder result =
                        new StringBuilder();

                String line;

                try {
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                } finally {
                    reader.close();
                    connection.disconnect();
                }

                JSONObject response =
                        new JSONObject(result.toString());

                // getInt and getString throw when a key is missing, so an incomplete response
                // lands in the catch block and nothing is saved.
                int deviceId =
                        response.getInt("device_id");

                int childId =
                        response.getInt("child_id");

                String credential =
                        response.getString("device_credential");

                // apply writes to disk later but updates the in-memory preferences at once, so
                // ChildSetupActivity sees these values as soon as it starts.
                devicePrefs.edit()
                        .putInt("device_id", deviceId)
                        .putInt("child_id", childId)
                        .putString("device_credential", credential)
                        .putBoolean("child_mode", true)
                        .putBoolean("child_setup_complete", false)
                        .apply();

                runOnUiThread(() -> {
                    Intent setupIntent =
                            new Intent(
                                    ParentLoginActivity.this,
                                    ChildSetupActivity.class
                            );
                    // NEW_TASK with CLEAR_TASK removes this login screen and everything beneath
                    // it, so back cannot return to the parent form once the device is in child
                    // mode.
                    setupIntent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    );
                    startActivity(setupIntent);
                    finish();
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (prefs.getString("access_token", null) == null) {
                        statusText.setText("");
                    }
                });
            }
        }).start();
    }

    /**
     * Opens whichever screen getStartScreen picks; CLEAR_TOP and finish leave no copy of the login
     * screen under it.
     */
    private void openParentDashboard() {
        Intent intent = new Intent(
                ParentLoginActivity.this,
                getStartScreen()
        );
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Does nothing if a prompt is already open or no token is stored. Below Android 9 (API 28) the
     * platform BiometricPrompt is unavailable, so only a status message is shown and the parent
     * must sign in with the password.
     */
    private void showBiometricLogin() {
        if (biometricPromptShown) {
            return;
        }

        String token =
                prefs.getString("access_token", null);

        if (token == null) {
            return;
        }

        if (Build.VERSION.SDK_INT
                < Build.VERSION_CODES.P) {
            statusText.setText(getString(R.string.ui_203));
            return;
        }

        authenticateWithBiometrics();
    }

    /**
     * Uses the main executor, so the negative button and every authentication callback run on the
     * UI thread and can update views directly.
     */
    private void authenticateWithBiometrics() {
        biometricPromptShown = true;

        try {
            Executor executor =
                    getMainExecutor();

            BiometricPrompt prompt =
                    new BiometricPrompt.Builder(this)
                            .setTitle(getString(R.string.ui_204))
                            .setSubtitle(getString(R.string.extra_032))
                            .setNegativeButton(
                                    getString(R.string.ui_205),
                                    executor,
                                    (dialog, which) -> {
                                        biometricPromptShown = false;
                                        statusText.setText(getString(R.string.ui_206));
                                    }
                            )
                            .build();

            CancellationSignal cancellationSignal =
                    new CancellationSignal();

            // Success records the session and leaves for the start screen; a rejected attempt
            // keeps the prompt open; an error ends it and allows another try.
            prompt.authenticate(
                    cancellationSignal,
                    executor,
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(
                                BiometricPrompt.AuthenticationResult result
                        ) {
                            super.onAuthenticationSucceeded(result);
                            statusText.setText(getString(R.string.ui_207));
                            ParentSession.authenticated(ParentLoginActivity.this);
                            openParentDashboard();
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                            statusText.setText(getString(R.string.ui_208));
                        }

                        @Override
                        public void onAuthenticationError(
                                int errorCode,
                                CharSequence errString
                        ) {
                            // An error ends the prompt, so the flag is cleared to let
                            // showBiometricLogin open a new one later.
                            super.onAuthenticationError(errorCode, errString);
                            biometricPromptShown = false;
                            statusText.setText(getString(R.string.ui_206));
                        }
                    }
            );

        } catch (Exception e) {
            // If building or starting the prompt throws, the flag is reset and an error message is
            // shown instead of crashing the screen.
            biometricPromptShown = false;
            statusText.setText(getString(R.string.ui_209));
        }
    }

    /**
     * Rejects an empty email or password before any request; the email is trimmed but the password
     * is sent exactly as typed. The button stays disabled while the worker thread runs, which
     * limits taps to one request at a time. It is re-enabled on failure, but not on success
     * because the activity finishes.
     */
    private void login() {
        String email =
                emailField.getText()
                        .toString()
                        .trim();

        String password =
                passwordField.getText()
                        .toString();

        if (email.isEmpty() || password.isEmpty()) {
            statusText.setText(getString(R.string.ui_210));
            return;
        }

        loginButton.setEnabled(false);
        statusText.setText(getString(R.string.ui_211));

        new Thread(() -> {
            try {
                URL url =
                        new URL(SERVER + "/auth/login");

                HttpURLConnection connection =
                        (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST");
                connection.setRequestProperty(
                        "Content-Type",
                        "application/json"
                );
                connection.setDoOutput(true);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                JSONObject data = new JSONObject();
                data.put("email", email);
                data.put("password", password);

                OutputStream output =
                        connection.getOutputStream();

                output.write(data.toString().getBytes());
                output.close();

                int responseCode =
                        connection.getResponseCode();

                // Non-200 responses are read from the error stream, which is null when the reply has
                // no body, and every non-200 code leads to the same rejection message below.
                BufferedReader reader;

                if (responseCode == 200) {
                    reader = new BufferedReader(
                            new InputStreamReader(
                                    connection.getInputStream()
                            )
                    );
                } else if (connection.getErrorStream() == null) {
                    reader = new BufferedReader(new java.io.StringReader(""));
                } else {
                    reader = new BufferedReader(
                            new InputStreamReader(
                                    connection.getErrorStream()
                            )
                    );
                }

                StringBuilder result =
                        new StringBuilder();

                String line;

                try {
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                } finally {
                    reader.close();
                    connection.disconnect();
                }

                if (responseCode == 200) {
                    JSONObject response =
                            new JSONObject(result.toString());

                    // A missing field throws before the preferences are edited, so a partial
                    // account is never stored and the catch block's message is shown.
                    String token =
                            response.getString("access_token");

                    int userId =
                            response.getInt("user_id");

                    int familyId =
                            response.getInt("family_id");

                    String role =
                            response.getString("role");

                    // Stores the token before ParentSession.authenticated runs, so a later
                    // onCreate with a still-valid session skips the form.
                    prefs.edit()
                            .putString("access_token", token)
                            .putInt("user_id", userId)
                            .putInt("family_id", familyId)
                            .putString("role", role)
                            .apply();

                    runOnUiThread(() -> {
                        statusText.setText(getString(R.string.ui_212));
                        ParentSession.authenticated(ParentLoginActivity.this);
                        ParentSession.persist(ParentLoginActivity.this);
                        openParentDashboard();
                    });

                } else {
                    runOnUiThread(() -> {
                        statusText.setText(getString(R.string.ui_213));
                        loginButton.setEnabled(true);
                    });
                }

            } catch (Exception e) {
                runOnUiThread(() -> {
                    statusText.setText(getString(R.string.ui_011));
                    loginButton.setEnabled(true);
                });
            }
        }).start();
    }

/**
 * Reads the start_screen setting: map and places select their activities, and anything else,
 * including the family default or an unknown value, opens ParentDashboardActivity.
 */
private Class<?> getStartScreen() {

    SharedPreferences settings =
            getSharedPreferences("my_family_settings", MODE_PRIVATE);

    String startScreen =
            settings.getString("start_screen", "family");

    if (startScreen.equals("map")) {
        return FamilyMapActivity.class;
    }

    if (startScreen.equals("places")) {
        return PlacesActivity.class;
    }

    return ParentDashboardActivity.class;
}
}
