/*
 * Test harness, the host's part: the family server stand-in from stubs/, started once per JVM on
 * 127.0.0.1 and seeded from stubs/seed.json; the app.server setting that points ApiConfig at it,
 * set before app classes read it; OkHttp's URL factory, installed once per JVM so that PATCH goes
 * through as it does on Android; and a wait that idles the paused main looper until a background
 * call's result shows.
 */
package com.zendatix.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import familyserver.FamilyServer;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

final class TestHost {
    private static FamilyServer server;

    private TestHost() { }

    static synchronized FamilyServer server() {
        if (server != null) return server;
        try {
            server = FamilyServer.start(seed());
        } catch (Exception e) {
            throw new IllegalStateException("stand-in did not start", e);
        }
        System.setProperty("app.server", "http://127.0.0.1:" + server.port());
        if (System.getProperty("app.okhttp") == null) {
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
            System.setProperty("app.okhttp", "installed");
        }
        return server;
    }

    static String seed() {
        try {
            return Files.readString(Path.of("stubs", "seed.json"));
        } catch (Exception e) {
            throw new IllegalStateException("stubs/seed.json missing", e);
        }
    }

    static void reset() { reset(seed()); }

    static void reset(String seedJson) { server().reset(seedJson); }

    /** Signs a seed parent in and stores what ParentLoginActivity stores after a sign-in. */
    static void signIn(String email) {
        Context app = RuntimeEnvironment.getApplication();
        try {
            JSONObject login = FamilyApi.request(app, "POST", "/auth/login",
                new JSONObject().put("email", email).put("password", "family-demo-pass"), false);
            app.getSharedPreferences("my_family_parent", 0).edit()
                .putString("access_token", login.getString("access_token"))
                .putInt("user_id", login.getInt("user_id"))
                .putInt("family_id", login.getInt("family_id"))
                .putString("role", login.getString("role")).commit();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The first shown TextView (or Button) under the activity's window whose text contains part. */
    static TextView view(Activity activity, String part) {
        TextView found = find(activity.getWindow().getDecorView(), part);
        if (found == null) fail("no view with \"" + part + "\" in:\n" + texts(activity));
        return found;
    }

    static void click(Activity activity, String part) {
        assertTrue(part + " is disabled", view(activity, part).isEnabled());
        view(activity, part).performClick();
    }

    /** Every shown text of the activity's window, a line each. */
    static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static TextView find(View view, String part) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), part);
                if (found != null) return found;
            }
        return null;
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Idles the main looper until done holds, for at most ten seconds. */
    static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not reached in time");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
