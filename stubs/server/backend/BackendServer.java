/*
 * Stand-in for the app's outside servers, for tests and the start example: the app's backend
 * (network/ApiRequestTask), the food-data search (network/FoodRequestTask) over stubs/server/foods.json,
 * and the 14-day-sensor decoding server (network/GlucoseSpaceRequestTask). In-memory state, JDK
 * HTTP server on a free localhost port.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BackendServer {

    /** Profile fields that sign-in returns and update-profile changes. */
    static final String[] PROFILE = {"device_id", "email", "user_type", "first_name", "last_name", "gender", "dob", "city",
            "state", "zip_code", "address", "avatar", "country", "phone1", "glucose_unit", "target_range",
            "carbohydrate_unit", "insulin_dose", "servings", "voice_alert", "repeat_voice", "notifications",
            "healthkit_access"};

    public static class User {
        public final String id;
        public String password;
        public String token;
        public final Map<String, String> profile = new LinkedHashMap<>();
        public final List<JSONObject> readings = new ArrayList<>();
        /** The reader-disconnect reports ("NA" readings). */
        public final List<JSONObject> disconnects = new ArrayList<>();
        public final Map<String, JSONObject> notes = new LinkedHashMap<>();
        public final Map<String, JSONObject> invitations = new LinkedHashMap<>();

        User(String id) {
            this.id = id;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<String> resetMails = new ArrayList<>();
    private final HttpServer server;
    private final JSONArray foods;
    private int nextId = 1;

    public static BackendServer start() throws IOException {
        return new BackendServer();
    }

    private BackendServer() throws IOException {
        try {
            foods = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/foods.json")), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Points the app's outside URLs at this server. */
    public void useForApp() {
        System.setProperty("linkblucon.api.url", url("/app-server/ios/"));
        System.setProperty("linkblucon.food.url", url("/v1/foods"));
        System.setProperty("linkblucon.glucosespace.url", url("/libreoop2/"));
    }

    public void stop() {
        server.stop(0);
    }

    /** An account that exists before the run, signed in once (it has a token). */
    public synchronized User register(String email, String md5Password, String firstName) {
        User u = new User(String.valueOf(nextId++));
        u.password = md5Password;
        for (String k : PROFILE) u.profile.put(k, "");
        u.profile.put("email", email);
        u.profile.put("first_name", firstName);
        u.profile.put("user_type", "Patient");
        u.token = UUID.randomUUID().toString();
        users.put(email, u);
        return u;
    }

    public synchronized User user(String email) {
        return users.get(email);
    }

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            q.putAll(parse(read(ex.getRequestBody())));
            synchronized (this) {
                if (path.startsWith("/v1/foods")) {
                    reply = foods(q).toString();
                } else if (path.startsWith("/libreoop2")) {
                    reply = decodeHistory(q.get("content")).toString();
                } else {
                    reply = backend(path.substring(path.lastIndexOf("/ios/") + 5).replace("/", ""), q).toString();
                }
            }
        } catch (Exception e) {
            reply = "{\"success\":\"false\",\"msg\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject backend(String endpoint, Map<String, String> f) throws JSONException {
        JSONObject r = new JSONObject();
        User u = null;
        for (User each : users.values()) {
            if (f.get("token") != null && f.get("token").equals(each.token)) u = each;
        }
        switch (endpoint) {
            case "patient-registration":
                if (users.containsKey(f.get("email"))) return fail("Something went wrong, this e-mail is already registered.");
                u = new User(String.valueOf(nextId++));
                u.password = f.get("password");
                for (String k : PROFILE) u.profile.put(k, f.containsKey(k) ? f.get(k) : "");
                u.profile.put("user_type", "Patient");
                users.put(f.get("email"), u);
                return profile(u, r.put("success", "true"));
            case "sign-in":
                u = users.get(f.get("email"));
                if (u == null || !u.password.equals(f.get("password"))) return fail("Invalid e-mail or password.");
                u.token = UUID.randomUUID().toString();
                return profile(u, r.put("success", "true")).put("token", u.token);
            case "forgot-password":
                if (!users.containsKey(f.get("email"))) return fail("Email not found.");
                resetMails.add(f.get("email"));
                return r.put("success", "true").put("msg", "A link to reset the password has been sent.");
        }
        if (u == null || !u.profile.get("email").equals(f.containsKey("email") ? f.get("email") : u.profile.get("email"))) {
            return fail("Invalid Token.");
        }
        switch (endpoint) {
            case "validate-token":
                return r.put("success", "true").put("msg", "Valid Token.");
            case "update-profile":
                for (String k : PROFILE) if (f.containsKey(k) && !k.equals("email")) u.profile.put(k, f.get(k));
                return r.put("success", "true").put("msg", "Profile updated.");
            case "post-reading": {
                JSONArray list = new JSONObject(f.get("readings")).getJSONArray("readings");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject reading = list.getJSONObject(i);
                    if (!"NA".equals(reading.optString("reading"))) u.readings.add(reading);
                    else u.disconnects.add(reading);
                }
                return r.put("success", "true").put("msg", "ADDED");
            }
            case "get-patient-reading": {
                long begin = Long.parseLong(f.get("begin_date")), end = Long.parseLong(f.get("end_date"));
                JSONArray data = new JSONArray();
                for (JSONObject reading : u.readings) {
                    long time = reading.getLong("reading_time");
                    if (time >= begin && time < end) {
                        data.put(new JSONObject().put("reading_time", String.valueOf(time))
                                .put("reading", reading.getString("reading")).put("glucose_unit", "mg/dL"));
                    }
                }
                return r.put("success", "true").put("data", data);
            }
            case "post-notes": {
                JSONArray list = new JSONObject(f.get("notes")).getJSONArray("notes");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject note = list.getJSONObject(i);
                    if (note.has("is_deleted")) u.notes.remove(note.getString("note_uuid"));
                    else u.notes.put(note.getString("note_uuid"), note);
                }
                return r.put("success", "true").put("msg", "Notes saved.");
            }
            case "send-invitation": {
                String email = f.get("careGiver_email");
                JSONObject old = u.invitations.get(email);
                if (old != null && !"Deleted".equals(old.getString("caregiver_status"))) return fail("Invitation already sent.");
                u.invitations.put(email, new JSONObject().put("receiver_user_email", email)
                        .put("caregiver_first_name", f.get("caregiver_first_name")).put("caregiver_last_name", f.get("caregiver_last_name"))
                        .put("caregiver_status", "Invited").put("patient_action", "Follow").put("invitation_id", nextId++)
                        .put("datetime", String.valueOf(System.currentTimeMillis())));
                return r.put("success", "true").put("msg", users.containsKey(email)
                        ? "Invitation_Sent_To_Exists_Caregiver." : "Invitation sent.");
            }
            case "get-my-sent-invitations": {
                JSONArray data = new JSONArray();
                for (JSONObject invitation : u.invitations.values()) data.put(invitation);
                return r.put("success", "true").put("msg", new JSONObject().put("data", data).toString());
            }
            case "action-follow": {
                JSONObject invitation = u.invitations.get(f.get("careGiver_email"));
                if (invitation == null) return fail("Caregiver not found.");
                invitation.put("patient_action", "1".equals(f.get("action")) ? "Follow" : "Unfollow");
                return r.put("success", "true").put("msg", "Updated.");
            }
            case "delete-invitation": {
                JSONObject invitation = u.invitations.get(f.get("caregiver_email"));
                if (invitation == null || !u.id.equals(f.get("patient_id"))) return fail("Caregiver not found.");
                invitation.put("caregiver_status", "Deleted");
                return r.put("success", true).put("msg", "Deleted.");
            }
            default:
                return fail("Unknown request " + endpoint);
        }
    }

    private static JSONObject profile(User u, JSONObject r) throws JSONException {
        r.put("user_id", u.id);
        for (Map.Entry<String, String> e : u.profile.entrySet()) r.put(e.getKey(), e.getValue());
        return r;
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("success", "false").put("msg", msg);
    }

    /** Foods whose name, brand or category contains the query; brand and category lists for their field requests. */
    private JSONObject foods(Map<String, String> q) throws JSONException {
        String query = q.containsKey("query") ? q.get("query").toLowerCase() : "";
        String fields = q.containsKey("fields") ? q.get("fields") : "";
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 20;
        JSONArray found = new JSONArray();
        for (int i = 0; i < foods.length() && found.length() < limit; i++) {
            JSONObject food = foods.getJSONObject(i);
            String text = (food.getString("name") + "|" + food.getJSONObject("brand").getString("name") + "|"
                    + food.getJSONObject("category").getString("name")).toLowerCase();
            if (query.isEmpty() || text.contains(query)) found.put(food);
        }
        if (fields.startsWith("brand(") && !fields.contains("$summary") || fields.startsWith("category(")) {
            String key = fields.startsWith("brand(") ? "brand" : "category";
            List<String> seen = new ArrayList<>();
            JSONArray groups = new JSONArray();
            for (int i = 0; i < found.length(); i++) {
                String name = found.getJSONObject(i).getJSONObject(key).getString("name");
                if (!seen.contains(name)) {
                    seen.add(name);
                    groups.put(new JSONObject().put(key, found.getJSONObject(i).getJSONObject(key)));
                }
            }
            found = groups;
        }
        return new JSONObject().put("metadata", new JSONObject().put("total", found.length()).put("limit", limit))
                .put("foods", found);
    }

    /**
     * The reader stand-in's history buffer is a list of 4-byte records: sensor minute (2 bytes) and
     * glucose in mg/dL (2 bytes), newest first. The first is the current value, the rest are history.
     */
    static JSONObject decodeHistory(String hex) throws JSONException {
        JSONArray history = new JSONArray();
        JSONObject current = null;
        for (int i = 0; i + 8 <= hex.length(); i += 8) {
            JSONObject entry = new JSONObject().put("id", Integer.parseInt(hex.substring(i, i + 4), 16))
                    .put("value", Integer.parseInt(hex.substring(i + 4, i + 8), 16));
            if (current == null) current = entry;
            else history.put(entry);
        }
        if (current == null) return fail("No data.");
        return new JSONObject().put("realTimeGlucose", current).put("historicGlucose", history);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) return map;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }
}
