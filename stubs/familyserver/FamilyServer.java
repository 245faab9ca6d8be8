/*
 * Stand-in for the family server, which cannot be had. A small in-memory HTTP server on
 * com.sun.net.httpserver, bound to 127.0.0.1 on a free port, that answers only the calls the app
 * makes, with the fields its callers send and read. It keeps what they send and answers from that
 * state; a seed (stubs/seed.json) gives what no app call creates: families, parents with their
 * passwords, children, devices with their app inventory, status alerts and keyword lists.
 * Parents sign in for a bearer token; child devices name themselves with device_id and
 * device_credential in the JSON body. A parent sees only their own family. Errors are JSON
 * {"detail": "..."}: 401 bad token, 403 bad device credential, 404 unknown id, 400/422 bad input.
 * Requests run on a small pool and are handled one at a time under the server's lock. The
 * pairing QR code is drawn with ZXing (com.google.zxing:core) and written as PNG with ImageIO.
 */
package familyserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FamilyServer {
    private static final int PAGE = 20;
    private static final long ONLINE_SECONDS = 300, PAIRING_SECONDS = 600, RING_SECONDS = 600;
    private static final String CLOCK = "([01][0-9]|2[0-3]):[0-5][0-9]";
    private static final Pattern ID = Pattern.compile("/(\\d{1,9})(?=/|$)");
    private static final List<String> RULE_TYPES =
            List.of("stay_inside", "arrive_by", "notify_arrival", "notify_departure");
    private static final String[] RULE_FIELDS = {"member_type", "member_id", "rule_type",
            "days_of_week", "start_time", "end_time", "deadline_time", "timezone", "grace_minutes",
            "enabled"};
    private static final String[][] POLICY_PAIRS = {{"downtime_start", "downtime_end"},
            {"school_start", "school_end"}, {"weekend_downtime_start", "weekend_downtime_end"}};

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(8, task -> {
        Thread thread = new Thread(task, "family-server");
        thread.setDaemon(true);
        return thread;
    });
    private final SecureRandom random = new SecureRandom();
    /** Each table maps id to record; TreeMap keeps id order. */
    private final Map<Integer, JSONObject> families = new TreeMap<>(), parents = new TreeMap<>(),
            children = new TreeMap<>(), devices = new TreeMap<>(), places = new TreeMap<>(),
            rules = new TreeMap<>(), events = new TreeMap<>(), alerts = new TreeMap<>(),
            commands = new TreeMap<>();
    private final Map<String, JSONObject> invitations = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final List<JSONObject> pairings = new ArrayList<>();
    private int nextId;

    /** A refusal: its status and the detail sent back. */
    private static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String detail) { super(detail); this.status = status; }
    }

    /** One parsed request: method, path, query, JSON body (empty when none) and bearer token. */
    private static final class Call {
        final String method, path, token;
        final Map<String, String> query = new HashMap<>();
        final JSONObject body;
        Call(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath().replaceAll("/+$", "");
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new Fail(400, "Body must be a JSON object");
            }
        }
        private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
        int query(String key, int fallback) {
            String value = query.get(key);
            if (value == null) return fallback;
            try { return Integer.parseInt(value); } catch (NumberFormatException e) {
                throw new Fail(422, key + " must be a whole number");
            }
        }
    }

    private FamilyServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    public static FamilyServer start(String seedJson) throws IOException {
        FamilyServer server = new FamilyServer();
        server.reset(seedJson);
        // Started from a daemon thread, whose dispatcher thread is then a daemon too, so a server
        // left running does not keep the JVM alive.
        Thread starter = new Thread(server.http::start);
        starter.setDaemon(true);
        starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return server;
    }

    public int port() { return http.getAddress().getPort(); }

    /** Drops all state and loads the seed: tables of records, each with its own "id". */
    public synchronized void reset(String seedJson) {
        for (Map<Integer, JSONObject> table : List.of(families, parents, children, devices, places,
                rules, events, alerts, commands)) table.clear();
        invitations.clear(); tokens.clear(); pairings.clear(); nextId = 1;
        try {
            JSONObject seed = new JSONObject(seedJson);
            load(seed, "families", families); load(seed, "parents", parents);
            load(seed, "children", children); load(seed, "devices", devices);
            load(seed, "status_alerts", alerts);
            for (JSONObject p : parents.values()) {
                p.put("email", p.getString("email").toLowerCase());
                p.put("location_sharing", p.optBoolean("location_sharing"));
                if (!p.has("locations")) p.put("locations", new JSONArray());
            }
            for (JSONObject d : devices.values()) {
                for (String key : new String[]{"apps", "locations"}) if (!d.has(key)) d.put(key, new JSONArray());
                for (String key : new String[]{"policy", "controls"}) if (!d.has(key)) d.put(key, new JSONObject());
                d.put("lock_requested", d.optBoolean("lock_requested"))
                        .put("lock_request_revision", d.optInt("lock_request_revision", 0));
            }
            for (JSONObject a : alerts.values()) if (!a.has("acknowledged_by")) a.put("acknowledged_by", new JSONArray());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad seed: " + e.getMessage(), e);
        }
    }

    private void load(JSONObject seed, String name, Map<Integer, JSONObject> table) throws JSONException {
        JSONArray rows = seed.optJSONArray(name);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = new JSONObject(rows.getJSONObject(i).toString());
            table.put(row.getInt("id"), row);
            nextId = Math.max(nextId, row.getInt("id") + 1);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object result;
        try {
            Call call = new Call(exchange);
            synchronized (this) { result = route(call); }
        } catch (Fail fail) {
            status = fail.status; result = detail(fail.getMessage());
        } catch (JSONException bad) {
            status = 422; result = detail("Invalid field: " + bad.getMessage());
        } catch (Exception error) {
            status = 500; result = detail("Server error: " + error);
        }
        byte[] bytes = String.valueOf(result).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static JSONObject detail(String text) {
        try { return new JSONObject().put("detail", text); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Numeric path segments become {} in the route key and are passed on as id. */
    private Object route(Call c) throws Exception {
        Matcher m = ID.matcher(c.path);
        int id = m.find() ? Integer.parseInt(m.group(1)) : 0;
        String key = c.method + " " + ID.matcher(c.path).replaceAll("/{}");
        return switch (key) {
            case "POST /auth/login" -> login(c);
            case "POST /auth/register" -> register(c, false);
            case "POST /auth/join-family" -> register(c, true);
            case "POST /auth/parent-invitations" -> invite(c);
            case "POST /auth/forgot-password" -> forgotPassword(c);
            case "POST /auth/logout" -> logout(c);
            case "POST /auth/stay-signed-in" -> staySignedIn(c);
            case "GET /users/me" -> me(parent(c));
            case "PATCH /users/me" -> updateMe(c);
            case "POST /users/me/password" -> changePassword(c);
            case "POST /users/me/deletion-request" -> deletionRequest(c);
            case "GET /users/me/location-sharing", "PATCH /users/me/location-sharing" -> locationSharing(c);
            case "POST /users/me/location" -> parentLocation(c);
            case "POST /pairing/child/{}" -> startPairing(c, id);
            case "POST /pairing/claim" -> claimPairing(c);
            case "GET /devices/child/{}" -> childDevices(c, id);
            case "PATCH /devices/{}" -> renameDevice(c, id);
            case "DELETE /devices/{}" -> deleteDevice(c, id);
            case "GET /devices/{}/locations" -> deviceLocations(c, id);
            case "POST /devices/location" -> deviceLocation(c);
            case "GET /family/locations" -> familyLocations(c);
            case "GET /places" -> listPlaces(c);
            case "POST /places" -> savePlace(c, null);
            case "PATCH /places/{}" -> savePlace(c, place(parent(c), id));
            case "DELETE /places/{}" -> deletePlace(c, id);
            case "POST /places/{}/rules" -> addRule(c, id);
            case "PATCH /places/rules/{}" -> updateRule(c, id);
            case "DELETE /places/rules/{}" -> deleteRule(c, id);
            case "POST /places/{}/rules/set-all" -> setAllRules(c, id);
            case "GET /safety/events" -> listEvents(c);
            case "POST /safety/events/{}/acknowledge" -> acknowledgeEvent(c, id);
            case "POST /safety/member-event" -> memberEvent(c);
            case "POST /safety/device-event" -> deviceEvent(c);
            case "GET /safety/devices" -> safetyDevices(c);
            case "GET /safety/device/{}/commands" -> deviceCommands(c, id);
            case "POST /safety/device/{}/command" -> sendCommand(c, id);
            case "PUT /safety/device/{}/policy" -> savePolicy(c, id);
            case "PATCH /safety/device/{}/school-access" -> schoolAccess(c, id);
            case "POST /safety/sync" -> sync(c);
            case "POST /safety/command-result" -> commandResult(c);
            case "GET /controls/device/{}" -> controls(familyDevice(parent(c), id));
            case "POST /controls/device/{}" -> saveControl(c, id);
            case "POST /controls/sync" -> controls(device(c));
            case "GET /text-monitoring/alerts" -> listAlerts(c);
            case "POST /text-monitoring/alerts/{}/acknowledge" -> acknowledgeAlert(c, id);
            case "GET /text-monitoring/keyword-lists" -> keywordLists(c);
            default -> throw new Fail(404, "Not found");
        };
    }

    // ---- who is calling ----

    private JSONObject parent(Call c) {
        Integer user = c.token == null ? null : tokens.get(c.token);
        if (user == null || !parents.containsKey(user)) throw new Fail(401, "Not signed in");
        return parents.get(user);
    }

    private JSONObject device(Call c) throws JSONException {
        JSONObject d = devices.get(c.body.optInt("device_id", -1));
        if (d == null || !d.getString("device_credential").equals(c.body.optString("device_credential")))
            throw new Fail(403, "Device credential rejected");
        return d;
    }

    private JSONObject child(JSONObject parent, int id) throws JSONException {
        JSONObject child = children.get(id);
        if (child == null || child.getInt("family_id") != parent.getInt("family_id"))
            throw new Fail(404, "Child not found");
        return child;
    }

    private JSONObject familyDevice(JSONObject parent, int id) throws JSONException {
        JSONObject d = devices.get(id);
        if (d == null) throw new Fail(404, "Device not found");
        try { child(parent, d.getInt("child_id")); } catch (Fail f) { throw new Fail(404, "Device not found"); }
        return d;
    }

    private JSONObject place(JSONObject parent, int id) throws JSONException {
        JSONObject place = places.get(id);
        if (place == null || place.getInt("family_id") != parent.getInt("family_id"))
            throw new Fail(404, "Place not found");
        return place;
    }

    private JSONObject rule(JSONObject parent, int id) throws JSONException {
        JSONObject rule = rules.get(id);
        if (rule == null) throw new Fail(404, "Rule not found");
        try { place(parent, rule.getInt("place_id")); } catch (Fail f) { throw new Fail(404, "Rule not found"); }
        return rule;
    }

    // ---- accounts ----

    private JSONObject login(Call c) throws JSONException {
        JSONObject p = byEmail(c.body.optString("email"));
        if (p == null || !p.getString("password").equals(c.body.optString("password")))
            throw new Fail(401, "Incorrect email or password");
        String token = secret("");
        tokens.put(token, p.getInt("id"));
        return new JSONObject().put("access_token", token)
                .put("user_id", p.getInt("id")).put("family_id", p.getInt("family_id"))
                .put("role", "parent");
    }

    /** Creates a family with its first parent, or joins one with an invitation code. */
    private JSONObject register(Call c, boolean join) throws JSONException {
        String email = newEmail(c.body.opt("email"), null);
        String name = text(c.body, "name", 100);
        String password = password(c.body, "password");
        int familyId;
        if (join) {
            String code = str(c.body, "code").toUpperCase();
            JSONObject invitation = invitations.get(code);
            if (invitation == null || expired(invitation.getString("expires_at"))
                    || !invitation.getString("email").equals(email))
                throw new Fail(400, "Invitation code is not valid for this email");
            invitations.remove(code);
            familyId = invitation.getInt("family_id");
        } else {
            familyId = add(families, new JSONObject().put("name", text(c.body, "family_name", 100)));
        }
        add(parents, new JSONObject().put("family_id", familyId).put("name", name)
                .put("email", email).put("password", password).put("location_sharing", false)
                .put("locations", new JSONArray()));
        return new JSONObject();
    }

    private JSONObject invite(Call c) throws JSONException {
        JSONObject me = parent(c);
        String email = newEmail(c.body.opt("email"), null);
        String code = secret("").substring(0, 8).toUpperCase();
        JSONObject invitation = new JSONObject().put("code", code).put("email", email)
                .put("family_id", me.getInt("family_id")).put("expires_at", later(7 * 86_400));
        invitations.put(code, invitation);
        return new JSONObject().put("code", code);
    }

    private JSONObject forgotPassword(Call c) throws JSONException {
        email(c.body.opt("email"));
        return new JSONObject().put("message",
                "If an account exists for that email, a reset link has been sent.");
    }

    private JSONObject logout(Call c) throws JSONException {
        parent(c);
        tokens.remove(c.token);
        return new JSONObject().put("status", "signed_out");
    }

    private JSONObject staySignedIn(Call c) throws JSONException {
        JSONObject me = parent(c);
        String token = secret("session_");
        tokens.put(token, me.getInt("id"));
        return new JSONObject().put("access_token", token);
    }

    private JSONObject me(JSONObject p) throws JSONException {
        return new JSONObject().put("user_id", p.getInt("id")).put("name", p.getString("name"))
                .put("email", p.getString("email"));
    }

    private JSONObject updateMe(Call c) throws JSONException {
        JSONObject me = checkedParent(c);
        if (c.body.has("name")) me.put("name", text(c.body, "name", 100));
        if (c.body.has("email")) me.put("email", newEmail(c.body.opt("email"), me));
        return me(me);
    }

    private JSONObject changePassword(Call c) throws JSONException {
        JSONObject me = checkedParent(c);
        me.put("password", password(c.body, "new_password"));
        tokens.values().removeIf(user -> user == me.optInt("id"));
        return new JSONObject().put("status", "updated");
    }

    private JSONObject deletionRequest(Call c) throws JSONException {
        JSONObject me = checkedParent(c);
        me.put("deletion_requested_at", now());
        return new JSONObject().put("status", "received");
    }

    private JSONObject checkedParent(Call c) throws JSONException {
        JSONObject me = parent(c);
        if (!me.getString("password").equals(c.body.optString("current_password")))
            throw new Fail(400, "Current password is incorrect");
        return me;
    }

    private JSONObject locationSharing(Call c) throws JSONException {
        JSONObject me = parent(c);
        if (c.method.equals("PATCH")) me.put("location_sharing", flag(c.body, "enabled"));
        return new JSONObject().put("user_id", me.getInt("id")).put("enabled", me.getBoolean("location_sharing"));
    }

    private JSONObject parentLocation(Call c) throws JSONException {
        return record(parent(c), c.body);
    }

    // ---- pairing and devices ----

    private JSONObject startPairing(Call c, int childId) throws Exception {
        JSONObject child = child(parent(c), childId);
        pairings.removeIf(p -> p.optInt("child_id") == childId);
        String code = secret("").substring(0, 8).toUpperCase();
        JSONObject pairing = new JSONObject().put("code", code).put("child_id", child.getInt("id"))
                .put("expires_at", later(PAIRING_SECONDS));
        pairings.add(pairing);
        return new JSONObject(pairing.toString()).put("qr_png_base64", png(code));
    }

    /** Takes the newest pending pairing that has not expired and makes its child's device. */
    private JSONObject claimPairing(Call c) throws JSONException {
        pairings.removeIf(p -> expired(p.optString("expires_at")));
        if (pairings.isEmpty()) throw new Fail(404, "No pending pairing");
        JSONObject pairing = pairings.remove(pairings.size() - 1);
        String name = str(c.body, "device_name");
        String credential = secret("");
        int id = add(devices, new JSONObject().put("child_id", pairing.getInt("child_id"))
                .put("device_name", name.isEmpty() ? "Android phone" : name.substring(0, Math.min(100, name.length())))
                .put("device_credential", credential).put("apps", new JSONArray())
                .put("locations", new JSONArray()).put("policy", new JSONObject())
                .put("controls", new JSONObject()).put("lock_requested", false).put("lock_request_revision", 0));
        return new JSONObject().put("device_id", id).put("child_id", pairing.getInt("child_id"))
                .put("device_credential", credential);
    }

    private JSONArray childDevices(Call c, int childId) throws JSONException {
        child(parent(c), childId);
        JSONArray list = new JSONArray();
        for (JSONObject d : devices.values()) if (d.getInt("child_id") == childId) list.put(deviceView(d));
        return list;
    }

    private JSONObject deviceView(JSONObject d) throws JSONException {
        return new JSONObject().put("device_id", d.getInt("id")).put("child_id", d.getInt("child_id"))
                .put("device_name", d.getString("device_name"))
                .put("last_seen", d.opt("last_seen") == null ? JSONObject.NULL : d.get("last_seen"))
                .put("battery_percent", d.opt("battery_percent") == null ? JSONObject.NULL : d.get("battery_percent"))
                .put("latest_location", latest(d)).put("online", online(d));
    }

    private JSONObject renameDevice(Call c, int id) throws JSONException {
        JSONObject d = familyDevice(parent(c), id);
        d.put("device_name", text(c.body, "device_name", 100));
        return deviceView(d);
    }

    private JSONObject deleteDevice(Call c, int id) throws JSONException {
        familyDevice(parent(c), id);
        devices.remove(id);
        commands.values().removeIf(command -> command.optInt("device_id") == id);
        return new JSONObject().put("status", "deleted");
    }

    private JSONArray deviceLocations(Call c, int id) throws JSONException {
        JSONArray all = familyDevice(parent(c), id).getJSONArray("locations");
        int limit = c.query("limit", 100);
        JSONArray list = new JSONArray();
        for (int i = Math.max(0, all.length() - limit); i < all.length(); i++) list.put(all.get(i));
        return list;
    }

    private JSONObject deviceLocation(Call c) throws JSONException {
        return record(device(c), c.body);
    }

    /** Appends a fix to a parent's or device's history (oldest first) and marks it seen. */
    private JSONObject record(JSONObject owner, JSONObject body) throws JSONException {
        JSONObject point = new JSONObject().put("latitude", number(body, "latitude", -90, 90))
                .put("longitude", number(body, "longitude", -180, 180))
                .put("accuracy", body.has("accuracy") ? number(body, "accuracy", 0, 1e6) : 0)
                .put("recorded_at", now());
        if (body.has("battery_percent") && !body.isNull("battery_percent"))
            owner.put("battery_percent", (int) number(body, "battery_percent", 0, 100));
        JSONArray history = owner.getJSONArray("locations");
        history.put(point);
        if (history.length() > 1000) history.remove(0);
        owner.put("last_seen", now());
        return point;
    }

    private JSONObject familyLocations(Call c) throws JSONException {
        int family = parent(c).getInt("family_id");
        JSONArray members = new JSONArray();
        for (JSONObject p : parents.values()) {
            if (p.getInt("family_id") != family) continue;
            boolean sharing = p.getBoolean("location_sharing");
            members.put(member("parent", p).put("location_sharing", sharing ? "on" : "paused")
                    .put("latest_location", sharing ? latest(p) : JSONObject.NULL)
                    .put("online", sharing && online(p)));
        }
        for (JSONObject child : children.values()) {
            if (child.getInt("family_id") != family) continue;
            Object newest = JSONObject.NULL;
            boolean online = false;
            for (JSONObject d : devices.values()) {
                if (d.getInt("child_id") != child.getInt("id")) continue;
                online |= online(d);
                Object point = latest(d);
                if (point instanceof JSONObject && (newest == JSONObject.NULL || ((JSONObject) point)
                        .getString("recorded_at").compareTo(((JSONObject) newest).getString("recorded_at")) > 0))
                    newest = point;
            }
            members.put(member("child", child).put("location_sharing", "on")
                    .put("latest_location", newest).put("online", online));
        }
        return new JSONObject().put("members", members);
    }

    private static JSONObject member(String type, JSONObject record) throws JSONException {
        return new JSONObject().put("member_type", type).put("member_id", record.getInt("id"))
                .put("name", record.getString("name"));
    }

    private static Object latest(JSONObject owner) throws JSONException {
        JSONArray history = owner.optJSONArray("locations");
        return history == null || history.length() == 0 ? JSONObject.NULL : history.get(history.length() - 1);
    }

    private static boolean online(JSONObject owner) {
        String seen = owner.optString("last_seen", "");
        try {
            return !seen.isEmpty() && Instant.parse(seen).isAfter(Instant.now().minusSeconds(ONLINE_SECONDS));
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---- places and their rules ----

    private JSONArray listPlaces(Call c) throws JSONException {
        int family = parent(c).getInt("family_id");
        JSONArray list = new JSONArray();
        for (JSONObject place : places.values()) if (place.getInt("family_id") == family) list.put(placeView(place));
        return list;
    }

    private JSONObject placeView(JSONObject place) throws JSONException {
        JSONObject view = new JSONObject(place.toString());
        view.remove("family_id"); view.remove("id");
        JSONArray list = new JSONArray();
        for (JSONObject rule : rules.values()) if (rule.getInt("place_id") == place.getInt("id")) list.put(ruleView(rule));
        return view.put("place_id", place.getInt("id"))
                .put("home_alerts_enabled", "home".equals(place.getString("place_type"))).put("rules", list);
    }

    /** POST creates (name, type, coordinates required); PATCH changes only the fields sent. */
    private JSONObject savePlace(Call c, JSONObject existing) throws JSONException {
        JSONObject me = parent(c), b = c.body;
        JSONObject place = existing == null ? new JSONObject().put("family_id", me.getInt("family_id"))
                .put("radius_m", 150).put("address", "") : existing;
        if (existing == null || b.has("name")) place.put("name", text(b, "name", 100));
        if (existing == null || b.has("place_type")) {
            String type = str(b, "place_type");
            if (!List.of("custom", "home", "school").contains(type))
                throw new Fail(422, "place_type must be custom, home or school");
            place.put("place_type", type);
        }
        if (existing == null || b.has("latitude")) place.put("latitude", number(b, "latitude", -90, 90));
        if (existing == null || b.has("longitude")) place.put("longitude", number(b, "longitude", -180, 180));
        if (b.has("radius_m")) place.put("radius_m", whole(b, "radius_m", 25, 5000));
        if (b.has("address")) place.put("address", str(b, "address"));
        if (existing == null) add(places, place);
        return placeView(place);
    }

    private JSONObject deletePlace(Call c, int id) throws JSONException {
        place(parent(c), id);
        places.remove(id);
        rules.values().removeIf(rule -> rule.optInt("place_id") == id);
        return new JSONObject().put("status", "deleted");
    }

    private JSONObject addRule(Call c, int placeId) throws JSONException {
        JSONObject me = parent(c);
        place(me, placeId);
        JSONObject rule = ruleFields(me, c.body, new JSONObject().put("place_id", placeId));
        add(rules, rule);
        return ruleView(rule);
    }

    private JSONObject updateRule(Call c, int id) throws JSONException {
        JSONObject me = parent(c);
        JSONObject rule = ruleFields(me, c.body, new JSONObject(rule(me, id).toString()));
        rules.put(id, rule);
        return ruleView(rule);
    }

    private JSONObject deleteRule(Call c, int id) throws JSONException {
        rule(parent(c), id);
        rules.remove(id);
        return new JSONObject().put("status", "deleted");
    }

    /** One rule of the sent type for every child: an existing one at this place takes the values. */
    private JSONObject setAllRules(Call c, int placeId) throws JSONException {
        JSONObject me = parent(c);
        place(me, placeId);
        String type = str(c.body, "rule_type");
        JSONArray saved = new JSONArray();
        for (JSONObject child : children.values()) {
            if (child.getInt("family_id") != me.getInt("family_id")) continue;
            JSONObject existing = null;
            for (JSONObject rule : rules.values())
                if (rule.getInt("place_id") == placeId && "child".equals(rule.getString("member_type"))
                        && rule.getInt("member_id") == child.getInt("id") && type.equals(rule.getString("rule_type")))
                    existing = rule;
            JSONObject base = existing == null ? new JSONObject().put("place_id", placeId)
                    : new JSONObject(existing.toString());
            JSONObject body = new JSONObject(c.body.toString()).put("member_type", "child").put("member_id", child.getInt("id"));
            JSONObject rule = ruleFields(me, body, base);
            if (existing == null) add(rules, rule); else rules.put(rule.getInt("id"), rule);
            saved.put(ruleView(rule));
        }
        if (saved.length() == 0) throw new Fail(422, "The family has no children");
        return new JSONObject().put("rules", saved);
    }

    /** Merges the sent rule fields into rule and checks the whole rule. */
    private JSONObject ruleFields(JSONObject me, JSONObject b, JSONObject rule) throws JSONException {
        for (String key : RULE_FIELDS) if (b.has(key)) rule.put(key, b.get(key));
        String memberType = rule.optString("member_type");
        int memberId = rule.optInt("member_id", -1);
        JSONObject member = "child".equals(memberType) ? children.get(memberId)
                : "parent".equals(memberType) ? parents.get(memberId) : null;
        if (member == null || member.getInt("family_id") != me.getInt("family_id"))
            throw new Fail(422, "member_type and member_id must name a family member");
        rule.put("member_id", memberId);
        String type = rule.optString("rule_type");
        if (!RULE_TYPES.contains(type)) throw new Fail(422, "rule_type must be one of " + RULE_TYPES);
        TreeSet<Integer> days = new TreeSet<>();
        for (String day : rule.optString("days_of_week").split(",")) {
            try { days.add(Integer.parseInt(day.trim())); } catch (NumberFormatException e) { days.add(-1); }
        }
        if (days.isEmpty() || days.first() < 0 || days.last() > 6) throw new Fail(422, "days_of_week must list days 0 to 6");
        rule.put("days_of_week", String.join(",", days.stream().map(String::valueOf).toList()));
        for (String key : new String[]{"start_time", "end_time", "deadline_time"}) {
            boolean needed = type.equals("stay_inside") ? !key.equals("deadline_time")
                    : type.equals("arrive_by") && key.equals("deadline_time");
            if (!needed) { rule.remove(key); continue; }
            if (!str(rule, key).matches(CLOCK)) throw new Fail(422, key + " must be HH:MM");
        }
        if (type.equals("stay_inside") && rule.getString("start_time").equals(rule.getString("end_time")))
            throw new Fail(422, "start_time and end_time must differ");
        zone(rule.opt("timezone"));
        rule.put("grace_minutes", rule.has("grace_minutes") ? whole(rule, "grace_minutes", 0, 180) : 5);
        rule.put("enabled", rule.has("enabled") ? flag(rule, "enabled") : true);
        return rule;
    }

    private static JSONObject ruleView(JSONObject rule) throws JSONException {
        JSONObject view = new JSONObject(rule.toString());
        view.remove("id");
        return view.put("rule_id", rule.getInt("id"));
    }

    // ---- safety events ----

    private JSONObject listEvents(Call c) throws JSONException {
        int family = parent(c).getInt("family_id");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject event : events.values()) if (event.getInt("family_id") == family) mine.add(0, event);
        return page(c, mine, "events", event -> event.getBoolean("acknowledged"), this::eventView);
    }

    private JSONObject eventView(JSONObject event) throws JSONException {
        JSONObject view = new JSONObject(event.toString());
        view.remove("family_id");
        return view;
    }

    private JSONObject acknowledgeEvent(Call c, int id) throws JSONException {
        JSONObject me = parent(c);
        JSONObject event = events.get(id);
        if (event == null || event.getInt("family_id") != me.getInt("family_id")) throw new Fail(404, "Event not found");
        if (!event.getBoolean("acknowledged"))
            event.put("acknowledged", true).put("acknowledged_at", now());
        return eventView(event);
    }

    private JSONObject memberEvent(Call c) throws JSONException {
        JSONObject me = parent(c);
        return addEvent(c.body, me.getInt("family_id"), member("parent", me),
                me.getBoolean("location_sharing") ? latest(me) : JSONObject.NULL);
    }

    private JSONObject deviceEvent(Call c) throws JSONException {
        JSONObject d = device(c);
        JSONObject child = children.get(d.getInt("child_id"));
        d.put("last_seen", now());
        return addEvent(c.body, child.getInt("family_id"), member("child", child).put("device_id", d.getInt("id")), latest(d));
    }

    /** A check-in or SOS from a member, at the member's latest reported place when there is one. */
    private JSONObject addEvent(JSONObject b, int family, JSONObject event, Object where) throws JSONException {
        String kind = str(b, "kind");
        if (!kind.equals("check_in") && !kind.equals("sos")) throw new Fail(422, "kind must be check_in or sos");
        JSONObject point = where instanceof JSONObject ? (JSONObject) where : null;
        event.put("family_id", family).put("kind", kind)
                .put("message", kind.equals("sos") ? "SOS: needs help now" : "Checked in")
                .put("created_at", now()).put("acknowledged", false)
                .put("latitude", point == null ? JSONObject.NULL : point.get("latitude"))
                .put("longitude", point == null ? JSONObject.NULL : point.get("longitude"));
        add(events, event);
        return eventView(event);
    }

    // ---- child devices: status, commands, policy ----

    private JSONObject safetyDevices(Call c) throws JSONException {
        JSONObject me = parent(c);
        JSONArray list = new JSONArray();
        for (JSONObject d : devices.values()) {
            JSONObject child = children.get(d.getInt("child_id"));
            if (child == null || child.getInt("family_id") != me.getInt("family_id")) continue;
            JSONObject view = deviceView(d).put("name", child.getString("name"))
                    .put("last_sync", d.opt("last_sync") == null ? JSONObject.NULL : d.get("last_sync"))
                    .put("policy", d.getJSONObject("policy")).put("apps", d.getJSONArray("apps"))
                    .put("phone_lock", new JSONObject().put("requested", d.getBoolean("lock_requested"))
                            .put("revision", d.getInt("lock_request_revision"))
                            .put("state", d.optString("lock_state", "unlocked"))
                            .put("capable", d.optBoolean("calls_only_capable")));
            for (String key : new String[]{"owner_enabled", "usage_enabled", "admin_enabled"})
                view.put(key, d.optBoolean(key));
            list.put(view);
        }
        return new JSONObject().put("devices", list);
    }

    private JSONObject deviceCommands(Call c, int id) throws JSONException {
        familyDevice(parent(c), id);
        JSONArray list = new JSONArray();
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject command : commands.values()) if (command.getInt("device_id") == id) mine.add(0, command);
        for (JSONObject command : mine.subList(0, Math.min(PAGE, mine.size()))) list.put(commandView(command));
        return new JSONObject().put("commands", list);
    }

    /**
     * A ring's status is what the phone reported, or expired once its time passed unanswered. A
     * lock or unlock is done once the phone reports the request's revision (or a later one).
     */
    private JSONObject commandView(JSONObject command) throws JSONException {
        JSONObject view = new JSONObject(command.toString());
        view.remove("device_id"); view.remove("revision");
        String status = command.optString("status", "pending");
        if (command.getString("kind").equals("ring")) {
            if (status.equals("pending") && expired(command.getString("expires_at"))) status = "expired";
        } else {
            JSONObject d = devices.get(command.getInt("device_id"));
            int reported = d.optInt("lock_revision", -1), revision = command.getInt("revision");
            String state = d.optString("lock_state", "");
            status = reported < revision ? "pending" : reported > revision ? "completed"
                    : List.of("permission_required", "failed", "pending").contains(state) ? state : "completed";
        }
        return view.put("status", status);
    }

    private JSONObject sendCommand(Call c, int id) throws JSONException {
        JSONObject d = familyDevice(parent(c), id);
        String kind = str(c.body, "kind");
        JSONObject command = new JSONObject().put("device_id", id).put("kind", kind).put("created_at", now());
        if (kind.equals("ring")) {
            command.put("status", "pending").put("expires_at", later(RING_SECONDS));
        } else if (kind.equals("lock") || kind.equals("unlock")) {
            d.put("lock_requested", kind.equals("lock")).put("lock_request_revision", d.getInt("lock_request_revision") + 1);
            command.put("revision", d.getInt("lock_request_revision"));
        } else {
            throw new Fail(422, "kind must be ring, lock or unlock");
        }
        add(commands, command);
        return commandView(command);
    }

    private JSONObject savePolicy(Call c, int id) throws JSONException {
        JSONObject d = familyDevice(parent(c), id), b = c.body, policy = new JSONObject();
        policy.put("daily_minutes", b.isNull("daily_minutes") ? JSONObject.NULL : whole(b, "daily_minutes", 1, 1440));
        policy.put("bonus_minutes", b.has("bonus_minutes") ? whole(b, "bonus_minutes", 0, 1440) : 0);
        policy.put("timezone", zone(b.opt("timezone")));
        if (!str(b, "bonus_date").isEmpty()) {
            try { policy.put("bonus_date", LocalDate.parse(str(b, "bonus_date")).toString()); } catch (RuntimeException e) {
                throw new Fail(422, "bonus_date must be YYYY-MM-DD");
            }
        }
        for (String[] pair : POLICY_PAIRS) {
            String start = str(b, pair[0]), end = str(b, pair[1]);
            if (!start.isEmpty() && !start.matches(CLOCK) || !end.isEmpty() && !end.matches(CLOCK)
                    || start.isEmpty() != end.isEmpty() || !start.isEmpty() && start.equals(end))
                throw new Fail(422, pair[0] + " and " + pair[1] + " must be two different HH:MM times, or both blank");
            policy.put(pair[0], start).put(pair[1], end);
        }
        TreeSet<Integer> days = new TreeSet<>();
        JSONArray sent = b.optJSONArray("school_days");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            int day = sent.optInt(i, -1);
            if (day < 0 || day > 6) throw new Fail(422, "school_days must be days 0 to 6");
            days.add(day);
        }
        policy.put("school_days", new JSONArray(days));
        TreeSet<String> allowed = new TreeSet<>();
        JSONArray packages = b.optJSONArray("allowed_packages");
        for (int i = 0; packages != null && i < packages.length(); i++)
            if (!packages.optString(i).isBlank()) allowed.add(packages.optString(i).trim());
        policy.put("allowed_packages", new JSONArray(allowed));
        policy.put("school_unlock_all", false);
        if (b.has("school_unlock_all")) unlockSchool(policy, flag(b, "school_unlock_all"));
        d.put("policy", policy);
        return new JSONObject().put("policy", policy);
    }

    private JSONObject schoolAccess(Call c, int id) throws JSONException {
        JSONObject policy = familyDevice(parent(c), id).getJSONObject("policy");
        unlockSchool(policy, flag(c.body, "school_unlock_all"));
        return new JSONObject().put("policy", policy);
    }

    private static void unlockSchool(JSONObject policy, boolean unlock) throws JSONException {
        JSONArray days = policy.optJSONArray("school_days");
        if (unlock && (policy.optString("school_start").isEmpty() || days == null || days.length() == 0))
            throw new Fail(422, "Set school hours and days before unlocking apps at school");
        policy.put("school_unlock_all", unlock);
    }

    /** Stores what the phone reports and answers its lock request, policy and pending rings. */
    private JSONObject sync(Call c) throws JSONException {
        JSONObject d = device(c), b = c.body;
        for (String key : new String[]{"calls_only_capable", "admin_enabled", "owner_enabled", "usage_enabled"})
            d.put(key, b.optBoolean(key));
        d.put("lock_revision", b.optInt("lock_revision", -1)).put("lock_state", b.optString("lock_state", "unlocked"))
                .put("last_sync", now()).put("last_seen", now());
        JSONArray pending = new JSONArray();
        for (JSONObject command : commands.values())
            if (command.getInt("device_id") == d.getInt("id") && command.getString("kind").equals("ring")
                    && command.getString("status").equals("pending") && !expired(command.getString("expires_at")))
                pending.put(new JSONObject().put("id", command.getInt("id")).put("kind", "ring")
                        .put("expires_at", command.getString("expires_at")));
        return new JSONObject().put("phone_lock", new JSONObject().put("requested", d.getBoolean("lock_requested"))
                        .put("revision", d.getInt("lock_request_revision")))
                .put("policy", d.getJSONObject("policy")).put("commands", pending);
    }

    private JSONObject commandResult(Call c) throws JSONException {
        JSONObject d = device(c);
        JSONObject command = commands.get(c.body.optInt("command_id", -1));
        if (command == null || command.getInt("device_id") != d.getInt("id") || !command.getString("kind").equals("ring"))
            throw new Fail(404, "Command not found");
        String status = str(c.body, "status");
        if (!List.of("completed", "failed", "permission_required").contains(status))
            throw new Fail(422, "status must be completed, failed or permission_required");
        command.put("status", status).put("finished_at", now());
        return commandView(command);
    }

    // ---- app controls ----

    private JSONObject controls(JSONObject d) throws JSONException {
        JSONObject rules = d.getJSONObject("controls");
        JSONArray list = new JSONArray();
        for (String name : new TreeSet<>(toList(rules.names()))) list.put(rules.get(name));
        return new JSONObject().put("controls", list);
    }

    private JSONObject saveControl(Call c, int id) throws JSONException {
        JSONObject d = familyDevice(parent(c), id), b = c.body;
        String packageName = text(b, "package_name", 255);
        JSONObject rule = new JSONObject().put("package_name", packageName)
                .put("app_name", str(b, "app_name").isEmpty() ? JSONObject.NULL : str(b, "app_name"))
                .put("blocked", b.has("blocked") && flag(b, "blocked"))
                .put("daily_limit_minutes", b.isNull("daily_limit_minutes") ? JSONObject.NULL
                        : whole(b, "daily_limit_minutes", 1, 1440));
        d.getJSONObject("controls").put(packageName, rule);
        return rule;
    }

    // ---- status alerts ----

    private JSONObject listAlerts(Call c) throws JSONException {
        JSONObject me = parent(c);
        if (!"status".equals(c.query.get("format"))) throw new Fail(422, "format must be status");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject alert : alerts.values()) if (alertFamily(alert) == me.getInt("family_id")) mine.add(0, alert);
        return page(c, mine, "alerts", alert -> acknowledgedBy(alert, me), alert -> alertView(alert, me));
    }

    /** acknowledged once every parent of the family has acknowledged; remaining names the others. */
    private JSONObject alertView(JSONObject alert, JSONObject me) throws JSONException {
        JSONArray remaining = new JSONArray();
        for (JSONObject p : parents.values())
            if (p.getInt("family_id") == me.getInt("family_id") && !acknowledgedBy(alert, p)) remaining.put(p.getString("name"));
        JSONObject child = children.get(alert.getInt("child_id"));
        return new JSONObject().put("id", alert.getInt("id")).put("child_id", alert.getInt("child_id"))
                .put("name", child.getString("name")).put("severity", alert.optString("severity", "red"))
                .put("reported_at", alert.getString("reported_at"))
                .put("acknowledged_by_me", acknowledgedBy(alert, me))
                .put("acknowledged", remaining.length() == 0).put("remaining_parent_names", remaining);
    }

    private static boolean acknowledgedBy(JSONObject alert, JSONObject parent) throws JSONException {
        JSONArray by = alert.getJSONArray("acknowledged_by");
        for (int i = 0; i < by.length(); i++) if (by.getInt(i) == parent.getInt("id")) return true;
        return false;
    }

    private int alertFamily(JSONObject alert) {
        JSONObject child = children.get(alert.optInt("child_id"));
        return child == null ? -1 : child.optInt("family_id");
    }

    private JSONObject acknowledgeAlert(Call c, int id) throws JSONException {
        JSONObject me = parent(c);
        JSONObject alert = alerts.get(id);
        if (alert == null || alertFamily(alert) != me.getInt("family_id")) throw new Fail(404, "Alert not found");
        if (!acknowledgedBy(alert, me)) alert.getJSONArray("acknowledged_by").put(me.getInt("id"));
        return alertView(alert, me);
    }

    private JSONObject keywordLists(Call c) throws JSONException {
        JSONObject lists = families.get(parent(c).getInt("family_id")).optJSONObject("keyword_lists");
        JSONObject view = new JSONObject().put("red_keywords", new JSONArray())
                .put("amber_keywords", new JSONArray()).put("prescription_name_count", 0);
        for (String key : toList(view.names())) if (lists != null && lists.has(key)) view.put(key, lists.get(key));
        return view;
    }

    // ---- shared helpers ----

    private interface Test { boolean on(JSONObject item) throws JSONException; }
    private interface View { JSONObject of(JSONObject item) throws JSONException; }

    /**
     * newest holds the family's items newest first. after_id gives every item above that id;
     * otherwise folder=active|archive (archived meaning reviewed) is paged by before_id, a page
     * of PAGE, with next_before_id set while older items remain.
     */
    private static JSONObject page(Call c, List<JSONObject> newest, String name, Test reviewed, View view) throws JSONException {
        JSONArray list = new JSONArray();
        JSONObject result = new JSONObject().put(name, list);
        if (c.query.containsKey("after_id")) {
            int after = c.query("after_id", 0);
            for (JSONObject item : newest) if (item.getInt("id") > after) list.put(view.of(item));
            return result;
        }
        String folder = c.query.getOrDefault("folder", "active");
        if (!folder.equals("active") && !folder.equals("archive")) throw new Fail(422, "folder must be active or archive");
        int before = c.query("before_id", Integer.MAX_VALUE), left = 0, last = 0;
        for (JSONObject item : newest) {
            if (item.getInt("id") >= before || reviewed.on(item) != folder.equals("archive")) continue;
            if (list.length() < PAGE) { list.put(view.of(item)); last = item.getInt("id"); } else left++;
        }
        return left > 0 ? result.put("next_before_id", last) : result;
    }

    private int add(Map<Integer, JSONObject> table, JSONObject record) throws JSONException {
        int id = nextId++;
        table.put(id, record.put("id", id));
        return id;
    }

    private JSONObject byEmail(String email) {
        for (JSONObject p : parents.values()) if (p.optString("email").equalsIgnoreCase(email.trim())) return p;
        return null;
    }

    private static String email(Object value) {
        String email = value instanceof String ? ((String) value).trim().toLowerCase() : "";
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || email.length() > 254)
            throw new Fail(422, "Enter a valid email address");
        return email;
    }

    /** A valid email that no other parent uses. */
    private String newEmail(Object value, JSONObject self) {
        String email = email(value);
        JSONObject owner = byEmail(email);
        if (owner != null && owner != self) throw new Fail(409, "An account already uses this email");
        return email;
    }

    private static String password(JSONObject b, String key) {
        String value = b.opt(key) instanceof String ? b.optString(key) : "";
        if (value.length() < 12 || value.length() > 256) throw new Fail(422, key + " must be 12 to 256 characters");
        return value;
    }

    /** The trimmed string under key, or "" when absent, null or not a string. */
    private static String str(JSONObject b, String key) {
        Object value = b.opt(key);
        return value instanceof String ? ((String) value).trim() : "";
    }

    private static String text(JSONObject b, String key, int max) {
        String value = str(b, key);
        if (value.isEmpty() || value.length() > max) throw new Fail(422, key + " must be 1 to " + max + " characters");
        return value;
    }

    private static double number(JSONObject b, String key, double min, double max) {
        Object value = b.opt(key);
        double d = value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
        if (!(d >= min && d <= max)) throw new Fail(422, key + " is missing or out of range");
        return d;
    }

    private static int whole(JSONObject b, String key, int min, int max) {
        double d = number(b, key, min, max);
        if (d != Math.rint(d)) throw new Fail(422, key + " must be a whole number");
        return (int) d;
    }

    private static boolean flag(JSONObject b, String key) {
        if (!(b.opt(key) instanceof Boolean)) throw new Fail(422, key + " must be true or false");
        return (Boolean) b.opt(key);
    }

    private static String zone(Object value) {
        try { return ZoneId.of((String) value).getId(); } catch (RuntimeException e) {
            throw new Fail(422, "timezone must be a time zone id such as Europe/Paris");
        }
    }

    private static List<String> toList(JSONArray names) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; names != null && i < names.length(); i++) list.add(names.getString(i));
        return list;
    }

    private static String now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(); }

    private static String later(long seconds) {
        return Instant.now().plusSeconds(seconds).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static boolean expired(String at) {
        try { return Instant.parse(at).isBefore(Instant.now()); } catch (RuntimeException e) { return true; }
    }

    private String secret(String prefix) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder text = new StringBuilder(prefix);
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }

    /** The pairing code as a QR code PNG, drawn by ZXing's QRCodeWriter. */
    private static String png(String code) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
