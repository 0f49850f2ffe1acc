// Stand-in for the app's content server (the endpoints flipboard/service/FlapNetwork.java declares
// that the app calls): the JDK's HttpServer on 127.0.0.1, state kept in memory, seeded from
// stubs/server-data.json. Every answer is computed from the request and that state.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ContentServer {
    public static final String DEFAULT_DATA = "stubs/server-data.json";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final JsonObject seed;
    private final int maxFavorites;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();        // uid -> user
    private final Map<String, JsonObject> sections = new LinkedHashMap<>();     // remoteid -> section
    private final Map<String, List<JsonObject>> comments = new HashMap<>();     // item id -> comments
    private final Map<String, Favorites> favorites = new HashMap<>();           // uid -> favorites
    private final Map<String, Map<String, JsonObject>> boards = new HashMap<>(); // uid -> boardId -> board
    private final Map<String, List<String>> follows = new HashMap<>();         // uid -> followed user and section ids
    private int nextId = 5000;
    private final List<String> trackingHits = new ArrayList<>();                 // ad tracking URLs requested
    private final Map<String, JsonObject> adReports = new LinkedHashMap<>();     // report id -> ad report
    private final Map<String, Map<String, String>> uploads = new HashMap<>();    // report id -> part name -> content

    private static final class Favorites {
        final List<String> ids = new ArrayList<>();
        final List<String> optOut = new ArrayList<>();
        int version; // 0 until the first change, as a fresh install's client starts
    }

    /** The request's parameters (query and form fields) and the user id from the path. */
    private static final class Req {
        final Map<String, List<String>> params;
        final String uid;

        Req(Map<String, List<String>> params, String uid) {
            this.params = params;
            this.uid = uid;
        }

        String get(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> all(String name) {
            List<String> out = new ArrayList<>();
            for (String v : params.getOrDefault(name, Collections.emptyList())) {
                for (String part : v.split(",")) if (!part.isEmpty()) out.add(part);
            }
            return out;
        }

        int num(String name, int def) {
            String v = get(name);
            return v == null || v.isEmpty() ? def : Integer.parseInt(v);
        }
    }

    public ContentServer(int port) throws IOException {
        this(port, Paths.get(DEFAULT_DATA));
    }

    public ContentServer(int port, Path dataFile) throws IOException {
        try (Reader r = Files.exists(dataFile) ? Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)
                : new InputStreamReader(resource(), StandardCharsets.UTF_8)) {
            seed = new JsonParser().parse(r).getAsJsonObject();
        }
        maxFavorites = seed.getAsJsonObject("static").getAsJsonObject("config.json").get("maxFavoritesCount").getAsInt();
        for (JsonElement s : seed.getAsJsonArray("sections")) addSection(s.getAsJsonObject().deepCopy());
        for (JsonElement u : seed.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject().deepCopy();
            users.put(user.get("uid").getAsString(), user);
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("comments").entrySet()) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement c : e.getValue().getAsJsonArray()) list.add(c.getAsJsonObject().deepCopy());
            comments.put(e.getKey(), list);
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("favorites").entrySet()) {
            favoritesOf(e.getKey()).ids.clear();
            for (JsonElement id : e.getValue().getAsJsonArray()) favoritesOf(e.getKey()).ids.add(id.getAsString());
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("boards").entrySet()) {
            for (JsonElement b : e.getValue().getAsJsonArray()) {
                JsonObject board = b.getAsJsonObject();
                JsonObject made = createBoard(e.getKey(), board.get("title").getAsString(), null,
                        str(board, "rootTopic"), strings(board.getAsJsonArray("subsections")));
                if (board.has("favorite")) favoritesOf(e.getKey()).ids.add(str(made, "remoteid"));
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    private static InputStream resource() throws IOException {
        InputStream in = ContentServer.class.getResourceAsStream("/server-data.json");
        if (in == null) throw new IOException("no " + DEFAULT_DATA + " (run from the project root)");
        return in;
    }

    public ContentServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** Usage: ContentServer [port [data-file]]; port 0 picks a free one. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
        ContentServer server = new ContentServer(port, data).start();
        System.out.println("Content server listening on " + server.getBaseUrl());
        Thread.currentThread().join();
    }

    // region HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = HttpURLConnection.HTTP_OK;
        byte[] out;
        try {
            Map<String, List<String>> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            boolean deflated = "deflate".equals(ex.getRequestHeaders().getFirst("Content-Encoding"));
            if (type != null && type.startsWith("application/x-www-form-urlencoded") && !deflated) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            // /v1/<group>/<action>/<uid>, or /v1/static/<file>
            String[] seg = ex.getRequestURI().getPath().split("/");
            JsonElement answer = null;
            synchronized (this) {
                if (seg.length == 4 && seg[2].equals("static")) {
                    answer = staticFile(seg[3]);
                } else if (seg.length == 5 && seg[1].equals("v1") && seg[3].equals("flagAd")) {
                    answer = flagAd(new Req(params, seg[4]), new String(body, StandardCharsets.UTF_8));
                } else if (seg.length == 5 && seg[1].equals("v1")) {
                    answer = route(seg[2] + "/" + seg[3], new Req(params, seg[4]));
                } else if (seg.length == 3 && seg[1].equals("track")) {
                    trackingHits.add(ex.getRequestURI().toString());
                    answer = ok();
                } else if (seg.length == 3 && seg[1].equals("upload") && adReports.containsKey(seg[2])) {
                    answer = upload(seg[2], type, body);
                }
            }
            if (answer == null) {
                status = HttpURLConnection.HTTP_NOT_FOUND;
                answer = error(HttpURLConnection.HTTP_NOT_FOUND, "Unknown endpoint " + ex.getRequestURI().getPath());
            } else if (seg.length == 4) {
                String etag = "\"" + Integer.toHexString(answer.toString().hashCode()) + "\"";
                ex.getResponseHeaders().set("ETag", etag);
                if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) status = HttpURLConnection.HTTP_NOT_MODIFIED;
            }
            out = status == HttpURLConnection.HTTP_NOT_MODIFIED ? new byte[0] : GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = HttpURLConnection.HTTP_BAD_REQUEST;
            out = GSON.toJson(error(HttpURLConnection.HTTP_BAD_REQUEST, String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    private static void parseForm(String raw, Map<String, List<String>> into) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private JsonElement route(String endpoint, Req r) {
        switch (endpoint) {
            case "flipboard/login": return login(r);
            case "flipboard/connect": return connect(r);
            case "flipboard/userInfo": return users.containsKey(r.uid) ? userInfo(users.get(r.uid)) : error(1100, "Unknown user");
            case "flipboard/updateAccount": return updateAccount(r);
            case "flipboard/logout": return ok();
            case "social/lengthenURL": return lengthenUrl(r);
            case "social/getState": return userState(r.uid);
            case "social/blocks": return blocks(r.uid);
            case "flipboard/negativePreferences": return negativePreferences(r);
            case "social/unblock": return unblock(r);
            case "userstate/getCarouselFavorites": return favoritesResponse(r.uid);
            case "userstate/addCarouselFavorites": return addFavorites(r);
            case "userstate/removeCarouselFavorites": return removeFavorites(r);
            case "userstate/moveCarouselFavorite": return moveFavorite(r);
            case "userstate/optoutCarouselFavorite": return optOut(r);
            case "users/updateFeed": return feed(r);
            case "flipboard/sectionContentGuide": return sectionContentGuide(r);
            case "social/comments": return commentary(Collections.singletonList(r.get("oid")));
            case "social/commentary": return commentary(r.all("oid"));
            case "social/reply": return reply(r);
            case "social/replyRemove": return replyRemove(r);
            case "social/sectionSearch": return search(r);
            case "flipboard/boards": return boards(r);
            case "flipboard/createBoard": return createBoardRequest(r);
            case "flipboard/updateBoard": return updateBoard(r);
            case "flipboard/deleteBoards": return deleteBoards(r);
            case "flipboard/customizeBoard": return customizeBoard(r);
            case "curator/magazineContributors": return contributorsResponse(r.get("sectionid"));
            case "curator/removeContributor": return removeContributor(r);
            case "social/suggestedFollowers": return suggestedFollowers(r);
            case "social/follow": return follow(r, true);
            case "social/unfollow": return follow(r, false);
            case "curator/magazines": return magazines(r);
            case "social/compose": return compose(r);
            case "social/like": return like(r);
            case "social/shortenSection": return shortenSection(r);
            case "social/lookupUsersByEmail": return lookupUsersByEmail(r);
            default: return null;
        }
    }

    private JsonElement staticFile(String name) {
        JsonObject files = seed.getAsJsonObject("static");
        if (!files.has(name)) return null;
        JsonObject file = files.getAsJsonObject(name).deepCopy();
        // The content guide lists section ids; the answer carries their links.
        if (file.has("editions")) {
            for (JsonElement edition : file.getAsJsonArray("editions")) {
                JsonObject e = edition.getAsJsonObject();
                e.add("sections", links(strings(e.getAsJsonArray("sections"))));
            }
        }
        return file;
    }

    // endregion

    // region Ads

    /** An ad report; when a signed URL is asked for, the answer names this server's upload URL for it. */
    private JsonElement flagAd(Req r, String json) {
        if (r.get("queryId") == null || r.get("section") == null || r.get("type") == null) return error(HttpURLConnection.HTTP_BAD_REQUEST, "Missing queryId, section or type");
        JsonObject report = new JsonObject();
        report.addProperty("queryId", r.get("queryId"));
        report.addProperty("section", r.get("section"));
        report.addProperty("type", r.get("type"));
        report.add("ad", new JsonParser().parse(json).getAsJsonObject().get("ad_data"));
        String id = String.valueOf(nextId++);
        adReports.put(id, report);
        JsonObject res = ok();
        if ("true".equals(r.get("needsSignedUrl"))) res.addProperty("presignedUrl", getBaseUrl() + "upload/" + id);
        return res;
    }

    /** Stores the parts of a multipart upload to a report's URL. */
    private JsonElement upload(String id, String type, byte[] body) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        Map<String, String> parts = new LinkedHashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(boundary))) {
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]+)\"").matcher(part);
            int start = part.indexOf("\r\n\r\n");
            if (start >= 0 && name.find()) parts.put(name.group(1), part.substring(start + 4, part.length() - 2));
        }
        uploads.put(id, parts);
        return ok();
    }

    public synchronized List<String> getTrackingHits() {
        return new ArrayList<>(trackingHits);
    }

    public synchronized Map<String, JsonObject> getAdReports() {
        return new LinkedHashMap<>(adReports);
    }

    public synchronized Map<String, Map<String, String>> getUploads() {
        return new HashMap<>(uploads);
    }

    // endregion

    // region Accounts

    private JsonElement login(Req r) {
        JsonObject user = findUser(r.get("username"));
        if (user == null || !user.get("password").getAsString().equals(r.get("password"))) {
            return error(1101, "The username or password you entered is incorrect.");
        }
        return userInfo(user);
    }

    private JsonElement connect(Req r) {
        String email = r.get("email") == null ? "" : r.get("email").trim();
        String password = r.get("password") == null ? "" : r.get("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(1102, "Please enter a valid email address.");
        if (findUser(email) != null) return error(1103, "An account with this email address already exists.");
        if (password.length() < 6) return error(1104, "Your password must be at least 6 characters long.");
        String base = email.substring(0, email.indexOf('@')).replaceAll("[^A-Za-z0-9_]", "");
        String username = base;
        for (int i = 2; findUser(username) != null; i++) username = base + i;
        JsonObject user = new JsonObject();
        user.addProperty("uid", String.valueOf(nextId++));
        user.addProperty("username", username);
        user.addProperty("email", email);
        user.addProperty("password", password);
        String realName = r.get("realName");
        user.addProperty("realName", realName == null || realName.trim().isEmpty() ? username : realName.trim());
        user.addProperty("confirmedEmail", false);
        users.put(user.get("uid").getAsString(), user);
        for (JsonElement id : seed.getAsJsonArray("defaultFavorites")) favoritesOf(str(user, "uid")).ids.add(id.getAsString());
        return userInfo(user);
    }

    private JsonElement updateAccount(Req r) {
        JsonObject user = users.get(r.uid);
        if (user == null) return error(1100, "Unknown user");
        if (!user.get("password").getAsString().equals(r.get("password"))) return error(1101, "The password you entered is incorrect.");
        String email = r.get("email") == null ? "" : r.get("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(1102, "Please enter a valid email address.");
        JsonObject other = findUser(email);
        if (other != null && other != user) return error(1103, "An account with this email address already exists.");
        user.addProperty("email", email);
        user.addProperty("confirmedEmail", false);
        return userInfo(user);
    }

    /** UserState: the defaults at revision 1, with the number of authors the user muted. */
    private JsonElement userState(String uid) {
        JsonObject res = ok();
        res.addProperty("revision", 1);
        res.addProperty("adsEnabled", true);
        JsonObject state = new JsonObject();
        JsonObject user = users.get(uid);
        JsonArray muted = user != null && user.has("mutedAuthors") ? user.getAsJsonArray("mutedAuthors") : new JsonArray();
        state.addProperty("muteCount", muted.size());
        state.add("mutedAuthors", muted.deepCopy());
        res.add("state", state);
        return res;
    }

    /** Mutes an author (type=author, entity = the author's name); undo=true unmutes. */
    private JsonElement negativePreferences(Req r) {
        JsonObject user = users.get(r.uid);
        String author = r.get("entity");
        if (user == null || !"author".equals(r.get("type")) || author == null) return error(1105, "Unknown preference");
        List<String> muted = user.has("mutedAuthors") ? strings(user.getAsJsonArray("mutedAuthors")) : new ArrayList<>();
        muted.remove(author);
        if (!"true".equals(r.get("undo"))) muted.add(author);
        user.add("mutedAuthors", GSON.toJsonTree(muted));
        return ok();
    }

    /** The users this user blocked, as section links of their profiles. */
    private JsonElement blocks(String uid) {
        JsonObject user = users.get(uid);
        if (user == null) return error(1100, "Unknown user");
        JsonArray items = new JsonArray();
        for (String id : user.has("blocked") ? strings(user.getAsJsonArray("blocked")) : Collections.<String>emptyList()) {
            JsonObject other = users.get(id);
            if (other == null) continue;
            JsonObject link = new JsonObject();
            link.addProperty("remoteid", "flipboard/user/" + id);
            link.addProperty("title", str(other, "realName"));
            link.addProperty("username", str(other, "username"));
            items.add(link);
        }
        JsonObject res = ok();
        res.add("items", items);
        return res;
    }

    private JsonElement unblock(Req r) {
        JsonObject user = users.get(r.uid);
        if (user == null || !user.has("blocked")) return error(1100, "Nothing blocked");
        List<String> ids = r.all("serviceUserid");
        JsonArray left = new JsonArray();
        for (String id : strings(user.getAsJsonArray("blocked"))) if (!ids.contains(id)) left.add(id);
        if (left.size() == user.getAsJsonArray("blocked").size()) return error(1110, "Not blocked: " + ids);
        user.add("blocked", left);
        return ok();
    }

    /** The long URL behind a short link of the seed's shortLinks. */
    private JsonElement lengthenUrl(Req r) {
        JsonObject links = seed.getAsJsonObject("shortLinks");
        String url = r.get("url");
        if (url == null || !links.has(url)) return error(1120, "Unknown short link " + url);
        JsonObject res = ok();
        res.add("result", links.get(url));
        return res;
    }

    private JsonObject findUser(String name) {
        if (name == null) return null;
        for (JsonObject u : users.values()) {
            if (name.equalsIgnoreCase(str(u, "username")) || name.equalsIgnoreCase(str(u, "email"))) return u;
        }
        return null;
    }

    private JsonObject userInfo(JsonObject user) {
        JsonObject service = new JsonObject();
        service.addProperty("service", "flipboard");
        service.addProperty("userid", str(user, "uid"));
        service.addProperty("serviceUsername", str(user, "username"));
        service.addProperty("screenname", str(user, "realName"));
        service.addProperty("email", str(user, "email"));
        service.addProperty("confirmedEmail", user.has("confirmedEmail") && user.get("confirmedEmail").getAsBoolean());
        JsonObject info = ok();
        info.addProperty("userid", str(user, "uid"));
        JsonArray services = new JsonArray();
        services.add(service);
        info.add("myServices", services);
        if (user.has("push")) info.add("pushNotificationSettings", user.get("push"));
        return info;
    }

    // endregion

    // region Favorites

    private Favorites favoritesOf(String uid) {
        return favorites.computeIfAbsent(uid, k -> new Favorites());
    }

    private JsonObject favoritesResponse(String uid) {
        Favorites f = favoritesOf(uid);
        JsonObject res = ok();
        res.add("results", feedSections(f.ids));
        JsonObject optOut = new JsonObject();
        optOut.add("feedSections", feedSections(f.optOut));
        res.add("optOut", optOut);
        res.addProperty("version", f.version);
        return res;
    }

    /** A stale version answers failure with the current favorites, so the client can catch up. */
    private JsonObject staleVersion(Req r) {
        if (r.num("version", -1) == favoritesOf(r.uid).version) return null;
        JsonObject res = error(1108, "Favorites have changed, please refresh");
        res.add("favorites", favoritesResponse(r.uid));
        return res;
    }

    private JsonElement addFavorites(Req r) {
        JsonObject stale = staleVersion(r);
        if (stale != null) return stale;
        Favorites f = favoritesOf(r.uid);
        List<String> ids = r.all("sections");
        String single = r.get("sectionId");
        if (single != null) {
            ids.add(single);
            if (!sections.containsKey(single) && r.get("title") != null) {
                JsonObject s = new JsonObject();
                s.addProperty("remoteid", single);
                s.addProperty("title", r.get("title"));
                s.addProperty("image", r.get("imageURL"));
                addSection(s);
            }
        }
        if (ids.isEmpty()) return error(1105, "No section given");
        for (String id : ids) {
            if (!sections.containsKey(id)) return error(1106, "Unknown section " + id);
        }
        // Only non-dynamic favorites count towards maxFavorites, as in the app.
        int count = 0;
        for (String id : f.ids) if (!isDynamic(id)) count++;
        for (String id : ids) if (!f.ids.contains(id) && !isDynamic(id)) count++;
        if (count > maxFavorites) {
            JsonObject res = error(1107, "You have reached the maximum number of favorites");
            res.addProperty("maxReached", true);
            res.add("favorites", favoritesResponse(r.uid));
            return res;
        }
        for (String id : ids) {
            if (!f.ids.contains(id)) f.ids.add(id);
            f.optOut.remove(id);
        }
        f.version++;
        JsonObject res = ok();
        res.add("favorites", favoritesResponse(r.uid));
        return res;
    }

    private JsonElement removeFavorites(Req r) {
        JsonObject stale = staleVersion(r);
        if (stale != null) return stale;
        Favorites f = favoritesOf(r.uid);
        List<String> ids = r.all("sections");
        if (!f.ids.containsAll(ids) || ids.isEmpty()) return error(1106, "Not a favorite: " + ids);
        f.ids.removeAll(ids);
        f.version++;
        return ok();
    }

    private JsonElement moveFavorite(Req r) {
        JsonObject stale = staleVersion(r);
        if (stale != null) return stale;
        Favorites f = favoritesOf(r.uid);
        // The indices count the favorites without dynamic feeds, as the app does; those keep their places.
        List<String> movable = new ArrayList<>();
        for (String id : f.ids) if (!isDynamic(id)) movable.add(id);
        int from = r.num("fromIndex", -1);
        int to = r.num("toIndex", -1);
        if (from < 0 || to < 0 || from >= movable.size() || to >= movable.size()) return error(1109, "Index out of range");
        movable.add(to, movable.remove(from));
        for (int i = 0, m = 0; i < f.ids.size(); i++) if (!isDynamic(f.ids.get(i))) f.ids.set(i, movable.get(m++));
        f.version++;
        return ok();
    }

    private JsonElement optOut(Req r) {
        Favorites f = favoritesOf(r.uid);
        for (String id : r.all("addSections")) {
            if (!f.optOut.contains(id)) f.optOut.add(id);
            f.ids.remove(id);
        }
        for (String id : r.all("removeSections")) {
            if (f.optOut.remove(id) && !f.ids.contains(id)) f.ids.add(id);
        }
        f.version++;
        return favoritesResponse(r.uid);
    }

    private boolean isDynamic(String id) {
        JsonObject s = sections.get(id);
        return s != null && s.has("dynamicFeed") && s.get("dynamicFeed").getAsBoolean();
    }

    // endregion

    // region Sections and feeds

    private void addSection(JsonObject s) {
        if (!s.has("feedType")) s.addProperty("feedType", "topic");
        if (!s.has("service")) s.addProperty("service", "flipboard");
        sections.put(str(s, "remoteid"), s);
    }

    private JsonArray feedSections(List<String> ids) {
        JsonArray out = new JsonArray();
        for (String id : ids) {
            JsonObject s = sections.get(id);
            if (s == null) continue;
            JsonObject fs = s.deepCopy();
            fs.remove("guide");
            JsonObject board = findBoard(id);
            if (board != null) {
                fs.addProperty("boardId", str(board, "boardId"));
                fs.add("subsections", board.get("subsections").deepCopy());
            }
            out.add(fs);
        }
        return out;
    }

    /** FeedSectionLink-shaped entries (the image as an object). */
    private JsonArray links(List<String> ids) {
        JsonArray out = new JsonArray();
        for (String id : ids) {
            JsonObject s = sections.get(id);
            if (s == null) continue;
            JsonObject link = new JsonObject();
            for (String k : Arrays.asList("remoteid", "feedType", "title", "description", "service")) {
                if (s.has(k)) link.add(k, s.get(k));
            }
            if (s.has("image") && !s.get("image").isJsonNull()) link.add("image", image(str(s, "image")));
            out.add(link);
        }
        return out;
    }

    private static JsonObject image(String url) {
        JsonObject img = new JsonObject();
        img.addProperty("image", url);
        return img;
    }

    private JsonObject topicInfo(String id) {
        JsonObject s = sections.get(id);
        JsonObject t = new JsonObject();
        t.addProperty("remoteid", id);
        t.addProperty("title", s == null ? id : str(s, "title"));
        t.addProperty("feedType", s == null ? "topic" : str(s, "feedType"));
        return t;
    }

    /** The items of a section; a board's feed merges its topics' items. */
    private List<JsonObject> itemsOf(String sectionId) {
        List<JsonObject> out = new ArrayList<>();
        JsonObject board = findBoard(sectionId);
        List<String> sources = board != null ? strings(board.getAsJsonArray("subsections"), "remoteid")
                : Collections.singletonList(sectionId);
        JsonObject all = seed.getAsJsonObject("items");
        for (String source : sources) {
            if (!all.has(source)) continue;
            for (JsonElement e : all.getAsJsonArray(source)) {
                // An ad's click and tracking URLs name this server as {server}.
                JsonObject item = new JsonParser().parse(e.toString().replace("{server}/", getBaseUrl())).getAsJsonObject();
                // A section item links the section it names; other items link their feed's section.
                JsonArray link = links(Collections.singletonList(item.has("link") ? str(item, "link") : source));
                item.remove("link");
                if (link.size() > 0) item.add("section", link.get(0));
                List<JsonObject> thread = comments.get(str(item, "id"));
                item.addProperty("commentCount", thread == null ? 0 : thread.size());
                out.add(item);
            }
        }
        return out;
    }

    /** FeedItemStream: {success, items, pageKey}; pageKey is the next start index, absent at the end. */
    private JsonElement feed(Req r) {
        List<String> ids = r.all("sections");
        if (ids.isEmpty()) return error(1105, "No section given");
        List<JsonObject> all = new ArrayList<>();
        for (String id : ids) {
            if (!sections.containsKey(id) && findBoard(id) == null && profileUid(id) == null) return error(1106, "Unknown section " + id);
            all.addAll(itemsOf(id));
        }
        int start = r.num("pageKey", 0);
        int end = Math.min(all.size(), start + r.num("limit", 20));
        JsonObject res = ok();
        // A topic is its own root topic; a board's is the topic it was made from.
        JsonObject board = findBoard(ids.get(0));
        JsonObject meta = new JsonObject();
        if (board != null && board.has("rootTopic")) {
            meta.add("rootTopic", board.getAsJsonObject("rootTopic").get("remoteid"));
        } else if (sections.containsKey(ids.get(0)) && "topic".equals(str(sections.get(ids.get(0)), "feedType"))) {
            meta.addProperty("rootTopic", ids.get(0));
        }
        magazineMeta(sections.get(ids.get(0)), meta);
        // The follower count: the seeded count plus the users following the section now.
        int followers = sections.containsKey(ids.get(0)) && sections.get(ids.get(0)).has("followers")
                ? sections.get(ids.get(0)).get("followers").getAsInt() : 0;
        for (List<String> followed : follows.values()) if (followed.contains(ids.get(0))) followers++;
        JsonObject metric = new JsonObject();
        metric.addProperty("type", "follower");
        metric.addProperty("value", String.valueOf(followers));
        JsonArray metrics = new JsonArray();
        metrics.add(metric);
        meta.add("metrics", metrics);
        // A topic with a customization can be personalized.
        meta.addProperty("personalizable", seed.getAsJsonObject("customize").has(ids.get(0)));
        res.add("metadata", meta);
        if (profileUid(ids.get(0)) != null) res.add("sidebarGroups", magazineGroups(profileUid(ids.get(0))));
        JsonArray items = new JsonArray();
        for (int i = start; i < end; i++) items.add(all.get(i));
        res.add("items", items);
        if (end < all.size()) res.addProperty("pageKey", String.valueOf(end));
        return res;
    }

    /** A section's guide: the ids it lists, else every other topic. */
    private JsonElement sectionContentGuide(Req r) {
        String id = r.get("section");
        JsonObject s = sections.get(id);
        if (s == null) return error(1106, "Unknown section " + id);
        List<String> ids = s.has("guide") ? strings(s.getAsJsonArray("guide")) : otherTopics(id);
        JsonObject res = ok();
        res.add("sections", links(ids));
        return res;
    }

    private List<String> otherTopics(String except) {
        List<String> out = new ArrayList<>();
        for (JsonObject s : sections.values()) {
            if ("topic".equals(str(s, "feedType")) && !str(s, "remoteid").equals(except)) out.add(str(s, "remoteid"));
        }
        return out;
    }

    /** SearchResultStream: sections whose title or id contains q; see_more narrows to one feed type. */
    private JsonElement search(Req r) {
        String q = r.get("q") == null ? "" : r.get("q").trim().toLowerCase();
        String type = r.get("see_more");
        JsonArray found = new JsonArray();
        for (JsonObject s : sections.values()) {
            boolean match = !q.isEmpty() && (str(s, "title").toLowerCase().contains(q) || str(s, "remoteid").toLowerCase().contains(q));
            if (!match || (type != null && !type.equals(str(s, "feedType")))) continue;
            JsonObject item = topicInfo(str(s, "remoteid"));
            if (s.has("image") && !s.get("image").isJsonNull()) item.add("image", image(str(s, "image")));
            found.add(item);
        }
        JsonObject res = ok();
        res.add("searchResultItems", found);
        return res;
    }

    // endregion

    // region Comments

    /** CommentaryResult: one entry per item id with its comments. */
    private JsonElement commentary(List<String> oids) {
        JsonArray items = new JsonArray();
        for (String oid : oids) {
            if (oid == null) return error(1105, "No item given");
            List<JsonObject> thread = comments.getOrDefault(oid, Collections.emptyList());
            JsonObject item = new JsonObject();
            item.addProperty("id", oid);
            item.addProperty("commentCount", thread.size());
            item.addProperty("likeCount", likes.getOrDefault(oid, Collections.emptyList()).size());
            JsonArray list = new JsonArray();
            for (JsonObject c : thread) {
                JsonObject entry = c.deepCopy();
                entry.addProperty("type", "comment");
                if (c.has("authorImage")) entry.add("authorImage", image(str(c, "authorImage")));
                list.add(entry);
            }
            item.add("commentary", list);
            items.add(item);
        }
        JsonObject res = ok();
        res.add("items", items);
        return res;
    }

    private JsonElement reply(Req r) {
        JsonObject user = users.get(r.uid);
        if (user == null) {
            JsonObject res = error(1110, "Please sign in to comment");
            JsonObject result = new JsonObject();
            result.addProperty("action", "relogin");
            res.add("result", result);
            return res;
        }
        String oid = r.get("oid");
        String text = r.get("text") == null ? "" : r.get("text").trim();
        if (oid == null || !itemExists(oid)) return error(1106, "Unknown item " + oid);
        if (text.isEmpty()) return error(1111, "A comment cannot be empty");
        List<JsonObject> thread = comments.computeIfAbsent(oid, k -> new ArrayList<>());
        String parent = r.get("parent");
        if (parent != null && thread.stream().noneMatch(c -> parent.equals(str(c, "id")))) {
            return error(1106, "Unknown comment " + parent);
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", "c" + nextId++);
        c.addProperty("text", text);
        c.addProperty("parentCommentId", parent);
        c.addProperty("authorDisplayName", str(user, "realName"));
        c.addProperty("authorUsername", str(user, "username"));
        c.addProperty("userid", r.uid);
        c.addProperty("dateCreated", System.currentTimeMillis() / 1000);
        thread.add(c);
        JsonObject result = new JsonObject();
        result.addProperty("id", str(c, "id"));
        result.addProperty("commentCount", thread.size());
        JsonObject res = ok();
        res.add("result", result);
        return res;
    }

    private JsonElement replyRemove(Req r) {
        List<JsonObject> thread = comments.getOrDefault(r.get("oid"), Collections.emptyList());
        for (JsonObject c : thread) {
            if (str(c, "id").equals(r.get("target"))) {
                if (!r.uid.equals(str(c, "userid"))) return error(1112, "You can only remove your own comments");
                thread.remove(c);
                JsonObject result = new JsonObject();
                result.addProperty("commentCount", thread.size());
                JsonObject res = ok();
                res.add("result", result);
                return res;
            }
        }
        return error(1106, "Unknown comment " + r.get("target"));
    }

    private boolean itemExists(String oid) {
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("items").entrySet()) {
            for (JsonElement item : e.getValue().getAsJsonArray()) {
                if (oid.equals(str(item.getAsJsonObject(), "id"))) return true;
            }
        }
        return false;
    }

    // endregion

    // region Magazines and people

    /** "flipboard/user/<uid>" names a user's profile section. */
    private String profileUid(String id) {
        String uid = id.startsWith("flipboard/user/") ? id.substring(15) : null;
        return uid != null && users.containsKey(uid) ? uid : null;
    }

    private JsonObject userLink(String uid) {
        JsonObject u = users.get(uid);
        JsonObject link = new JsonObject();
        link.addProperty("remoteid", "flipboard/user/" + uid);
        link.addProperty("feedType", "profile");
        link.addProperty("service", "flipboard");
        link.addProperty("title", str(u, "realName"));
        link.addProperty("username", str(u, "username"));
        link.addProperty("isFollowingAuthor", false);
        return link;
    }

    /** A magazine's feed names its owner and contributors. */
    private void magazineMeta(JsonObject s, JsonObject meta) {
        if (s == null || !"magazine".equals(str(s, "feedType"))) return;
        String owner = str(s, "owner");
        meta.addProperty("authorUserId", owner);
        meta.addProperty("authorDisplayName", str(users.get(owner), "realName"));
        meta.add("profileSectionLink", userLink(owner));
        JsonObject ownerItem = new JsonObject();
        ownerItem.addProperty("authorDisplayName", str(users.get(owner), "realName"));
        ownerItem.addProperty("authorUsername", str(users.get(owner), "username"));
        if (users.get(owner).has("image")) ownerItem.add("authorImage", image(str(users.get(owner), "image")));
        meta.add("ownerItem", ownerItem);
        meta.add("contributors", contributorsResponse(str(s, "remoteid")).get("items"));
    }

    private JsonObject contributorsResponse(String sectionId) {
        JsonObject s = sections.get(sectionId);
        if (s == null || !s.has("contributors")) return error(1106, "Unknown magazine " + sectionId);
        JsonArray items = new JsonArray();
        for (String uid : strings(s.getAsJsonArray("contributors"))) {
            JsonObject c = new JsonObject();
            c.addProperty("id", uid);
            c.addProperty("type", "contributor");
            c.addProperty("authorDisplayName", str(users.get(uid), "realName"));
            c.addProperty("authorUsername", str(users.get(uid), "username"));
            JsonArray links = new JsonArray();
            links.add(userLink(uid));
            c.add("sectionLinks", links);
            items.add(c);
        }
        JsonObject res = ok();
        res.add("items", items);
        return res;
    }

    /** Only the magazine's owner may take a contributor off. */
    private JsonElement removeContributor(Req r) {
        JsonObject s = sections.get(r.get("sectionid"));
        if (s == null || !s.has("contributors")) return error(1106, "Unknown magazine " + r.get("sectionid"));
        if (!r.uid.equals(str(s, "owner"))) return error(1112, "Only the owner can remove contributors");
        JsonArray list = s.getAsJsonArray("contributors");
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getAsString().equals(r.get("contributorid"))) {
                list.remove(i);
                return ok();
            }
        }
        return error(1106, "Not a contributor: " + r.get("contributorid"));
    }

    /** A profile's sidebar: one group with the magazines the user owns. */
    private JsonArray magazineGroups(String uid) {
        JsonArray items = new JsonArray();
        for (JsonObject s : sections.values()) {
            if (!"magazine".equals(str(s, "feedType")) || !uid.equals(str(s, "owner"))) continue;
            JsonObject item = new JsonObject();
            item.addProperty("id", str(s, "remoteid"));
            item.addProperty("type", "section");
            item.add("section", links(Collections.singletonList(str(s, "remoteid"))).get(0));
            items.add(item);
        }
        JsonObject group = new JsonObject();
        group.addProperty("title", "Magazines");
        group.addProperty("usageType", "magazines");
        group.add("items", items);
        JsonArray groups = new JsonArray();
        groups.add(group);
        return groups;
    }

    /** Other users of the app, two a page; other services have none here. */
    private JsonElement suggestedFollowers(Req r) {
        List<String> others = new ArrayList<>();
        if ("flipboard".equals(r.get("service"))) {
            for (String uid : users.keySet()) if (!uid.equals(r.uid)) others.add(uid);
        }
        int start = r.num("pageKey", 0);
        int end = Math.min(others.size(), start + 2);
        JsonArray items = new JsonArray();
        for (String uid : others.subList(start, end)) {
            JsonObject link = userLink(uid);
            link.addProperty("isFollowingAuthor", follows.getOrDefault(r.uid, Collections.emptyList()).contains(uid));
            items.add(link);
        }
        JsonObject res = ok();
        res.add("items", items);
        if (end < others.size()) res.addProperty("pageKey", String.valueOf(end));
        return res;
    }

    /** Follows users (signed-in users only) or sections (anyone) given as serviceUserid. */
    private JsonElement follow(Req r, boolean follow) {
        List<String> ids = r.all("serviceUserid");
        for (String id : ids) {
            if (!users.containsKey(id) && !sections.containsKey(id)) return error(1106, "Unknown user " + id);
            if (users.containsKey(id) && !users.containsKey(r.uid)) return error(1110, "Please sign in to follow");
        }
        List<String> mine = follows.computeIfAbsent(r.uid, k -> new ArrayList<>());
        for (String id : ids) {
            mine.remove(id);
            if (follow) mine.add(id);
        }
        return ok();
    }

    // endregion

    // region Item actions, invites and friends by email

    private final Map<String, List<String>> likes = new HashMap<>(); // item id -> uids that liked it

    /** The magazines the ownerid user owns; a magazine's remoteid is its flip target. */
    private JsonElement magazines(Req r) {
        JsonArray list = new JsonArray();
        for (JsonObject s : sections.values()) {
            if (!"magazine".equals(str(s, "feedType")) || !str(s, "owner").equals(r.get("ownerid"))) continue;
            JsonObject m = links(Collections.singletonList(str(s, "remoteid"))).get(0).getAsJsonObject();
            m.addProperty("magazineTarget", str(s, "remoteid"));
            list.add(m);
        }
        JsonObject res = ok();
        res.add("magazines", list);
        return res;
    }

    /** Flips the item at url into each target magazine the user owns or contributes to: its feed then lists the item. */
    private JsonElement compose(Req r) {
        JsonObject items = seed.getAsJsonObject("items");
        JsonObject item = null;
        for (Map.Entry<String, JsonElement> e : items.entrySet()) {
            for (JsonElement i : e.getValue().getAsJsonArray()) {
                if (r.get("url") != null && r.get("url").equals(str(i.getAsJsonObject(), "sourceURL"))) item = i.getAsJsonObject();
            }
        }
        if (item == null) return error(1106, "Unknown item " + r.get("url"));
        List<String> targets = r.all("target");
        if (targets.isEmpty()) return error(1105, "No magazine given");
        for (String id : targets) {
            JsonObject s = sections.get(id);
            if (s == null || !s.has("contributors") || !r.uid.equals(str(s, "owner")) && !strings(s.getAsJsonArray("contributors")).contains(r.uid)) {
                return error(1112, "Not your magazine: " + id);
            }
        }
        for (String id : targets) {
            if (!items.has(id)) items.add(id, new JsonArray());
            items.getAsJsonArray(id).add(item.deepCopy());
        }
        return ok();
    }

    /** Records the user's like of an item; its commentary counts the likes. */
    private JsonElement like(Req r) {
        if (!users.containsKey(r.uid)) return error(1110, "Please sign in to save");
        if (r.get("oid") == null || !itemExists(r.get("oid"))) return error(1106, "Unknown item " + r.get("oid"));
        List<String> who = likes.computeIfAbsent(r.get("oid"), k -> new ArrayList<>());
        if (!who.contains(r.uid)) who.add(r.uid);
        return ok();
    }

    /** A new short link for a section; lengthenURL turns it back into the section's link. */
    private JsonElement shortenSection(Req r) {
        String id = r.get("sectionid");
        if (id == null || !sections.containsKey(id)) return error(1106, "Unknown section " + id);
        String shortUrl = "https://example.com/s/" + nextId++;
        seed.getAsJsonObject("shortLinks").addProperty(shortUrl, "https://example.com/section/" + id);
        JsonObject res = ok();
        res.addProperty("result", shortUrl);
        return res;
    }

    /** The other users whose email is one of the posted email values, as profile links. */
    private JsonElement lookupUsersByEmail(Req r) {
        JsonArray items = new JsonArray();
        for (String uid : users.keySet()) {
            if (uid.equals(r.uid) || r.all("email").stream().noneMatch(str(users.get(uid), "email")::equalsIgnoreCase)) continue;
            JsonObject link = userLink(uid);
            link.addProperty("isFollowingAuthor", follows.getOrDefault(r.uid, Collections.emptyList()).contains(uid));
            items.add(link);
        }
        JsonObject res = ok();
        res.add("items", items);
        return res;
    }

    // endregion

    // region Boards

    private JsonObject findBoard(String idOrRemoteId) {
        for (Map<String, JsonObject> mine : boards.values()) {
            for (JsonObject b : mine.values()) {
                if (idOrRemoteId.equals(str(b, "boardId")) || idOrRemoteId.equals(str(b, "remoteid"))) return b;
            }
        }
        return null;
    }

    private JsonObject boardsResponse(List<JsonObject> list) {
        JsonArray results = new JsonArray();
        for (JsonObject b : list) results.add(b);
        JsonObject res = ok();
        res.add("results", results);
        return res;
    }

    private JsonElement boards(Req r) {
        List<String> wanted = r.all("boardIds");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject b : boards.getOrDefault(r.uid, Collections.emptyMap()).values()) {
            if (wanted.isEmpty() || wanted.contains(str(b, "boardId"))) out.add(b);
        }
        return boardsResponse(out);
    }

    private JsonObject createBoard(String uid, String title, String description, String rootTopic, List<String> topics) {
        String boardId = "b" + nextId++;
        JsonObject board = new JsonObject();
        board.addProperty("boardId", boardId);
        board.addProperty("remoteid", "board/" + boardId);
        board.addProperty("title", title);
        board.addProperty("description", description);
        board.addProperty("version", 1);
        if (rootTopic != null) board.add("rootTopic", topicInfo(rootTopic));
        JsonArray subsections = new JsonArray();
        for (String id : topics) {
            if (!strings(subsections, "remoteid").contains(id)) subsections.add(topicInfo(id));
        }
        board.add("subsections", subsections);
        boards.computeIfAbsent(uid, k -> new LinkedHashMap<>()).put(boardId, board);
        JsonObject section = new JsonObject();
        section.addProperty("remoteid", "board/" + boardId);
        section.addProperty("title", title);
        section.addProperty("feedType", "board");
        addSection(section);
        return board;
    }

    private JsonElement createBoardRequest(Req r) {
        String title = r.get("title");
        if (title == null || title.trim().isEmpty()) return error(1113, "A board needs a title");
        List<String> topics = r.all("addSection");
        for (String id : topics) if (!sections.containsKey(id)) return error(1106, "Unknown section " + id);
        String root = r.get("rootTopic");
        if (root != null && !sections.containsKey(root)) return error(1106, "Unknown section " + root);
        return boardsResponse(Collections.singletonList(createBoard(r.uid, title.trim(), r.get("description"), root, topics)));
    }

    private JsonElement updateBoard(Req r) {
        JsonObject board = boards.getOrDefault(r.uid, Collections.emptyMap()).get(r.get("boardId"));
        if (board == null) return error(1106, "Unknown board " + r.get("boardId"));
        if (r.num("version", -1) != board.get("version").getAsInt()) return error(1108, "The board has changed, please refresh");
        for (String id : r.all("addSection")) if (!sections.containsKey(id)) return error(1106, "Unknown section " + id);
        JsonArray subsections = board.getAsJsonArray("subsections");
        for (String id : r.all("addSection")) {
            if (!strings(subsections, "remoteid").contains(id)) subsections.add(topicInfo(id));
        }
        List<String> removed = new ArrayList<>(r.all("removeSection"));
        removed.addAll(r.all("addExclusion"));
        for (int i = subsections.size() - 1; i >= 0; i--) {
            if (removed.contains(str(subsections.get(i).getAsJsonObject(), "remoteid"))) subsections.remove(i);
        }
        if (r.get("title") != null) {
            board.addProperty("title", r.get("title"));
            sections.get(str(board, "remoteid")).addProperty("title", r.get("title"));
        }
        if (r.get("description") != null) board.addProperty("description", r.get("description"));
        board.addProperty("version", board.get("version").getAsInt() + 1);
        return boardsResponse(Collections.singletonList(board));
    }

    private JsonElement deleteBoards(Req r) {
        Map<String, JsonObject> mine = boards.getOrDefault(r.uid, Collections.emptyMap());
        for (String id : r.all("boardId")) {
            JsonObject b = mine.remove(id);
            if (b == null) return error(1106, "Unknown board " + id);
            sections.remove(str(b, "remoteid"));
            favoritesOf(r.uid).ids.remove(str(b, "remoteid"));
        }
        return ok();
    }

    /** Topic groups for a root topic: the seeded ones, else one group of every other topic. */
    private JsonElement customizeBoard(Req r) {
        String topic = r.get("topicId");
        if (topic == null || !sections.containsKey(topic)) return error(1106, "Unknown topic " + topic);
        JsonObject seeded = seed.getAsJsonObject("customize");
        JsonArray groups = new JsonArray();
        if (seeded.has(topic)) {
            for (JsonElement g : seeded.getAsJsonArray(topic)) {
                groups.add(group(str(g.getAsJsonObject(), "title"), strings(g.getAsJsonObject().getAsJsonArray("subsections"))));
            }
        } else {
            groups.add(group("Related topics", otherTopics(topic)));
        }
        JsonObject res = ok();
        res.add("groups", groups);
        return res;
    }

    private JsonObject group(String title, List<String> ids) {
        JsonObject g = new JsonObject();
        g.addProperty("title", title);
        JsonArray subs = new JsonArray();
        for (String id : ids) subs.add(topicInfo(id));
        g.add("subsections", subs);
        return g;
    }

    // endregion

    // region JSON helpers

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("errorcode", code);
        o.addProperty("errormessage", message);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static List<String> strings(JsonArray array) {
        List<String> out = new ArrayList<>();
        if (array != null) for (JsonElement e : array) out.add(e.getAsString());
        return out;
    }

    private static List<String> strings(JsonArray array, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : array) out.add(str(e.getAsJsonObject(), key));
        return out;
    }

    // endregion
}
