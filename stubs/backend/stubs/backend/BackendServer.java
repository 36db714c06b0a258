/*
 * Stands in for the app's backend (the server behind com.solrodor.model.rest), which can't be had here.
 * A small working replacement: JDK HTTP server on 127.0.0.1 with Gson, everything kept in memory, every
 * answer computed from what it stores. It serves exactly the calls of the app's Retrofit interfaces.
 * The caller is named by the headers X-User-Id and X-Event-Id that RestModel sends.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BackendServer {

    /** The code of the analyze-QR call that asks for the caller's personal ranking. */
    static final String RANK_MARKER = "---RANK---";
    /** User fields the server keeps apart from the profile it stores as sent. */
    private static final String[] NOT_PROFILE = {"id", "localId", "email", "password", "passwordConfirmation",
            "activationCode", "activeAttendance", "pairedDevice", "pairedDeviceId"};

    private static class Account {
        int id;
        String email;
        String password;
        JsonObject profile = new JsonObject();
        final Map<Integer, Attendance> attendances = new LinkedHashMap<>();
    }

    private static class Attendance {
        int id;
        String uuid;
        Account account;
        int eventId;
    }

    private static class Block {
        int id;
        Attendance attendance;
        Date start;
        int count;
        int duration;
        String sourceRef;
    }

    private static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Map<Integer, JsonObject> events = new LinkedHashMap<>();
    private final Map<Integer, String> themes = new HashMap<>();
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final List<Attendance> attendances = new ArrayList<>();
    private final List<Block> blocks = new ArrayList<>();
    private final Map<Integer, JsonObject> devices = new LinkedHashMap<>();
    private final Map<Integer, Integer> deviceOwners = new HashMap<>();
    private final Map<String, Account> resetTokens = new HashMap<>();
    private final Map<Integer, String> connectedTrackers = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 1;
    private HttpServer server;

    public BackendServer() {
        loadBundle(new File("src/main/assets/themes.zip"));
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Stops outside the lock: a request still being answered (it takes the lock) must be able to end. */
    public void stop() {
        HttpServer stopping;
        synchronized (this) {
            stopping = server;
            server = null;
        }
        if (stopping != null) stopping.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stores an event (JSON object as in the app's events.json: "id", "name", "activationCode", "startTime", "endTime"...). */
    public synchronized void putEvent(String eventJson) {
        JsonObject event = new JsonParser().parse(eventJson).getAsJsonObject();
        events.put(event.get("id").getAsInt(), event);
    }

    /** Stores the theme JSON that GET /events/{eventId}/theme hands out. */
    public synchronized void putTheme(int eventId, String themeJson) {
        themes.put(eventId, themeJson);
    }

    /** The reset token last sent to this email (the stand-in's outbox), or null. */
    public synchronized String resetTokenFor(String email) {
        String found = null;
        for (Map.Entry<String, Account> e : resetTokens.entrySet()) {
            if (e.getValue().email.equalsIgnoreCase(email)) found = e.getKey();
        }
        return found;
    }

    /** The tracker the attendee connected through the connect page, or null. */
    public synchronized String connectedTracker(int attendanceId) {
        return connectedTrackers.get(attendanceId);
    }

    /**
     * Reads the events and themes bundled with the app (ZipThemeSeeder's assets/themes.zip): events.json
     * and themes.json, each a JSON array; each theme names its "eventId".
     */
    private void loadBundle(File zip) {
        if (!zip.exists()) return;
        try (ZipFile file = new ZipFile(zip)) {
            ZipEntry events = file.getEntry("events.json");
            if (events != null) {
                for (JsonElement event : new JsonParser().parse(text(file, events)).getAsJsonArray()) {
                    putEvent(event.toString());
                }
            }
            ZipEntry themes = file.getEntry("themes.json");
            if (themes != null) {
                for (JsonElement theme : new JsonParser().parse(text(file, themes)).getAsJsonArray()) {
                    putTheme(theme.getAsJsonObject().get("eventId").getAsInt(), theme.toString());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable bundle " + zip, e);
        }
    }

    private static String text(ZipFile file, ZipEntry entry) throws IOException {
        return new String(readAll(file.getInputStream(entry)), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = decodeForm(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        String answer;
        try {
            synchronized (this) {
                Account caller = accounts.get(intHeader(exchange, "X-User-Id"));
                Integer eventId = intHeader(exchange, "X-Event-Id");
                Matcher m;
                if (method.equals("POST") && path.equals("/users")) {
                    status = 201;
                    answer = register(json(body).getAsJsonObject("user"), eventId).toString();
                } else if (method.equals("PUT") && (m = match("/users/(\\d+)", path)) != null) {
                    answer = updateUser(Integer.parseInt(m.group(1)), json(body).getAsJsonObject("user"), eventId).toString();
                } else if (method.equals("POST") && path.equals("/users/login")) {
                    Map<String, String> form = decodeForm(new String(body, StandardCharsets.UTF_8));
                    answer = login(form.get("email"), form.get("password"), eventId).toString();
                } else if (method.equals("POST") && path.equals("/users/password/token")) {
                    status = 204;
                    answer = requestResetToken(decodeForm(new String(body, StandardCharsets.UTF_8)).get("email"));
                } else if (method.equals("POST") && path.equals("/users/password/reset")) {
                    Map<String, String> form = decodeForm(new String(body, StandardCharsets.UTF_8));
                    status = 204;
                    answer = resetPassword(form.get("token"), form.get("password"), form.get("passwordConfirmation"));
                } else if (method.equals("POST") && path.equals("/devices")) {
                    status = 201;
                    answer = createDevice(user(caller), json(body).getAsJsonObject("device")).toString();
                } else if (method.equals("PUT") && (m = match("/devices/(\\d+)", path)) != null) {
                    answer = updateDevice(user(caller), Integer.parseInt(m.group(1)), json(body).getAsJsonObject("device")).toString();
                } else if (method.equals("DELETE") && (m = match("/devices/(\\d+)", path)) != null) {
                    status = 204;
                    answer = deleteDevice(user(caller), Integer.parseInt(m.group(1)));
                } else if (method.equals("GET") && (m = match("/trackers/(\\w+)/connect", path)) != null) {
                    contentType = "text/html; charset=utf-8";
                    answer = connectPage(m.group(1), query);
                } else if (method.equals("GET") && (m = match("/trackers/(\\w+)/authorize", path)) != null) {
                    connectedTrackers.put(attendanceByUuid(query.get("uuid")).id, m.group(1));
                    exchange.getResponseHeaders().set("Location", successUrl(m.group(1), query));
                    status = 302;
                    answer = "";
                } else if (method.equals("GET") && (m = match("/trackers/(\\w+)/connected", path)) != null) {
                    contentType = "text/html; charset=utf-8";
                    answer = "<html><body><p>Your " + m.group(1) + " is connected.</p></body></html>";
                } else if (method.equals("POST") && path.equals("/steps_blocks")) {
                    status = 201;
                    JsonObject stored = blockJson(storeBlock(attendance(user(caller), eventId), json(body).getAsJsonObject("stepsBlock")));
                    answer = wrap("stepsBlock", stored).toString();
                } else if (method.equals("POST") && path.equals("/steps_blocks/batch")) {
                    status = 201;
                    Attendance attendance = attendance(user(caller), eventId);
                    JsonArray stored = new JsonArray();
                    for (JsonElement block : json(body).getAsJsonArray("stepsBlocks")) {
                        stored.add(blockJson(storeBlock(attendance, block.getAsJsonObject())));
                    }
                    answer = wrap("stepsBlockCollections", stored).toString();
                } else if (method.equals("GET") && path.equals("/steps_blocks")) {
                    answer = listBlocks(attendance(user(caller), eventId), query.get("days"), zone(query)).toString();
                } else if (method.equals("GET") && path.equals("/steps_blocks/missing")) {
                    answer = missingBlocks(attendance(user(caller), eventId), query, zone(query)).toString();
                } else if (method.equals("GET") && path.equals("/steps_consolidations")) {
                    answer = consolidations(attendance(user(caller), eventId), Integer.parseInt(query.get("days")), zone(query)).toString();
                } else if (method.equals("POST") && path.equals("/analyze_qr")) {
                    JsonElement code = json(body).get("code");
                    if (code == null || !RANK_MARKER.equals(code.getAsString())) throw new Failure(422, "Unknown code");
                    answer = personalRanking(attendance(user(caller), eventId)).toString();
                } else if (method.equals("GET") && path.equals("/stats")) {
                    answer = wrap("stat", stat(event(query.get("event"), caller, eventId))).toString();
                } else if (method.equals("GET") && path.equals("/rankings")) {
                    answer = wrap("rankings", rankings(event(query.get("event"), caller, eventId))).toString();
                } else if (method.equals("GET") && path.equals("/group_rankings")) {
                    answer = wrap("groupRankings", groupRankings(event(query.get("event"), caller, eventId))).toString();
                } else if (method.equals("GET") && path.equals("/personal_stats")) {
                    answer = wrap("personalStats", personalStat(attendance(user(caller), eventId))).toString();
                } else if (method.equals("GET") && (m = match("/events/(\\d+)/theme", path)) != null) {
                    answer = themes.get(Integer.parseInt(m.group(1)));
                    if (answer == null) throw new Failure(404, "No theme for this event");
                } else {
                    throw new Failure(404, "No such call: " + method + " " + path);
                }
            }
        } catch (Failure f) {
            status = f.status;
            answer = wrap("error", new JsonPrimitive(f.getMessage())).toString();
        } catch (RuntimeException e) {
            status = 400;
            answer = wrap("error", new JsonPrimitive(String.valueOf(e))).toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (status != 204) out.write(bytes);
        }
    }

    // ---- users

    private JsonObject register(JsonObject user, Integer eventId) throws Failure {
        JsonObject event = eventId == null ? null : events.get(eventId);
        if (event == null) throw new Failure(422, "Unknown event");
        String code = string(event, "activationCode");
        if (code != null && !code.isEmpty() && !code.equals(string(user, "activationCode"))) {
            throw new Failure(422, "Activation code is not valid for this event");
        }
        String email = string(user, "email");
        if (email == null || email.trim().isEmpty()) throw new Failure(422, "Email can't be blank");
        if (accountByEmail(email) != null) throw new Failure(422, "Email has already been taken");
        Account account = new Account();
        account.id = nextId++;
        account.email = email.trim();
        account.password = checkedPassword(string(user, "password"), string(user, "passwordConfirmation"));
        copyProfile(user, account);
        accounts.put(account.id, account);
        return userJson(account, attendanceFor(account, eventId));
    }

    private JsonObject updateUser(int id, JsonObject user, Integer eventId) throws Failure {
        Account account = accounts.get(id);
        if (account == null) throw new Failure(404, "No such user");
        String email = string(user, "email");
        if (email != null && !email.equalsIgnoreCase(account.email)) {
            if (accountByEmail(email) != null) throw new Failure(422, "Email has already been taken");
            account.email = email.trim();
        }
        String password = string(user, "password");
        if (password != null) account.password = checkedPassword(password, string(user, "passwordConfirmation"));
        copyProfile(user, account);
        return userJson(account, attendance(account, eventId));
    }

    /** A login into an event the user does not attend yet makes them attend it. */
    private JsonObject login(String email, String password, Integer eventId) throws Failure {
        Account account = email == null ? null : accountByEmail(email);
        if (account == null || !account.password.equals(password)) throw new Failure(422, "Invalid email or password");
        Attendance attendance = eventId != null && events.containsKey(eventId)
                ? attendanceFor(account, eventId) : attendance(account, eventId);
        return userJson(account, attendance);
    }

    private String requestResetToken(String email) throws Failure {
        Account account = email == null ? null : accountByEmail(email);
        if (account == null) throw new Failure(404, "No user with this email");
        resetTokens.values().remove(account);
        String token = String.format("%06d", random.nextInt(1000000));
        resetTokens.put(token, account);
        System.out.println("backend: mail to " + account.email + ": your password reset token is " + token);
        return "";
    }

    private String resetPassword(String token, String password, String confirmation) throws Failure {
        Account account = token == null ? null : resetTokens.get(token.trim());
        if (account == null) throw new Failure(422, "Reset token is not valid");
        account.password = checkedPassword(password, confirmation);
        resetTokens.remove(token.trim());
        return "";
    }

    private static String checkedPassword(String password, String confirmation) throws Failure {
        if (password == null || password.isEmpty()) throw new Failure(422, "Password can't be blank");
        if (!password.equals(confirmation)) throw new Failure(422, "Password confirmation doesn't match Password");
        return password;
    }

    private static void copyProfile(JsonObject user, Account account) {
        for (Map.Entry<String, JsonElement> e : user.entrySet()) account.profile.add(e.getKey(), e.getValue());
        for (String key : NOT_PROFILE) account.profile.remove(key);
    }

    private Account accountByEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email.trim())) return a;
        }
        return null;
    }

    private JsonObject userJson(Account account, Attendance attendance) {
        JsonObject user = new JsonObject();
        for (Map.Entry<String, JsonElement> e : account.profile.entrySet()) user.add(e.getKey(), e.getValue());
        user.addProperty("id", account.id);
        user.addProperty("email", account.email);
        if (attendance != null) {
            JsonObject a = new JsonObject();
            a.addProperty("id", attendance.id);
            a.addProperty("uuid", attendance.uuid);
            a.add("event", events.get(attendance.eventId));
            // the attendee's profile settings: the user's distance unit and the group label of the event's theme
            JsonObject facade = new JsonObject();
            facade.add("metric", account.profile.get("metric"));
            String theme = themes.get(attendance.eventId);
            if (theme != null) facade.add("groupLabel", new JsonParser().parse(theme).getAsJsonObject().get("groupTitleLabel"));
            a.add("userProfileFacade", facade);
            user.add("activeAttendance", a);
        }
        return wrap("user", user);
    }

    private Account user(Account caller) throws Failure {
        if (caller == null) throw new Failure(401, "Not logged in");
        return caller;
    }

    private Attendance attendanceFor(Account account, int eventId) {
        Attendance attendance = account.attendances.get(eventId);
        if (attendance == null) {
            attendance = new Attendance();
            attendance.id = nextId++;
            attendance.uuid = UUID.randomUUID().toString();
            attendance.account = account;
            attendance.eventId = eventId;
            account.attendances.put(eventId, attendance);
            attendances.add(attendance);
        }
        return attendance;
    }

    /** The caller's attendance of the current event, else their latest one. */
    private Attendance attendance(Account account, Integer eventId) throws Failure {
        Attendance found = eventId == null ? null : account.attendances.get(eventId);
        if (found == null) {
            for (Attendance a : account.attendances.values()) found = a;
        }
        if (found == null) throw new Failure(422, "User attends no event");
        return found;
    }

    // ---- devices

    private JsonObject createDevice(Account account, JsonObject device) throws Failure {
        deleteDevice(account, 0);
        JsonObject stored = new JsonObject();
        for (Map.Entry<String, JsonElement> e : device.entrySet()) stored.add(e.getKey(), e.getValue());
        stored.remove("localId");
        stored.addProperty("id", nextId++);
        int id = stored.get("id").getAsInt();
        devices.put(id, stored);
        deviceOwners.put(id, account.id);
        return wrap("device", stored);
    }

    private JsonObject updateDevice(Account account, int id, JsonObject device) throws Failure {
        JsonObject stored = devices.get(id);
        if (stored == null || deviceOwners.get(id) != account.id) throw new Failure(404, "No such device");
        for (Map.Entry<String, JsonElement> e : device.entrySet()) stored.add(e.getKey(), e.getValue());
        stored.remove("localId");
        stored.addProperty("id", id);
        return wrap("device", stored);
    }

    /** Id 0 deletes all devices of the user. */
    private String deleteDevice(Account account, int id) throws Failure {
        if (id != 0 && (!devices.containsKey(id) || deviceOwners.get(id) != account.id)) {
            throw new Failure(404, "No such device");
        }
        List<Integer> ids = new ArrayList<>(devices.keySet());
        for (Integer d : ids) {
            if (deviceOwners.get(d) == account.id && (id == 0 || d == id)) {
                devices.remove(d);
                deviceOwners.remove(d);
            }
        }
        return "";
    }

    /** The page a server-connected tracker (fitbit, garmin) is connected on, for the attendee with this uuid. */
    private String connectPage(String tracker, Map<String, String> query) throws Failure {
        attendanceByUuid(query.get("uuid"));
        String authorize = "/trackers/" + tracker + "/authorize?" + encodeForm(query);
        return "<html><body><h1>Connect " + tracker + "</h1><p>Allow the challenge to read your " + tracker
                + " steps?</p><a id=\"allow\" href=\"" + authorize + "\">Allow</a></body></html>";
    }

    private String successUrl(String tracker, Map<String, String> query) {
        String url = query.get("success_url");
        return url != null ? url : url() + "/trackers/" + tracker + "/connected";
    }

    private Attendance attendanceByUuid(String uuid) throws Failure {
        for (Attendance a : attendances) {
            if (a.uuid.equals(uuid)) return a;
        }
        throw new Failure(404, "Unknown attendee");
    }

    // ---- steps

    /** A block with the start of one already stored for this attendance replaces it and keeps its id. */
    private Block storeBlock(Attendance attendance, JsonObject json) throws Failure {
        Date start = date(json.get("start"));
        if (start == null) throw new Failure(422, "Steps block without start");
        Block block = null;
        for (Block b : blocks) {
            if (b.attendance == attendance && b.start.equals(start)) block = b;
        }
        if (block == null) {
            block = new Block();
            block.id = nextId++;
            block.attendance = attendance;
            block.start = start;
            blocks.add(block);
        }
        block.count = json.has("count") ? json.get("count").getAsInt() : 0;
        block.duration = json.has("duration") ? json.get("duration").getAsInt() : 0;
        block.sourceRef = string(json, "sourceRef");
        return block;
    }

    private JsonObject blockJson(Block block) {
        JsonObject json = new JsonObject();
        json.addProperty("id", block.id);
        json.addProperty("start", iso(block.start));
        json.addProperty("count", block.count);
        json.addProperty("duration", block.duration);
        json.addProperty("sourceRef", block.sourceRef);
        return json;
    }

    private List<Block> blocksOf(Attendance attendance) {
        List<Block> found = new ArrayList<>();
        for (Block b : blocks) {
            if (b.attendance == attendance) found.add(b);
        }
        found.sort((a, b) -> a.start.compareTo(b.start));
        return found;
    }

    /** Start of the window of the last {@code days} days (today included) in the zone. */
    private static Date windowStart(int days, TimeZone zone) {
        return dayStart(new Date(), zone, 1 - days);
    }

    private JsonObject listBlocks(Attendance attendance, String days, TimeZone zone) {
        Date from = days == null ? null : windowStart(Integer.parseInt(days), zone);
        JsonArray list = new JsonArray();
        for (Block b : blocksOf(attendance)) {
            if (from == null || !b.start.before(from)) list.add(blockJson(b));
        }
        return wrap("stepsBlocks", list);
    }

    /** Nothing is missing when the app's count since "from" (boosts left out) matches the stored one. */
    private JsonObject missingBlocks(Attendance attendance, Map<String, String> query, TimeZone zone) throws Failure {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        format.setTimeZone(zone);
        Date from;
        try {
            from = format.parse(String.valueOf(query.get("from")));
        } catch (ParseException e) {
            throw new Failure(422, "Unreadable from date");
        }
        int reference = Integer.parseInt(query.get("reference"));
        List<Block> since = new ArrayList<>();
        int count = 0;
        for (Block b : blocksOf(attendance)) {
            if (b.start.before(from)) continue;
            since.add(b);
            if (b.duration >= 0) count += b.count;
        }
        JsonArray list = new JsonArray();
        if (count != reference) {
            for (Block b : since) list.add(blockJson(b));
        }
        return wrap("stepsBlocks", list);
    }

    /** Daily sums of the days before the last {@code days} days, each dated at its day start in the zone. */
    private JsonObject consolidations(Attendance attendance, int days, TimeZone zone) {
        Date from = windowStart(days, zone);
        TreeMap<Date, Integer> sums = new TreeMap<>();
        for (Block b : blocksOf(attendance)) {
            if (!b.start.before(from)) continue;
            sums.merge(dayStart(b.start, zone, 0), b.count, Integer::sum);
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Date, Integer> e : sums.entrySet()) {
            JsonObject day = new JsonObject();
            day.addProperty("date", iso(e.getKey()));
            day.addProperty("count", e.getValue());
            list.add(day);
        }
        return wrap("stepsConsolidations", list);
    }

    // ---- rankings and stats

    private JsonObject event(String name, Account caller, Integer eventId) throws Failure {
        if (name == null) return events.get(attendance(user(caller), eventId).eventId);
        for (JsonObject event : events.values()) {
            if (name.equals(string(event, "name"))) return event;
        }
        throw new Failure(404, "No such event");
    }

    private List<Attendance> attendancesOf(JsonObject event) {
        List<Attendance> found = new ArrayList<>();
        for (Attendance a : attendances) {
            if (a.eventId == event.get("id").getAsInt()) found.add(a);
        }
        return found;
    }

    private int steps(Attendance attendance, Date from, Date to) {
        int sum = 0;
        for (Block b : blocks) {
            if (b.attendance == attendance && (from == null || !b.start.before(from)) && (to == null || b.start.before(to))) {
                sum += b.count;
            }
        }
        return sum;
    }

    /** Attendees of the event by total steps, most first; equal totals share a rank. */
    private List<Attendance> ranked(JsonObject event, Map<Attendance, Integer> totals, Map<Attendance, Integer> ranks) {
        List<Attendance> list = attendancesOf(event);
        for (Attendance a : list) totals.put(a, steps(a, null, null));
        list.sort((a, b) -> totals.get(b) - totals.get(a));
        for (int i = 0; i < list.size(); i++) {
            boolean tie = i > 0 && totals.get(list.get(i)).equals(totals.get(list.get(i - 1)));
            ranks.put(list.get(i), tie ? ranks.get(list.get(i - 1)) : i + 1);
        }
        return list;
    }

    private JsonArray rankings(JsonObject event) {
        Map<Attendance, Integer> totals = new HashMap<>();
        Map<Attendance, Integer> ranks = new HashMap<>();
        JsonArray list = new JsonArray();
        for (Attendance a : ranked(event, totals, ranks)) {
            JsonObject ranking = new JsonObject();
            ranking.addProperty("rank", ranks.get(a));
            ranking.addProperty("nickName", string(a.account.profile, "nickName"));
            ranking.addProperty("countryCode2", string(a.account.profile, "countryCode2"));
            ranking.addProperty("stepCount", totals.get(a));
            list.add(ranking);
        }
        return list;
    }

    private JsonObject personalRanking(Attendance attendance) {
        Map<Attendance, Integer> totals = new HashMap<>();
        Map<Attendance, Integer> ranks = new HashMap<>();
        ranked(events.get(attendance.eventId), totals, ranks);
        JsonObject ranking = new JsonObject();
        ranking.addProperty("rank", ranks.get(attendance));
        ranking.addProperty("stepCount", totals.get(attendance));
        return ranking;
    }

    /** Groups by the average total steps of their members, most first. */
    private JsonArray groupRankings(JsonObject event) {
        Map<String, int[]> groups = new TreeMap<>();
        for (Attendance a : attendancesOf(event)) {
            String group = string(a.account.profile, "group");
            if (group == null || group.isEmpty()) continue;
            int[] sumAndCount = groups.computeIfAbsent(group, g -> new int[2]);
            sumAndCount[0] += steps(a, null, null);
            sumAndCount[1]++;
        }
        List<Map.Entry<String, int[]>> list = new ArrayList<>(groups.entrySet());
        list.sort((a, b) -> average(b.getValue()) - average(a.getValue()));
        JsonArray rankings = new JsonArray();
        for (int i = 0; i < list.size(); i++) {
            JsonObject ranking = new JsonObject();
            ranking.addProperty("rank", i + 1);
            ranking.addProperty("name", list.get(i).getKey());
            ranking.addProperty("stepCount", average(list.get(i).getValue()));
            rankings.add(ranking);
        }
        return rankings;
    }

    private static int average(int[] sumAndCount) {
        return sumAndCount[1] == 0 ? 0 : sumAndCount[0] / sumAndCount[1];
    }

    /** Yesterday is the server's local yesterday; its average is over all attendees of the event. */
    private JsonObject stat(JsonObject event) {
        TimeZone zone = TimeZone.getDefault();
        Date today = dayStart(new Date(), zone, 0);
        Date yesterday = dayStart(new Date(), zone, -1);
        List<Attendance> attendees = attendancesOf(event);
        int total = 0;
        int yesterdayTotal = 0;
        int best = 0;
        String champ = null;
        for (Attendance a : attendees) {
            total += steps(a, null, null);
            int y = steps(a, yesterday, today);
            yesterdayTotal += y;
            if (y > best) {
                best = y;
                champ = string(a.account.profile, "nickName");
            }
        }
        Date now = new Date();
        JsonObject stat = new JsonObject();
        stat.addProperty("totalSteps", total);
        stat.addProperty("ydayavg", attendees.isEmpty() ? 0 : yesterdayTotal / attendees.size());
        stat.addProperty("ydayChamp", champ);
        stat.add("eventStart", event.get("startTime"));
        stat.add("eventEnd", event.get("endTime"));
        stat.addProperty("message", "Cumulative step leaders as of " + new SimpleDateFormat("h:mm a", Locale.US).format(now));
        stat.addProperty("updatedAt", iso(now));
        return stat;
    }

    /** The caller's own figures in the current event: total steps, active days, daily average and best day. */
    private JsonObject personalStat(Attendance attendance) {
        TimeZone zone = TimeZone.getDefault();
        Map<Date, Integer> days = new TreeMap<>();
        for (Block b : blocksOf(attendance)) days.merge(dayStart(b.start, zone, 0), b.count, Integer::sum);
        int total = 0;
        int best = 0;
        for (int sum : days.values()) {
            total += sum;
            best = Math.max(best, sum);
        }
        JsonObject values = new JsonObject();
        values.addProperty("totalSteps", total);
        values.addProperty("activeDays", days.size());
        values.addProperty("dailyAverage", days.isEmpty() ? 0 : total / days.size());
        values.addProperty("bestDay", best);
        return wrap("stat", values);
    }

    // ---- plumbing

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject json = new JsonObject();
        json.add(key, value);
        return json;
    }

    private static JsonObject json(byte[] body) {
        return new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Integer intHeader(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? null : Integer.valueOf(value);
    }

    private static TimeZone zone(Map<String, String> query) {
        String tz = query.get("tz");
        return tz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tz);
    }

    private static Date dayStart(Date date, TimeZone zone, int offsetDays) {
        Calendar c = Calendar.getInstance(zone);
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, offsetDays);
        return c.getTime();
    }

    /** Dates as the app's RestModel writes them: UTC ISO 8601 with milliseconds; read also as epoch ms. */
    private static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static Date date(JsonElement value) throws Failure {
        if (value == null || value.isJsonNull()) return null;
        if (value.getAsJsonPrimitive().isNumber()) return new Date(value.getAsLong());
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(value.getAsString());
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        throw new Failure(422, "Unreadable date " + value);
    }

    private static Map<String, String> decodeForm(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String encodeForm(Map<String, String> values) {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return form.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
