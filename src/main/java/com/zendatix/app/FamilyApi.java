/*
 * Sends a JSON request to the family server and returns the response body parsed as a JSON object.
 * Authenticated calls carry a parent bearer token, either the one stored in preferences or one
 * passed in by the caller. Any status outside 2xx, a missing token, a timeout or a body that is
 * not a JSON object ends in an exception, so callers see either parsed data or a throw.
 */
package com.zendatix.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class FamilyApi {
    static JSONObject request(Context context, String method, String path,
        JSONObject body, boolean authenticate) throws Exception {
        // The token is read only when authentication is asked for; if the parent is logged out it
        // is null, and requestInternal rejects that before anything is sent.
        String token = authenticate
            ? context.getSharedPreferences("my_family_parent", Context.MODE_PRIVATE).getString("access_token", null)
            : null;
        return requestInternal(context, method, path, body, authenticate, token);
    }
    static JSONObject requestWithParentToken(Context context, String method, String path,
        JSONObject body, String token) throws Exception {
        // Uses a token the caller already holds, for example one that has not been stored yet.
        return requestInternal(context, method, path, body, true, token);
    }
    private static JSONObject requestInternal(Context context, String method, String path,
        JSONObject body, boolean authenticate, String token) throws Exception {
        URL url = new URL(ApiConfig.SERVER + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Connect and read each have an 8-second timeout, and every single read may wait that
            // long.
            connection.setRequestMethod(method); connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            if (authenticate) {
                if (token == null) throw new Exception("Parent login required");
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            // A null body sends no content and no Content-Type header.
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 throws without reading the error body; 401, 403, 429 and
            // 5xx add a hint to the message.
            if (code < 200 || code >= 300) {
                String message = "Family server returned " + code;
                if (code == 401) message += " (authentication required)";
                else if (code == 403) message += " (forbidden)";
                else if (code == 429) message += " (rate limited)";
                else if (code >= 500 && code < 600) message += " (server error, retryable)";
                throw new Exception(message);
            }
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                // Decodes the whole body as UTF-8; an empty body or a JSON array throws.
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }
}
