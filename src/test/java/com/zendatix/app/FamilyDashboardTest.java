/* Parent dashboard, its tabs and ad slot, the family map page, the member map panel and MemberLocationPanel.select. */
package com.zendatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FamilyDashboardTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Each test here runs signed in as the seeded parent account.
     */
    @Before public void parent() { TestHost.signIn("alex@example.com"); }

    @Test public void dashboardListsFamilyAndOpensMemberAndTabs() throws Exception {
        // Reports a location for device 1, so one child is online and located.
        fix(40.1, -74.2);
        Activity a = Robolectric.buildActivity(ParentDashboardActivity.class).setup().get();
        // Waits for the family list to load before reading all the text at once.
        TestHost.idleUntil(() -> TestHost.texts(a).contains("Leo"));
        String texts = TestHost.texts(a);
        // The family's members are listed and a name from outside the family is not.
        assertTrue(texts, texts.contains("Alex Rivera") && texts.contains("Sam Rivera") && !texts.contains("Ada"));
        // One child has a fix and the other has none, which gives the two status lines.
        assertTrue(texts, texts.contains("Child \u00b7 Online") && texts.contains("Child \u00b7 No location reported yet"));
        TestHost.view(a, "Advertisement");
        ((View) TestHost.view(a, "Mia").getParent()).performClick();
        // Opening a child row starts DeviceSafetyActivity with the member's type, id and name as
        // extras.
        Intent member = shadowOf(a).getNextStartedActivity();
        assertEquals(DeviceSafetyActivity.class.getName(), member.getComponent().getClassName());
        assertEquals("child", member.getStringExtra("member_type"));
        assertEquals(1, member.getIntExtra("member_id", -1));
        assertEquals("Mia", member.getStringExtra("member_name"));
        // Map.of has no fixed order, which does not matter because each tab click is checked
        // against its own started activity.
        Map<String, Class<?>> tabs = Map.of("Map", FamilyMapActivity.class, "Places", PlacesActivity.class,
                "Alerts", TextAlertsActivity.class);
        for (Map.Entry<String, Class<?>> tab : tabs.entrySet()) {
            TestHost.click(a, tab.getKey());
            assertEquals(tab.getValue().getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test public void familyMapPageGetsEveryLocatedMember() throws Exception {
        fix(40.1, -74.2);
        // The parent turns on sharing and reports a position, so two members are located: the
        // child at 40.1 and the parent at 40.5.
        FamilyApi.request(app, "PATCH", "/users/me/location-sharing", new JSONObject().put("enabled", true), true);
        FamilyApi.request(app, "POST", "/users/me/location",
                new JSONObject().put("latitude", 40.5).put("longitude", -74.6).put("accuracy", 8), true);
        Activity a = Robolectric.buildActivity(FamilyMapActivity.class).setup().get();
        WebView web = web(a);
        // The page is loaded as data with a base URL; the family map sets individual to false and
        // replaces the __LABELS__ placeholder.
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("\"individual\":false") && !page.contains("__LABELS__"));
        JSONArray shown = page(web);
        // The caption counts the two located members.
        TestHost.view(a, "2 family members on the map");
        Map<String, Double> located = new HashMap<>();
        for (int i = 0; i < shown.length(); i++) {
            JSONObject m = shown.getJSONObject(i);
            assertTrue(m.getString("map_color").startsWith("#"));
            // On this page each member arrives with an empty route.
            assertEquals(0, m.getJSONArray("route").length());
            // A member with no location has latest_location as JSON null and is left out of the
            // map.
            if (!m.isNull("latest_location")) located.put(m.getString("name"), m.getJSONObject("latest_location").getDouble("latitude"));
        }
        assertEquals(Map.of("Mia", 40.1, "Alex Rivera", 40.5), located);
    }

    @Test public void memberPanelShowsThatMemberAndOpensOnlyMapSearches() throws Exception {
        fix(40.1, -74.2);
        // Opens the member panel for child 1 with the same extras the dashboard sends.
        Activity a = Robolectric.buildActivity(DeviceSafetyActivity.class, new Intent(app, DeviceSafetyActivity.class)
                .putExtra("member_type", "child").putExtra("member_id", 1).putExtra("member_name", "Mia")).setup().get();
        WebView web = web(a);
        JSONArray shown = page(web);
        // The panel gives the page only that one member.
        assertEquals(1, shown.length());
        assertEquals("Mia", shown.getJSONObject(0).getString("name"));
        assertEquals(-74.2, shown.getJSONObject(0).getJSONObject("latest_location").getDouble("longitude"), 1e-9);
        TestHost.idleUntil(() -> TestHost.texts(a).contains("Latest reported location"));
        // Coordinates are written with six decimals, so 40.1 becomes 40.100000.
        String search = "https://www.google.com/maps/search/?api=1&query=40.100000,-74.200000";
        // The client consumes the map-search URL and starts an outside activity with the same data
        // string.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, search));
        assertEquals(search, shadowOf(a).getNextStartedActivity().getDataString());
        // Other URLs are consumed too but start nothing, so the next started activity is null.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/?query=1,2"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // Child 2 has no paired phone, so its panel offers the device details and pairing action
        // instead.
        Activity leo = Robolectric.buildActivity(DeviceSafetyActivity.class, new Intent(app, DeviceSafetyActivity.class)
                .putExtra("member_type", "child").putExtra("member_id", 2).putExtra("member_name", "Leo")).setup().get();
        TestHost.idleUntil(() -> TestHost.texts(leo).contains("No child phone is paired yet."));
        TestHost.click(leo, "Device details and pairing");
        Intent detail = shadowOf(leo).getNextStartedActivity();
        assertEquals(ChildDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The child id and name carry over to ChildDetailActivity.
        assertEquals(2, detail.getIntExtra("child_id", -1));
        assertEquals("Leo", detail.getStringExtra("child_name"));
    }

    @Test public void selectCopiesTheMatchingMemberWithItsColour() throws Exception {
        // The number 5 at index 1 is not an object, so select has to step past it; children 1 to 6
        // follow.
        JSONArray family = new JSONArray().put(member("parent", 1)).put(5);
        for (int id = 1; id <= 6; id++) family.put(member("child", id));
        JSONObject mia = MemberLocationPanel.select(family, "child", 1);
        // select adds a colour and an empty route to the member it returns.
        assertEquals("#6fe89c", mia.getString("map_color"));
        assertEquals(0, mia.getJSONArray("route").length());
        // Index 2 is child 1 in the input, and it is still without a colour, so select returned a
        // copy.
        assertTrue(!family.getJSONObject(2).has("map_color"));
        // The same id under another type is a different member with a different colour.
        assertEquals("#45c7ff", MemberLocationPanel.select(family, "parent", 1).getString("map_color"));
        assertEquals("#ff80b5", MemberLocationPanel.select(family, "child", 6).getString("map_color"));
        // A type or id with no matching entry gives null: parent 2, child 0, child 9, or an
        // unknown type.
        assertNull(MemberLocationPanel.select(family, "parent", 2));
        assertNull(MemberLocationPanel.select(family, "child", 0));
        assertNull(MemberLocationPanel.select(family, "guardian", 1));
        assertNull(MemberLocationPanel.select(family, "child", 9));
    }

    private static JSONObject member(String type, int id) throws Exception {
        return new JSONObject().put("member_type", type).put("member_id", id).put("name", type + id);
    }

    /**
     * Posts a fix carrying device 1's id and device credential in the body.
     */
    private void fix(double lat, double lng) throws Exception {
        FamilyApi.request(app, "POST", "/devices/location", new JSONObject().put("device_id", 1)
                .put("device_credential", "mia-phone-credential").put("latitude", lat).put("longitude", lng).put("accuracy", 5), false);
    }

    /**
     * Returns the first WebView found depth-first under the window, or null if there is none.
     */
    static WebView web(Activity a) {
        WebView[] found = new WebView[1];
        find(a.getWindow().getDecorView(), found);
        return found[0];
    }

    private static void find(View view, WebView[] found) {
        // The null check keeps the first match even though the walk goes on through the remaining
        // views.
        if (view instanceof WebView && found[0] == null) found[0] = (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), found);
    }

    /** Finishes the page load and returns the members the app hands to window.updateFamily. */
    static JSONArray page(WebView web) throws Exception {
        // Fires onPageFinished by hand, then waits until some JavaScript has been evaluated on the
        // view.
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        TestHost.idleUntil(() -> shadowOf(web).getLastEvaluatedJavascript() != null);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // 13 is the length of "updateFamily(", so the substring starts at the array and stops
        // before the last ")", leaving only the JSON argument.
        return new JSONArray(js.substring(js.indexOf("updateFamily(") + 13, js.lastIndexOf(")")));
    }
}
