/*
 * Shows a pairing QR code for one child so that child's device can be linked. onCreate reads the
 * parent's stored access token and the child's id and name from the launching intent, builds a
 * centered column of title, instructions, image and status, then calls loadPairingQr. That method
 * posts to the pairing endpoint for the child on a background thread and decodes the base64 PNG
 * from the JSON reply into a bitmap. It hands the bitmap back to the UI thread, and every failure
 * ends as a status message instead of an image.
 */
package com.zendatix.app;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PairDeviceActivity extends FamilyActivity {
    private SharedPreferences prefs;
    private int childId;
    private String childName;
    private ImageView qrImage;
    private TextView statusText;
    private static final String SERVER = ApiConfig.SERVER;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("my_family_parent", MODE_PRIVATE);
        // A missing extra gives -1, which loadPairingQr rejects along with any other id below 1.
        childId = getIntent().getIntExtra("child_id", -1);
        childName = getIntent().getStringExtra("child_name");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(45, 50, 45, 50);

        TextView title = new TextView(this);
        title.setText(getString(R.string.ui_121));
        title.setTextSize(30);
        title.setGravity(Gravity.CENTER);

        TextView instructions = new TextView(this);
        instructions.setText(new StringBuilder()
                .append(getString(R.string.ui_122))
                .append(childName == null ? "the child's" : childName + "'s")
                .append(getString(R.string.ui_123))
                .toString());
        instructions.setTextSize(20);
        instructions.setGravity(Gravity.CENTER);
        instructions.setPadding(0, 20, 0, 25);

        qrImage = new ImageView(this);
        qrImage.setAdjustViewBounds(true);
        // Limits the QR code to 300 density-independent pixels per side, for example 900 pixels at
        // density 3. adjustViewBounds keeps its aspect ratio.
        int qrSize = (int) (300 * getResources().getDisplayMetrics().density);
        qrImage.setMaxWidth(qrSize);
        qrImage.setMaxHeight(qrSize);

        statusText = new TextView(this);
        statusText.setText(getString(R.string.ui_124));
        statusText.setTextSize(18);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, 25, 0, 0);

        layout.addView(title);
        layout.addView(instructions);
        layout.addView(qrImage);
        layout.addView(statusText);
        setContentView(layout);

        loadPairingQr();
    }

    private void loadPairingQr() {
        String token = prefs.getString("access_token", null);
        // Without a saved token or a valid child id, no request is made and only an error status
        // is shown.
        if (token == null || childId < 1) {
            statusText.setText(getString(R.string.ui_005));
            return;
        }

        new Thread(() -> {
            try {
                URL url = new URL(SERVER + "/pairing/child/" + childId);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                // No body is written. getResponseCode sends the request and waits for the status.
                connection.setDoOutput(true);
                connection.setConnectTimeout(5000);
                // A connect or read timeout throws into the catch below, which shows the generic
                // error.
                connection.setReadTimeout(5000);

                int responseCode = connection.getResponseCode();
                // Any status other than 200, including other 2xx codes, is reported as a pairing
                // failure and the body is not read.
                if (responseCode != 200) {
                    connection.disconnect();
                    runOnUiThread(() -> statusText.setText(getString(R.string.ui_125)));
                    return;
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder result = new StringBuilder();
                String line;
                // readLine drops line breaks, which does not change the meaning of the JSON
                // document.
                try {
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                } finally {
                    reader.close();
                    connection.disconnect();
                }

                JSONObject response = new JSONObject(result.toString());
                String qrBase64 = response.getString("qr_png_base64");
                // Fails the pairing when the response carries no expiry.
                response.getString("expires_at");

                // Decoding happens on the worker thread, so the UI thread only has to set the
                // finished bitmap.
                byte[] qrBytes = Base64.decode(qrBase64, Base64.DEFAULT);
                Bitmap qrBitmap = BitmapFactory.decodeByteArray(qrBytes, 0, qrBytes.length);

                runOnUiThread(() -> {
                    qrImage.setImageBitmap(qrBitmap);
                    statusText.setText(getString(R.string.ui_126) + getString(R.string.ui_127));
                });
            } catch (Exception e) {
                runOnUiThread(() -> statusText.setText(getString(R.string.ui_011)));
            }
        }).start();
    }
}
