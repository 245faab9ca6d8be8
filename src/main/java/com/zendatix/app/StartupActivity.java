/*
 * Decides where the app starts. A device in child mode goes to child setup or home, and a device
 * holding a parent access token goes to parent login. Otherwise it tries to claim a pairing from
 * the server, becoming a child device on success and falling back to parent login on any failure.
 * It also installs a process-wide crash handler that stores the last stack trace, which the next
 * launch shows instead of routing and then clears. Every forward path starts the next activity in
 * a fresh task and finishes this one.
 */
package com.zendatix.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class StartupActivity extends FamilyActivity {

    private static final String SERVER =
            ApiConfig.SERVER;

    /**
     * Both files are shared by name with other screens: my_family_device holds the child-mode and
     * pairing values, and my_family_parent holds the parent access token.
     */
    private SharedPreferences devicePrefs;
    private SharedPreferences parentPrefs;

    private TextView statusText;

    @Override
    protected void onCreate(
            Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);
        // Installed before anything else, so a crash during the rest of startup is still recorded.
        installCrashHandler();

        devicePrefs =
                getSharedPreferences(
                        "my_family_device",
                        MODE_PRIVATE
                );

        parentPrefs =
                getSharedPreferences(
                        "my_family_parent",
                        MODE_PRIVATE
                );

        LinearLayout root =
                new LinearLayout(this);

        root.setOrientation(
                LinearLayout.VERTICAL
        );

        root.setGravity(Gravity.CENTER);
        root.setPadding(
                55,
                55,
                55,
                55
        );

        ImageView brand =
                new ImageView(this);

        brand.setImageResource(
                R.drawable.my_family_brand
        );

        brand.setAdjustViewBounds(true);
        // 250 dp converted to pixels, e.g. 500 px at density 2.0.
        brand.setMaxHeight(
                (int) (250 * getResources()
                        .getDisplayMetrics().density)
        );

        statusText =
                new TextView(this);

        statusText.setText(getString(R.string.ui_214));
        statusText.setTextSize(
                18
        );

        statusText.setGravity(
                Gravity.CENTER
        );

        statusText.setPadding(
                0,
                25,
                0,
                0
        );

        root.addView(brand);
        root.addView(statusText);

        setContentView(root);

        SharedPreferences crash =
                getSharedPreferences(
                        "my_family_crash",
                        MODE_PRIVATE
                );

        String saved =
                crash.getString(
                        "last_crash",
                        null
                );

        // A stored trace is shown once and removed, and routing is skipped so the user can read
        // it; the next launch routes normally.
        if (saved != null) {
            statusText.setText(
                    getString(R.string.ui_215) + saved
            );

            crash.edit()
                    .remove("last_crash")
                    .apply();

            return;
        }

        routeDevice();
    }

    /**
     * The handler this screen installed and the application context it saves through: a recreated
     * screen only updates the context, so handlers do not pile up or keep old screens alive.
     */
    private static Thread.UncaughtExceptionHandler crashHandler;
    private static android.content.Context crashContext;

    private void installCrashHandler() {
        crashContext = getApplicationContext();
        Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        if (previous != null && previous == crashHandler) {
            return;
        }

        // The handler replaces the process-wide default and keeps the previous one to call
        // afterwards, so normal crash handling still ends the process.
        Thread.setDefaultUncaughtExceptionHandler(
                crashHandler = (thread, throwable) -> {
                    try {
                        StringWriter writer =
                                new StringWriter();

                        PrintWriter print =
                                new PrintWriter(writer);

                        throwable.printStackTrace(print);
                        print.flush();

                        // commit writes synchronously, which matters because the process is about
                        // to die; a write queued with apply could be lost.
                        crashContext.getSharedPreferences(
                                "my_family_crash",
                                MODE_PRIVATE
                        ).edit()
                                .putString(
                                        "last_crash",
                                        writer.toString()
                                )
                                .commit();

                    } catch (Exception ignored) {
                    }

                    // Errors while saving are ignored, so the previous handler is always reached.
                    if (previous != null) {
                        previous.uncaughtException(
                                thread,
                                throwable
                        );
                    }
                }
        );
    }

    private void routeDevice() {
        // Order matters: child mode wins even if a parent token is also stored, and pairing is
        // tried only when neither is present.
        if (devicePrefs.getBoolean(
                "child_mode",
                false
        )) {
            openChildDevice();
            return;
        }

        if (parentPrefs.getString(
                "access_token",
                null
        ) != null) {
            openParentLogin();
            return;
        }

        tryAutomaticPairing();
    }

    private void openChildDevice() {
        boolean setupComplete =
                devicePrefs.getBoolean(
                        "child_setup_complete",
                        false
                );

        // child_setup_complete is false right after pairing, so a freshly paired device lands on
        // ChildSetupActivity.
        Class<?> target =
                setupComplete
                        ? ChildHomeActivity.class
                        : ChildSetupActivity.class;

        Intent intent =
                new Intent(this, target);

        // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to this startup
        // screen.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
        );

        startActivity(intent);
        finish();
    }

    private void openParentLogin() {
        Intent intent =
                new Intent(
                        this,
                        ParentLoginActivity.class
                );

        intent.putExtra(
                "startup_checked",
                true
        );

        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
        );

        startActivity(intent);
        finish();
    }

    private void tryAutomaticPairing() {
        statusText.setText(getString(R.string.ui_216));

        // Network access runs off the main thread, and every outcome goes back through
        // runOnUiThread before an activity is started.
        new Thread(() -> {
            try {
                URL url =
                        new URL(
                                SERVER +
                                        "/pairing/claim"
                        );

                HttpURLConnection connection =
                        (HttpURLConnection)
                                url.openConnection();

                connection.setRequestMethod("POST");
                connection.setRequestProperty(
                        "Content-Type",
                        "application/json"
                );

                connection.setDoOutput(true);
                // Five seconds each for connecting and reading; a timeout throws and ends in
                // parent login through the catch block.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                JSONObject outgoing =
                        new JSONObject();

                outgoing.put(
                        "device_name",
                        Build.MODEL
                );

                outgoing.put(
                        "device_type",
                        "android"
                );

                OutputStream output =
                        connection.getOutputStream();

                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                output.write(
                        outgoing.toString()
                                .getBytes()
                );

                output.close();

                // Any status other than 200 abandons pairing and opens parent login instead.
                if (connection.getResponseCode() != 200) {
                    connection.disconnect();

                    runOnUiThread(
                            this::openParentLogin
                    );

                    return;
                }

                BufferedReader reader =
                        new BufferedReader(
                                new InputStreamReader(
                                        connection.getInputStream()
                                )
                        );

                StringBuilder response =
                        new StringBuilder();

                String line;

                // Lines are joined without their line breaks, which does not change the parsed
                // JSON.
                try {
                    while ((line =
                            reader.readLine())
                            != null) {
                        response.append(line);
                    }
                } finally {
                    reader.close();
                    connection.disconnect();
                }

                JSONObject json =
                        new JSONObject(
                                response.toString()
                        );

                // getInt and getString throw if a field is missing or of the wrong type, so
                // nothing is saved unless all three values parse.
                int deviceId =
                        json.getInt("device_id");

                int childId =
                        json.getInt("child_id");

                String credential =
                        json.getString(
                                "device_credential"
                        );

                // These values make routeDevice take the child path on every later launch. apply
                // updates the in-memory preferences at once, so openChildDevice, run right after,
                // already sees the new flags.
                devicePrefs.edit()
                        .putInt(
                                "device_id",
                                deviceId
                        )
                        .putInt(
                                "child_id",
                                childId
                        )
                        .putString(
                                "device_credential",
                                credential
                        )
                        .putBoolean(
                                "child_mode",
                                true
                        )
                        .putBoolean(
                                "child_setup_complete",
                                false
                        )
                        .apply();

                runOnUiThread(
                        this::openChildDevice
                );

            } catch (Exception e) {
                // Any failure, including network errors, bad JSON or missing fields, leaves the
                // device unpaired and opens parent login.
                runOnUiThread(
                        this::openParentLogin
                );
            }
        }).start();
    }
}
