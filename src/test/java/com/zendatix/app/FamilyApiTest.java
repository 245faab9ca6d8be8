/* FamilyApi's error statuses and its missing-token refusal (429/5xx from a tiny local server). */
package com.zendatix.app;

import static org.junit.Assert.*;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FamilyApiTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the message of the exception the call throws; a call that completes normally fails
     * the test, because the AssertionError is thrown after the try and the catch never sees it.
     */
    private static String error(Callable<?> call) {
        try {
            call.call();
        } catch (Exception e) {
            return e.getMessage();
        }
        throw new AssertionError("no error");
    }

    @Test public void errorStatusesNamed() throws Exception {
        // The expired token and the wrong device credential show that 401 and 403 get their own
        // wording; 404 below gets none.
        assertEquals("Family server returned 401 (authentication required)",
            error(() -> FamilyApi.requestWithParentToken(app, "GET", "/users/me", null, "expired")));
        assertEquals("Family server returned 403 (forbidden)", error(() -> FamilyApi.request(app, "POST",
            "/safety/sync", new JSONObject().put("device_id", 1).put("device_credential", "wrong"), false)));
        TestHost.signIn("alex@example.com");
        assertEquals("Family server returned 404", error(() -> FamilyApi.request(app, "GET", "/places/999", null, true)));
        AtomicInteger calls = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port; the handler answers with the status
        // named by the path, so /429 gets 429, and -1 sends no body.
        HttpServer local = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        local.createContext("/", exchange -> {
            calls.incrementAndGet();
            exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().substring(1)), -1);
            exchange.close();
        });
        local.start();
        try {
            // The count checks below show that requests to paths of this @host:port/ form reach
            // the local server.
            String at = "@" + local.getAddress().getHostString() + ":" + local.getAddress().getPort() + "/";
            assertEquals("Family server returned 429 (rate limited)", error(() -> FamilyApi.request(app, "GET", at + 429, null, true)));
            assertEquals("Family server returned 503 (server error, retryable)",
                error(() -> FamilyApi.request(app, "POST", at + 503, new JSONObject(), false)));
            // Each call needs at least one answer, so two hits means the 429 and the 503 were each
            // sent once and not retried.
            assertEquals(2, calls.get());
            app.getSharedPreferences("my_family_parent", 0).edit().clear().commit();
            // With the parent prefs cleared, a call needing the parent token fails before sending
            // anything: the hit count stays at 2.
            assertEquals("Parent login required", error(() -> FamilyApi.request(app, "GET", at + 200, null, true)));
            assertEquals(2, calls.get());
        } finally {
            // Stops the server with no delay, even if an assertion failed.
            local.stop(0);
        }
    }
}
