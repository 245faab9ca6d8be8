/* A child device's fixes in LocationHistoryActivity and HistoryMapActivity, and ChildDetailActivity's location and history actions. */
package com.zendatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LocationHistoryMapTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Three fixes for device 1, sent oldest first at latitudes 40.1, 40.2 and 40.3, each with 5 m
     * accuracy.
     */
    @Before public void fixes() throws Exception {
        TestHost.signIn("alex@example.com");
        for (double lat : new double[]{40.1, 40.2, 40.3})
            FamilyApi.request(app, "POST", "/devices/location", new JSONObject().put("device_id", 1)
                    .put("device_credential", "mia-phone-credential").put("latitude", lat)
                    .put("longitude", -74.0).put("accuracy", 5), false);
    }

    @Test public void historyListsFixesNewestFirstAndMapsTheRoute() throws Exception {
        Activity a = history(1);
        // Waits for the count line before checking the order.
        TestHost.idleUntil(() -> TestHost.texts(a).contains("3 locations"));
        String texts = TestHost.texts(a);
        // 5 m is shown as 16 ft (5 × 3.28 ≈ 16.4), and the newest fix, 40.3, must come before the
        // oldest.
        int newest = texts.indexOf("40.3, -74.0 \u00b7 accuracy 16 ft");
        assertTrue(texts, newest >= 0 && newest < texts.indexOf("40.1, -74.0"));
        TestHost.click(a, "Show on map");
        // The intent from Show on map is reused to build the map activity, as the system would.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(HistoryMapActivity.class.getName(), next.getComponent().getClassName());
        Activity map = Robolectric.buildActivity(HistoryMapActivity.class, next).setup().get();
        JSONObject shown = FamilyDashboardTest.page(FamilyDashboardTest.web(map)).getJSONObject(0);
        JSONArray route = shown.getJSONArray("route");
        // The route holds all three fixes, oldest first, while latest_location is the newest.
        assertEquals(3, route.length());
        assertEquals(40.1, route.getJSONObject(0).getDouble("latitude"), 1e-9);
        assertEquals(40.3, shown.getJSONObject("latest_location").getDouble("latitude"), 1e-9);
        TestHost.view(map, "3 locations");
    }

    @Test public void historyWithoutAFamilyDeviceLoadsNothing() {
        // For ids -1 and 2 the history shows the error text, and the missing "40." shows no
        // coordinates are listed.
        for (int device : new int[]{-1, 2}) {
            Activity a = history(device);
            TestHost.idleUntil(() -> TestHost.texts(a).contains("Could not load the history."));
            assertTrue(!TestHost.texts(a).contains("40."));
        }
        // The map page for device 2 fails the same way.
        Activity map = Robolectric.buildActivity(HistoryMapActivity.class, new Intent(app, HistoryMapActivity.class).putExtra("device_id", 2)).setup().get();
        TestHost.idleUntil(() -> TestHost.texts(map).contains("Could not load the history."));
    }

    @Test public void childDeviceCardOpensItsLocationMapAndHistory() throws Exception {
        Activity a = Robolectric.buildActivity(ChildDetailActivity.class, new Intent(app, ChildDetailActivity.class)
                .putExtra("child_id", 1).putExtra("child_name", "Mia")).setup().get();
        // The location action shows the newest fix's accuracy, 5 m given as 16 ft.
        TestHost.idleUntil(() -> TestHost.texts(a).contains("View location \u00b7 within 16 ft"));
        TestHost.click(a, "View location");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ChildMapActivity.class.getName(), next.getComponent().getClassName());
        // The map intent carries the newest latitude together with both the device id and the
        // child id.
        assertEquals(40.3, next.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(1, next.getIntExtra("device_id", -1));
        assertEquals(1, next.getIntExtra("child_id", -1));
        Activity map = Robolectric.buildActivity(ChildMapActivity.class, next).setup().get();
        // ChildMapActivity hands its page a single member whose latest location is that fix.
        JSONObject point = FamilyDashboardTest.page(FamilyDashboardTest.web(map)).getJSONObject(0).getJSONObject("latest_location");
        assertEquals(40.3, point.getDouble("latitude"), 1e-9);
        assertEquals(-74.0, point.getDouble("longitude"), 1e-9);
        // The same card then opens the history list for the same device.
        TestHost.click(a, "History");
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(LocationHistoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("device_id", -1));
    }

    private Activity history(int device) {
        // Builds the history screen for the given device id and takes it through full setup.
        return Robolectric.buildActivity(LocationHistoryActivity.class,
                new Intent(app, LocationHistoryActivity.class).putExtra("device_id", device)).setup().get();
    }
}
