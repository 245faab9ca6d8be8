/* PlacesActivity: geocoded places, radius, delete, schedule rules, set-all and the form checks; MeasurementUnits and WeekdayPicker rules. */
package com.zendatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Registers Geo as the Geocoder shadow for every test in this class.
 */
@Config(shadows = PlacesScheduleTest.Geo.class)
public class PlacesScheduleTest extends AppTest {
    /** ShadowGeocoder leaves SDK 35's blocking name lookup unanswered; this one answers it from FOUND. */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * Maps an address string to its result; tests fill it before the lookup, and being static
         * it keeps its entries from one test to the next.
         */
        static final Map<String, Address> FOUND = new HashMap<>();
        /**
         * The listener form of getFromLocationName exists only from API 33, hence minSdk 33.
         */
        @Implementation(minSdk = 33)
        protected void getFromLocationName(String name, int max, double a, double b, double c, double d,
                Geocoder.GeocodeListener listener) {
            // Answers at once with one match or an empty list; placeFormsRefuseBadInput expects
            // the empty list to show "Address not found.".
            listener.onGeocode(FOUND.containsKey(name) ? List.of(FOUND.get(name)) : List.of());
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(); every test reads the screen through it.
     */
    private PlacesActivity a;

    /**
     * Each test starts signed in as a parent.
     */
    @Before public void parent() { TestHost.signIn("alex@example.com"); }

    @Test public void addGeocodedPlaceChangeRadiusAndDelete() throws Exception {
        Address school = new Address(Locale.US);
        school.setLatitude(51.5);
        school.setLongitude(-0.12);
        Geo.FOUND.put("1 School Road", school);
        open();
        TestHost.click(a, "Add place");
        AlertDialog cancelled = latest();
        fields(cancelled).get(0).setText("Park");
        fields(cancelled).get(1).setText("1 School Road");
        // Saving and then cancelling at once must leave no Park place behind, since the stored
        // place at index 0 is later expected to be School.
        cancelled.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.click(a, "Add place");
        AlertDialog form = latest();
        fields(form).get(0).setText("School");
        fields(form).get(1).setText("1 School Road");
        save(form);
        // The default radius shows as 492 ft: 150 m × 3.28084 = 492.1, rounded to 492.
        TestHost.idleUntil(() -> TestHost.texts(a).contains("Radius: 492 ft"));
        JSONObject place = places().getJSONObject(0);
        assertEquals("School", place.getString("name"));
        assertEquals("1 School Road", place.getString("address"));
        assertEquals(51.5, place.getDouble("latitude"), 1e-9);
        assertEquals(-0.12, place.getDouble("longitude"), 1e-9);
        TestHost.click(a, "Change radius");
        AlertDialog radius = latest();
        assertEquals("492", fields(radius).get(0).getText().toString());
        fields(radius).get(0).setText("1000");
        save(radius);
        // 1000 ft is stored as 305 m (1000 / 3.28084 = 304.8, rounded), and 305 m shows as 1001 ft
        // (305 × 3.28084 = 1000.7), so the shown value does not round-trip exactly.
        TestHost.idleUntil(() -> TestHost.texts(a).contains("Radius: 1001 ft"));
        assertEquals(305, places().getJSONObject(0).getInt("radius_m"));
        TestHost.click(a, "Delete place");
        AlertDialog confirm = latest();
        // Deleting asks for confirmation first, with the place name in the title.
        assertEquals("Delete School?", shadowOf(confirm).getTitle().toString());
        save(confirm);
        TestHost.idleUntil(() -> TestHost.texts(a).contains("No places yet"));
        assertEquals(0, places().length());
    }

    @Test public void scheduleRuleAddEditDelete() throws Exception {
        AlertDialog form = miaStayInside();
        List<EditText> f = fields(form);
        // Fields in order are start time, end time and timezone; the fourth, grace minutes, keeps
        // its default of 5.
        f.get(0).setText("08:00");
        f.get(1).setText("15:00");
        f.get(2).setText("Europe/Paris");
        save(form);
        TestHost.idleUntil(() -> rules().length() == 1 && TestHost.texts(a).contains("Mia"));
        JSONObject rule = rules().getJSONObject(0);
        // Checks the whole stored rule at once, including the default days 0 to 4, grace 5 and
        // enabled true.
        assertEquals("child:1 stay_inside 0,1,2,3,4 08:00-15:00 Europe/Paris 5 true", rule.getString("member_type") + ":"
                + rule.getInt("member_id") + " " + rule.getString("rule_type") + " " + rule.getString("days_of_week") + " "
                + rule.getString("start_time") + "-" + rule.getString("end_time") + " " + rule.getString("timezone") + " "
                + rule.getInt("grace_minutes") + " " + rule.getBoolean("enabled"));
        TestHost.click(a, "Mia");
        form = latest();
        assertEquals("08:00", fields(form).get(0).getText().toString());
        fields(form).get(1).setText("16:30");
        // The first CheckBox in the form is the enabled switch; unchecking it stores enabled
        // false.
        all(form.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(false);
        save(form);
        TestHost.idleUntil(() -> "16:30".equals(rules().optJSONObject(0).optString("end_time")));
        assertFalse(rules().getJSONObject(0).getBoolean("enabled"));
        TestHost.click(a, "Mia");
        // The neutral button deletes, and the confirmation that follows is accepted with save.
        latest().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        save(latest());
        TestHost.idleUntil(() -> rules().length() == 0);
    }

    @Test public void setAllChildrenAfterConfirming() throws Exception {
        place();
        TestHost.click(a, "Set all");
        // Item 2 of the "Set all" menu opens a form whose all-children checkbox is checked and
        // cannot be changed.
        shadowOf(latest()).clickOnItem(2);
        AlertDialog form = latest();
        CheckBox every = all(form.getWindow().getDecorView(), CheckBox.class).get(0);
        assertTrue(every.isChecked() && !every.isEnabled());
        // In this form the first EditText is the timezone.
        fields(form).get(0).setText("Europe/Paris");
        save(form);
        AlertDialog confirm = latest();
        // Saving first asks for confirmation naming every child it will apply to; no rule exists
        // until that is accepted.
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("Apply this place alert to Leo, Mia?"));
        save(confirm);
        TestHost.idleUntil(() -> rules().length() == 2);
        for (int i = 0; i < 2; i++) {
            assertEquals("notify_arrival", rules().getJSONObject(i).getString("rule_type"));
            // One notify_arrival rule per child, with member ids 1 and 2 in that order.
            assertEquals(i + 1, rules().getJSONObject(i).getInt("member_id"));
        }
    }

    @Test public void placeFormsRefuseBadInput() throws Exception {
        place();
        TestHost.click(a, "Add place");
        AlertDialog form = latest();
        List<EditText> f = fields(form);
        // An empty form fails on the name first; each failed check stops the save, so errors
        // appear one field at a time.
        save(form);
        assertEquals("Enter a name of 1 to 100 characters.", String.valueOf(f.get(0).getError()));
        f.get(0).setText("Park");
        save(form);
        assertEquals("Enter an address.", String.valueOf(f.get(1).getError()));
        f.get(1).setText("Nowhere 0");
        save(form);
        // The lookup answers after the click, so the test waits for the error; the form stays open
        // with Save still enabled.
        TestHost.idleUntil(() -> "Address not found.".equals(String.valueOf(f.get(1).getError())));
        assertTrue(form.isShowing() && form.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        form.dismiss();
        TestHost.click(a, "Change radius");
        AlertDialog radius = latest();
        // 81 ft is one below the minimum and empty text is not a number; both give the same range
        // message, whose bounds are 25 m and 5000 m in feet.
        for (String bad : new String[]{"81", ""}) {
            fields(radius).get(0).setText(bad);
            save(radius);
            assertEquals("Enter a whole number (82 to 16404 ft)", String.valueOf(fields(radius).get(0).getError()));
        }
        assertTrue(radius.isShowing());
        JSONArray stored = places();
        assertEquals(1, stored.length());
        // Refused input leaves the place at its stored 150 m.
        assertEquals(150, stored.getJSONObject(0).getInt("radius_m"));
    }

    @Test public void scheduleFormRefusesBadInput() throws Exception {
        AlertDialog form = miaStayInside();
        List<EditText> f = fields(form);
        // Row c breaks field c: a one-digit hour, an end equal to the start, an unknown timezone,
        // grace 181.
        String[][] cases = {{"9:30", "15:00", "Europe/Paris", "5"},
                {"08:00", "08:00", "Europe/Paris", "5"}, {"08:00", "15:00", "Mars/Olympus", "5"}, {"08:00", "15:00", "Europe/Paris", "181"}};
        for (int c = 0; c < cases.length; c++) {
            for (int i = 0; i < 4; i++) f.get(i).setText(cases[c][i]);
            save(form);
            // cases[c][c] is the bad value, used as the failure message; the error is cleared so
            // the next row checks only its own field.
            assertTrue(cases[c][c], f.get(c).getError() != null);
            f.get(c).setError(null);
        }
        for (int i = 0; i < 4; i++) f.get(i).setText(new String[]{"08:00", "15:00", "Europe/Paris", "5"}[i]);
        // With every weekday toggle off, the refusal is a toast rather than a field error, and no
        // rule is saved.
        for (ToggleButton day : all(form.getWindow().getDecorView(), ToggleButton.class)) day.setChecked(false);
        save(form);
        assertEquals("Select at least one day", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        assertEquals(0, rules().length());
    }

    @Test public void radiusRangeMatchesInBothUnits() {
        // 82 ft converts to 25 m; metric values pass through unchanged.
        assertEquals(25, MeasurementUnits.radiusMeters(82, true));
        assertEquals(5000, MeasurementUnits.radiusMeters(5000, false));
        // Each pair is a value and an imperial flag: 81 ft falls below 25 m and 5001 m is above
        // the 5000 m limit.
        int[][] refused = {{81, 1}, {5001, 0}};
        for (int[] bad : refused)
            assertThrows(IllegalArgumentException.class, () -> MeasurementUnits.radiusMeters(bad[0], bad[1] == 1));
        // 100 m shows as 328 ft (100 × 3.28084 = 328.08); imperial holds until use_imperial_units
        // is stored as false.
        assertEquals(328, MeasurementUnits.displayValue(100, true));
        assertEquals("492 ft", MeasurementUnits.distance(app, 150));
        app.getSharedPreferences("my_family_device", 0).edit().putBoolean("use_imperial_units", false).commit();
        assertEquals("150 m", MeasurementUnits.distance(app, 150));
    }

    @Test public void weekdaysDisplayAndRoundTrip() {
        // display drops entries that are not numbers or lie outside 0 to 6, drops repeats and
        // sorts by index with 0 as Monday: "4, 0,x,9,0" keeps 0 and 4, giving "M, F".
        assertEquals("M, F", WeekdayPicker.display("4, 0,x,9,0"));
        assertEquals("T, T, S, S", WeekdayPicker.display("6,5,3,1"));
        assertEquals("", WeekdayPicker.display("-1,7"));
        assertEquals("", WeekdayPicker.display(""));
        // With no stored days the picker starts on 0 to 4; from a JSONArray it keeps only the
        // integer entries in ascending order, and an empty array gives "".
        assertEquals("0,1,2,3,4", new WeekdayPicker(app, null).serverDays());
        assertEquals("0,4", new WeekdayPicker(app, new JSONArray().put(4).put("x").put(0)).serverDays());
        assertEquals("", new WeekdayPicker(app, new JSONArray()).serverDays());
    }

    private void open() {
        a = Robolectric.buildActivity(PlacesActivity.class).setup().get();
        // Waits until the loading text is gone, so the list shows what the server holds.
        TestHost.idleUntil(() -> !TestHost.texts(a).contains("Loading places..."));
    }

    /**
     * Creates a Home place on the server directly, without a radius; placeFormsRefuseBadInput
     * shows the server then stores 150 m.
     */
    private void place() throws Exception {
        FamilyApi.request(app, "POST", "/places", new JSONObject().put("name", "Home").put("place_type", "home")
                .put("latitude", 51.5).put("longitude", -0.12), true);
        open();
        TestHost.idleUntil(() -> TestHost.texts(a).contains("1 saved place"));
    }

    /**
     * Opens "Place schedules", picks the third member entry and then the first item of the next
     * menu, leaving the schedule form as the latest dialog.
     */
    private AlertDialog miaStayInside() throws Exception {
        place();
        TestHost.click(a, "Place schedules");
        TestHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog who = latest();
        assertEquals("Mia (child)", shadowOf(who).getItems()[2].toString());
        shadowOf(who).clickOnItem(2);
        shadowOf(latest()).clickOnItem(0);
        return latest();
    }

    private static AlertDialog latest() {
        // Idling first makes sure a dialog opened by the last click exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void save(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles after the click so work posted by the save runs before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<EditText> fields(AlertDialog dialog) { return all(dialog.getWindow().getDecorView(), EditText.class); }

    /**
     * Depth-first and parent before children, so index 0 is the first matching view in layout
     * order.
     */
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /**
     * Reads the places straight from the test server with the stored parent token, independent of
     * the activity; an empty token is sent if none is stored.
     */
    private JSONArray places() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ApiConfig.SERVER + "/places").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + app.getSharedPreferences("my_family_parent", 0).getString("access_token", ""));
        try (InputStream in = c.getInputStream()) { return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
    }

    private JSONArray rules() {
        // Rules of the first place only; any failure becomes an AssertionError so the method can
        // be called inside idleUntil lambdas.
        try { return places().getJSONObject(0).getJSONArray("rules"); } catch (Exception e) { throw new AssertionError(e); }
    }
}
