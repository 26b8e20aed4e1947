// Stand-in for the game's server: a small in-memory HTTP server on the JDK's
// com.sun.net.httpserver, seeded from seed.json beside it, answering every call of
// com.lanravo.api for tests and the example.
package com.lanravo.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The game's server, in memory. Everything it knows is in {@link #data()}, a JSON object seeded
 * from seed.json and changed by what clients post, so answers follow the input. Users are known
 * by the Bearer token that POST /oauth/token hands out. Errors answer a JSON array of
 * {"message", "param"}. Setting data()'s "settings_error" member (a JSON array, or a string
 * holding one) makes GET /settings answer 403 with it as the body.
 */
public final class GameServer {

    private static final Gson GSON = new Gson();

    private final HttpServer mServer;
    private final JsonObject mData;
    private final Random mRandom = new Random();
    private int mNextId = 1;

    private GameServer(HttpServer server, JsonObject data) {
        mServer = server;
        mData = data;
    }

    /**
     * Starts a server on a free loopback port, seeded from seed.json.
     */
    public static GameServer start() {
        try (InputStream in = GameServer.class.getResourceAsStream("seed.json")) {
            JsonObject data = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            GameServer server = new GameServer(http, data);
            http.createContext("/", server::handle);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The base URL, e.g. "http://127.0.0.1:PORT". */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Stops the server at once. */
    public void stop() {
        mServer.stop(0);
    }

    /**
     * The live store. Requests are served while holding this server's lock, so a test that
     * changes the store while calls are running should synchronize on the server.
     */
    public JsonObject data() {
        return mData;
    }

    // - Request handling

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String text;
        try {
            synchronized (this) {
                text = GSON.toJson(route(exchange));
            }
        } catch (Failure failure) {
            status = failure.status;
            text = failure.body;
        } catch (RuntimeException e) {
            status = 400;
            text = errors("Bad request: " + e.getMessage(), null);
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(HttpExchange exchange) throws IOException {
        String m = exchange.getRequestMethod();
        String[] p = segments(exchange.getRequestURI().getRawPath());
        JsonObject body = readBody(exchange);

        if (is(m, p, "GET", "status", "available")) {
            return object("status", "available");
        } else if (is(m, p, "GET", "settings")) {
            return settings();
        } else if (is(m, p, "GET", "support_info")) {
            return object("help_categories_url", url() + "/help/categories");
        } else if (is(m, p, "GET", "help", "categories")) {
            return helpCategories();
        } else if (is(m, p, "GET", "help", "categories", "*")) {
            return helpArticles(p[2]);
        } else if (is(m, p, "GET", "ad_units")) {
            return mData.get("ad_units");
        } else if (is(m, p, "POST", "tournaments", "*", "matches")) {
            return createMatch(signedIn(exchange), p[1]);
        } else if (is(m, p, "POST", "matches", "*", "scores")) {
            return reportScore(p[1], body);
        } else if (is(m, p, "POST", "devices")) {
            return registerDevice(tokenUser(exchange), body);
        } else if (is(m, p, "POST", "users", "*", "matches", "*", "players", "*", "heartbeats")) {
            return heartbeat(user(p[1]), p[3], p[5], body);
        } else if (is(m, p, "POST", "users", "*", "checkin")) {
            return record("checkins", object("user_id", str(user(p[1]), "id"), "date", now()));
        } else if (is(m, p, "GET", "users", "*", "profile")) {
            return profile(user(p[1]));
        } else if (is(m, p, "GET", "users", "*", "shoutouts")) {
            return shoutouts(user(p[1]));
        } else if (is(m, p, "PUT", "users", "*", "shoutouts", "*")) {
            return updateShoutout(user(p[1]), p[3], body);
        } else if (is(m, p, "GET", "user")) {
            return publicUser(signedIn(exchange));
        } else if (is(m, p, "PATCH", "users", "*")) {
            return updateUser(user(p[1]), body);
        } else if (is(m, p, "GET", "users", "*", "trophies")) {
            return trophies(user(p[1]));
        } else if (is(m, p, "PUT", "users", "*", "trophies", "*")) {
            return claimTrophy(user(p[1]), p[3], body);
        } else if (is(m, p, "POST", "oauth", "token")) {
            return token(body);
        } else if (is(m, p, "POST", "oauth", "password_reset")) {
            return passwordReset(body);
        } else if (is(m, p, "GET", "progression", "*")) {
            String query = exchange.getRequestURI().getRawQuery();
            return progression(signedIn(exchange), p[1], keys(query));
        } else if (is(m, p, "PUT", "progression", "*")) {
            return updateProgression(signedIn(exchange), p[1], body);
        }
        throw new Failure(404, "Not found", "path");
    }

    // - Game

    private JsonElement settings() {
        JsonElement error = mData.get("settings_error");
        if (error != null && !error.isJsonNull()) {
            String text = error.isJsonPrimitive() ? error.getAsString() : GSON.toJson(error);
            throw new Failure(403, text);
        }
        JsonArray cells = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : mData.getAsJsonObject("settings").entrySet()) {
            cells.add(object("key", entry.getKey(), "value", entry.getValue().getAsString()));
        }
        return cells;
    }

    private JsonElement helpCategories() {
        JsonArray categories = new JsonArray();
        for (JsonElement category : mData.getAsJsonArray("help_categories")) {
            JsonObject c = category.getAsJsonObject();
            categories.add(object("id", str(c, "id"), "title", str(c, "title")));
        }
        return categories;
    }

    private JsonElement helpArticles(String categoryId) {
        JsonObject category = find(mData.getAsJsonArray("help_categories"), categoryId);
        if (category == null) {
            throw new Failure(404, "Category not found", "id");
        }
        return category.get("articles");
    }

    private JsonElement createMatch(JsonObject user, String tournamentId) {
        JsonObject tournament = find(mData.getAsJsonArray("tournaments"), tournamentId);
        if (tournament == null) {
            throw new Failure(404, "Tournament not found", "tournament_id");
        }
        JsonObject embedded = tournament.deepCopy();
        embedded.remove("game_id");
        embedded.add("game", mData.get("game").deepCopy());

        JsonObject player = object("id", "p" + mNextId++, "user_id", str(user, "id"),
                "username", str(user, "username"));
        JsonArray players = new JsonArray();
        players.add(player);

        String matchId = "m" + mNextId++;
        JsonObject match = new JsonObject();
        match.addProperty("id", matchId);
        match.add("tournament", embedded);
        match.add("rules", tournament.get("rules").deepCopy());
        match.add("players", players);
        for (String flag : new String[] {"sync_bot_match", "lanravo_server_sync", "custom_server_sync"}) {
            match.addProperty(flag, tournament.has(flag) && tournament.get(flag).getAsBoolean());
        }
        match.addProperty("seed", mRandom.nextLong());
        mData.getAsJsonObject("matches").add(matchId, match);
        return match;
    }

    private JsonElement reportScore(String matchId, JsonObject body) {
        JsonObject match = mData.getAsJsonObject("matches").getAsJsonObject(matchId);
        if (match == null) {
            throw new Failure(404, "Match not found", "match_id");
        }
        boolean aborted = body.has("aborted") && body.get("aborted").getAsBoolean();
        String result = aborted ? "ABORTED" : "SUBMITTED";
        JsonObject report = body.deepCopy();
        report.addProperty("match_id", matchId);
        report.addProperty("reported_at", now());
        mData.getAsJsonArray("scores").add(report);
        match.addProperty("status", result);

        JsonObject answer = object("match_id", matchId);
        answer.add("player_id", body.get("player_id"));
        answer.add("score", body.get("score"));
        answer.addProperty("aborted", aborted);
        answer.addProperty("result", result);
        return answer;
    }

    private JsonElement registerDevice(JsonObject user, JsonObject body) {
        JsonObject device = body.deepCopy();
        if (user != null) {
            device.addProperty("user_id", str(user, "id"));
        }
        return record("push_tokens", device);
    }

    // - Users

    private JsonElement heartbeat(JsonObject user, String matchId, String playerId,
                                  JsonObject body) {
        if (mData.getAsJsonObject("matches").getAsJsonObject(matchId) == null) {
            throw new Failure(404, "Match not found", "match_id");
        }
        JsonObject heartbeat = object("user_id", str(user, "id"), "match_id", matchId,
                "player_id", playerId);
        heartbeat.add("score", body.get("score"));
        heartbeat.add("reported_at", body.get("reported_at"));
        return record("heartbeats", heartbeat);
    }

    private JsonElement profile(JsonObject user) {
        JsonObject profile = object("username", str(user, "username"));
        profile.add("avatar_url", user.get("avatar_url"));
        profile.add("joined_date", user.get("joined_date"));
        JsonObject active = find(mData.getAsJsonArray("shoutouts"), str(user, "active_shoutout"));
        profile.addProperty("shoutout", active != null ? str(active, "text") : "");
        JsonArray trophies = trophies(user);
        int claimed = 0;
        for (JsonElement trophy : trophies) {
            if ("CLAIMED".equalsIgnoreCase(str(trophy.getAsJsonObject(), "state"))) {
                claimed++;
            }
        }
        profile.addProperty("trophies_earned", claimed);
        profile.addProperty("trophies_total", trophies.size());
        return profile;
    }

    /** Owned shoutouts first, each marked owned and active for the user. */
    private JsonElement shoutouts(JsonObject user) {
        JsonArray owned = new JsonArray();
        JsonArray others = new JsonArray();
        for (JsonElement element : mData.getAsJsonArray("shoutouts")) {
            JsonObject shoutout = shoutout(user, element.getAsJsonObject());
            (shoutout.get("owned").getAsBoolean() ? owned : others).add(shoutout);
        }
        owned.addAll(others);
        return owned;
    }

    private JsonObject shoutout(JsonObject user, JsonObject template) {
        JsonObject shoutout = template.deepCopy();
        String id = str(template, "id");
        boolean owned = list(user, "owned_shoutouts").contains(new JsonPrimitive(id));
        shoutout.addProperty("owned", owned);
        shoutout.addProperty("active", id.equals(str(user, "active_shoutout")));
        return shoutout;
    }

    /** Buys the shoutout with Z when the user does not own it, then activates it if asked. */
    private JsonElement updateShoutout(JsonObject user, String shoutoutId, JsonObject body) {
        JsonObject template = find(mData.getAsJsonArray("shoutouts"), shoutoutId);
        if (template == null) {
            throw new Failure(404, "Shoutout not found", "shoutout_id");
        }
        JsonArray owned = list(user, "owned_shoutouts");
        if (!owned.contains(new JsonPrimitive(shoutoutId))) {
            double price = template.get("price").getAsDouble();
            double balance = user.get("z_balance").getAsDouble();
            if (price > balance) {
                throw new Failure(422, "Not enough Z", "price");
            }
            user.addProperty("z_balance", balance - price);
            owned.add(shoutoutId);
        }
        if (body.has("active") && body.get("active").getAsBoolean()) {
            user.addProperty("active_shoutout", shoutoutId);
        }
        return shoutout(user, template);
    }

    private JsonElement updateUser(JsonObject user, JsonObject body) {
        for (String key : new String[] {"username", "email", "avatar_url", "password"}) {
            if (body.has(key)) {
                user.add(key, body.get(key));
            }
        }
        return publicUser(user);
    }

    private JsonArray trophies(JsonObject user) {
        JsonObject states = member(user, "trophy_states");
        JsonArray trophies = new JsonArray();
        for (JsonElement element : mData.getAsJsonArray("trophies")) {
            JsonObject trophy = element.getAsJsonObject().deepCopy();
            if (states.has(str(trophy, "id"))) {
                trophy.add("state", states.get(str(trophy, "id")));
            }
            trophies.add(trophy);
        }
        return trophies;
    }

    private JsonElement claimTrophy(JsonObject user, String trophyId, JsonObject body) {
        JsonObject trophy = find(trophies(user), trophyId);
        if (trophy == null) {
            throw new Failure(404, "Trophy not found", "trophy_id");
        }
        if (!"CLAIMED".equalsIgnoreCase(str(body, "state"))) {
            throw new Failure(422, "Only claiming is allowed", "state");
        }
        if (!"AWARDED".equalsIgnoreCase(str(trophy, "state"))) {
            throw new Failure(422, "Trophy cannot be claimed", "state");
        }
        member(user, "trophy_states").addProperty(trophyId, "CLAIMED");
        trophy.addProperty("state", "CLAIMED");
        return trophy;
    }

    // - Sign-in

    private JsonElement token(JsonObject body) {
        JsonObject user = userByName(str(body, "username"));
        String password = str(body, "password");
        if (user == null || password == null || !password.equals(str(user, "password"))) {
            throw new Failure(401, "Invalid username or password", "password");
        }
        String token = "token-" + UUID.randomUUID();
        mData.getAsJsonObject("tokens").addProperty(token, str(user, "id"));
        JsonObject answer = object("access_token", token);
        answer.add("user", publicUser(user));
        return answer;
    }

    private JsonElement passwordReset(JsonObject body) {
        String name = str(body, "email_or_username");
        JsonObject user = userByName(name != null ? name.trim() : null);
        if (user == null) {
            throw new Failure(404, "User not found", "email_or_username");
        }
        return record("password_resets", object("user_id", str(user, "id"), "date", now()));
    }

    // - Progression

    private JsonElement progression(JsonObject user, String namespace, List<String> keys) {
        JsonObject defaults = mData.getAsJsonObject("progression").getAsJsonObject(namespace);
        JsonObject stored = member(mData.getAsJsonObject("progression_values"), str(user, "id"))
                .getAsJsonObject(namespace);
        JsonObject payload = new JsonObject();
        for (String key : keys) {
            JsonElement value = stored != null ? stored.get(key) : null;
            if (value == null && defaults != null) {
                value = defaults.get(key);
            }
            if (value != null) {
                payload.add(key, value.deepCopy());
            }
        }
        JsonObject answer = object("key_namespace", namespace);
        answer.add("payload", payload);
        return answer;
    }

    private JsonElement updateProgression(JsonObject user, String namespace, JsonObject body) {
        JsonObject defaults = mData.getAsJsonObject("progression").getAsJsonObject(namespace);
        JsonObject stored = member(member(mData.getAsJsonObject("progression_values"),
                str(user, "id")), namespace);
        JsonObject payload = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
            String key = entry.getKey();
            JsonObject value;
            if (stored.has(key)) {
                value = stored.getAsJsonObject(key);
            } else if (defaults != null && defaults.has(key)) {
                value = defaults.getAsJsonObject(key).deepCopy();
            } else {
                value = object("developer_value_type", "string", "display_name", key);
                value.add("meta", new JsonObject());
            }
            value.addProperty("developer_value", entry.getValue().getAsString());
            value.addProperty("date_updated", now());
            stored.add(key, value);
            payload.add(key, value.deepCopy());
        }
        JsonObject answer = object("key_namespace", namespace);
        answer.add("payload", payload);
        return answer;
    }

    // - Lookups

    private JsonObject user(String id) {
        JsonObject user = find(mData.getAsJsonArray("users"), id);
        if (user == null) {
            throw new Failure(404, "User not found", "user_id");
        }
        return user;
    }

    private JsonObject userByName(String name) {
        for (JsonElement element : mData.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (name != null && (name.equalsIgnoreCase(str(user, "username"))
                    || name.equalsIgnoreCase(str(user, "email")))) {
                return user;
            }
        }
        return null;
    }

    /** The user of the request's Bearer token, or null. */
    private JsonObject tokenUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        JsonElement userId = mData.getAsJsonObject("tokens").get(header.substring(7));
        return userId != null ? find(mData.getAsJsonArray("users"), userId.getAsString()) : null;
    }

