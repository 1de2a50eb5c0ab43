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
        User user = new User(String.valueOf(nextId++));
        user.password = md5Password;
        for (String k : PROFILE) user.profile.put(k, "");
        user.profile.put("email", email);
        user.profile.put("first_name", firstName);
        user.profile.put("user_type", "Patient");
        user.token = UUID.randomUUID().toString();
        users.put(email, user);
        return user;
    }

    public synchronized User user(String email) {
        return users.get(email);
    }

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
            params.putAll(parse(read(ex.getRequestBody())));
            synchronized (this) {
                if (path.startsWith("/v1/foods")) {
                    reply = foods(params).toString();
                } else if (path.startsWith("/libreoop2")) {
                    reply = decodeHistory(params.get("content")).toString();
                } else {
                    reply = backend(path.substring(path.lastIndexOf("/ios/") + 5).replace("/", ""), params).toString();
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

    private JSONObject backend(String endpoint, Map<String, String> params) throws JSONException {
        JSONObject reply = new JSONObject();
        User user = null;
        for (User each : users.values()) {
            if (params.get("token") != null && params.get("token").equals(each.token)) user = each;
        }
        switch (endpoint) {
            case "patient-registration":
                if (users.containsKey(params.get("email"))) return fail("Something went wrong, this e-mail is already registered.");
                user = new User(String.valueOf(nextId++));
                user.password = params.get("password");
                for (String k : PROFILE) user.profile.put(k, params.containsKey(k) ? params.get(k) : "");
                user.profile.put("user_type", "Patient");
                users.put(params.get("email"), user);
                return profile(user, reply.put("success", "true"));
            case "sign-in":
                user = users.get(params.get("email"));
                if (user == null || !user.password.equals(params.get("password"))) return fail("Invalid e-mail or password.");
                user.token = UUID.randomUUID().toString();
                return profile(user, reply.put("success", "true")).put("token", user.token);
            case "forgot-password":
                if (!users.containsKey(params.get("email"))) return fail("Email not found.");
                resetMails.add(params.get("email"));
                return reply.put("success", "true").put("msg", "A link to reset the password has been sent.");
        }
        if (user == null || !user.profile.get("email").equals(params.containsKey("email") ? params.get("email") : user.profile.get("email"))) {
            return fail("Invalid Token.");
        }
        switch (endpoint) {
            case "validate-token":
                return reply.put("success", "true").put("msg", "Valid Token.");
            case "update-profile":
                for (String k : PROFILE) if (params.containsKey(k) && !k.equals("email")) user.profile.put(k, params.get(k));
                return reply.put("success", "true").put("msg", "Profile updated.");
            case "post-reading": {
                JSONArray list = new JSONObject(params.get("readings")).getJSONArray("readings");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject reading = list.getJSONObject(i);
                    if (!"NA".equals(reading.optString("reading"))) user.readings.add(reading);
                    else user.disconnects.add(reading);
                }
                return reply.put("success", "true").put("msg", "ADDED");
            }
            case "get-patient-reading": {
                long begin = Long.parseLong(params.get("begin_date")), end = Long.parseLong(params.get("end_date"));
                JSONArray data = new JSONArray();
                for (JSONObject reading : user.readings) {
                    long time = reading.getLong("reading_time");
                    if (time >= begin && time < end) {
                        data.put(new JSONObject().put("reading_time", String.valueOf(time))
                                .put("reading", reading.getString("reading")).put("glucose_unit", "mg/dL"));
                    }
                }
                return reply.put("success", "true").put("data", data);
            }
            case "post-notes": {
                JSONArray list = new JSONObject(params.get("notes")).getJSONArray("notes");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject note = list.getJSONObject(i);
                    if (note.has("is_deleted")) user.notes.remove(note.getString("note_uuid"));
                    else user.notes.put(note.getString("note_uuid"), note);
                }
                return reply.put("success", "true").put("msg", "Notes saved.");
            }
            case "send-invitation": {
                String email = params.get("careGiver_email");
                JSONObject old = user.invitations.get(email);
                if (old != null && !"Deleted".equals(old.getString("caregiver_status"))) return fail("Invitation already sent.");
                user.invitations.put(email, new JSONObject().put("receiver_user_email", email)
                        .put("caregiver_first_name", params.get("caregiver_first_name")).put("caregiver_last_name", params.get("caregiver_last_name"))
                        .put("caregiver_status", "Invited").put("patient_action", "Follow").put("invitation_id", nextId++)
                        .put("datetime", String.valueOf(System.currentTimeMillis())));
                return reply.put("success", "true").put("msg", users.containsKey(email)
                        ? "Invitation_Sent_To_Exists_Caregiver." : "Invitation sent.");
            }
            case "get-my-sent-invitations": {
                JSONArray data = new JSONArray();
                for (JSONObject invitation : user.invitations.values()) data.put(invitation);
                return reply.put("success", "true").put("msg", new JSONObject().put("data", data).toString());
            }
            case "action-follow": {
                JSONObject invitation = user.invitations.get(params.get("careGiver_email"));
                if (invitation == null) return fail("Caregiver not found.");
                invitation.put("patient_action", "1".equals(params.get("action")) ? "Follow" : "Unfollow");
                return reply.put("success", "true").put("msg", "Updated.");
            }
            case "delete-invitation": {
                JSONObject invitation = user.invitations.get(params.get("caregiver_email"));
                if (invitation == null || !user.id.equals(params.get("patient_id"))) return fail("Caregiver not found.");
                invitation.put("caregiver_status", "Deleted");
                return reply.put("success", true).put("msg", "Deleted.");
            }
            default:
                return fail("Unknown request " + endpoint);
        }
    }

    private static JSONObject profile(User user, JSONObject reply) throws JSONException {
        reply.put("user_id", user.id);
        for (Map.Entry<String, String> e : user.profile.entrySet()) reply.put(e.getKey(), e.getValue());
        return reply;
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("success", "false").put("msg", msg);
    }

    /** Foods whose name, brand or category contains the query; brand and category lists for their field requests. */
    private JSONObject foods(Map<String, String> params) throws JSONException {
        String query = params.containsKey("query") ? params.get("query").toLowerCase() : "";
        String fields = params.containsKey("fields") ? params.get("fields") : "";
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 20;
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