    private JsonObject signedIn(HttpExchange exchange) {
        JsonObject user = tokenUser(exchange);
        if (user == null) {
            throw new Failure(401, "Not signed in", "authorization");
        }
        return user;
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject answer = new JsonObject();
        for (String key : new String[] {"id", "username", "email", "email_verified", "z_balance",
                "avatar_url"}) {
            if (user.has(key)) {
                answer.add(key, user.get(key));
            }
        }
        return answer;
    }

    // - Helpers

    private static boolean is(String method, String[] path, String expected, String... shape) {
        if (!method.equals(expected) || path.length != shape.length) {
            return false;
        }
        for (int i = 0; i < shape.length; i++) {
            if (!shape[i].equals("*") && !shape[i].equals(path[i])) {
                return false;
            }
        }
        return true;
    }

    private static String[] segments(String rawPath) {
        List<String> segments = new ArrayList<>();
        for (String segment : rawPath.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(decode(segment));
            }
        }
        return segments.toArray(new String[0]);
    }

    /** The comma-separated, URL-encoded "keys" query value, decoded. */
    private static List<String> keys(String rawQuery) {
        List<String> keys = new ArrayList<>();
        if (rawQuery == null) {
            return keys;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.startsWith("keys=")) {
                for (String key : pair.substring(5).split(",")) {
                    if (!key.isEmpty()) {
                        keys.add(decode(key));
                    }
                }
            }
        }
        return keys;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        InputStream in = exchange.getRequestBody();
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    /** Adds the entry to the named array of the store and returns it. */
    private JsonObject record(String name, JsonObject entry) {
        mData.getAsJsonArray(name).add(entry);
        return entry;
    }

    /** The element of the array whose "id" equals id, or null. */
    private static JsonObject find(JsonArray array, String id) {
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            if (id != null && id.equals(str(object, "id"))) {
                return object;
            }
        }
        return null;
    }

    /** The object member of that name, added empty when missing. */
    private static JsonObject member(JsonObject parent, String name) {
        if (!parent.has(name)) {
            parent.add(name, new JsonObject());
        }
        return parent.getAsJsonObject(name);
    }

    /** The array member of that name, added empty when missing. */
    private static JsonArray list(JsonObject parent, String name) {
        if (!parent.has(name)) {
            parent.add(name, new JsonArray());
        }
        return parent.getAsJsonArray(name);
    }

    private static String str(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonObject object(String... namesAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.addProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        return object;
    }

    private static String errors(String message, String param) {
        JsonArray errors = new JsonArray();
        errors.add(object("message", message, "param", param));
        return GSON.toJson(errors);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** Ends a request with an error status and body. */
    private static final class Failure extends RuntimeException {
        final int status;
        final String body;

        Failure(int status, String message, String param) {
            this(status, errors(message, param));
        }

        Failure(int status, String body) {
            super(body);
            this.status = status;
            this.body = body;
        }
    }
}
