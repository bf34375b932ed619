package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the content servers behind DataProxy (list, search, api, pay, subtitle), the image
 * host, the video CDN and the download host. It serves the catalogue in stubs/data/content:
 * filters, paged and sorted lists, search by title and by pinyin initials, hot words, home page,
 * topics, detail, episodes with play URLs, recommended short videos, charge answers, captions,
 * start poster, app store, update and module update info, images, video and package files.
 * A paid product is unpaid for every user unless a test calls setPaid.
 */
public final class ContentServer {
    static final String LIST = "list.pad.video.example";
    static final String SEARCH = "search.pad.video.example";
    static final String API = "api.pad.video.example";
    static final String PAY = "pay.pad.video.example";
    static final String SUBTITLE = "subtitle.pad.video.example";
    static final String IMAGES = "images.movie.example";
    static final String CDN = "video-cdn.example";
    static final String DOWNLOAD = "download.pad.video.example";

    private static final File DIR = new File("stubs/data/content");
    private static final Gson GSON = new Gson();
    private static final Pattern VIDEO = Pattern.compile("/(\\d+)/(\\d+)_(\\d+)_(\\d+)\\.flv");

    private static final Map<Integer, JsonObject> movies = new LinkedHashMap<>();
    private static JsonObject filters, home, misc;
    private static JsonArray topics;
    private static final Set<String> paid = new HashSet<>();
    private static volatile int failCode;
    private static volatile String failBody;
    private static String latestVersion;
    private static int updateType;
    private static boolean started;

    private ContentServer() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        for (JsonElement m : read("movies.json").getAsJsonArray()) {
            movies.put(m.getAsJsonObject().get("id").getAsInt(), m.getAsJsonObject());
        }
        filters = read("filters.json").getAsJsonObject();
        home = read("home.json").getAsJsonObject();
        topics = read("topics.json").getAsJsonArray();
        misc = read("misc.json").getAsJsonObject();
        JsonObject update = misc.getAsJsonObject("update");
        latestVersion = update.get("latestVersion").getAsString();
        updateType = update.get("type").getAsInt();
        for (String host : new String[] {LIST, "list.pad.example"}) {
            HttpStub.route(host, 80, ex -> serve(ex, ContentServer::list));
        }
        HttpStub.route(SEARCH, 80, ex -> serve(ex, ContentServer::search));
        HttpStub.route(API, 80, ex -> serve(ex, ContentServer::api));
        HttpStub.route(PAY, 80, ex -> serve(ex, ContentServer::pay));
        HttpStub.route(SUBTITLE, 80, ex -> serve(ex, ContentServer::subtitle));
        HttpStub.route(IMAGES, 80, ex -> serve(ex, ContentServer::image));
        HttpStub.route(CDN, 80, ex -> serve(ex, ContentServer::video));
        HttpStub.route(DOWNLOAD, 80, ex -> serve(ex, e -> file(e, new File(DIR, "files/" + name(e)))));
        started = true;
    }

    /** Lets a user play a paid product (or takes it back). For tests only. */
    public static synchronized void setPaid(String userId, int productId, boolean isPaid) {
        if (isPaid) {
            paid.add(userId + "/" + productId);
        } else {
            paid.remove(userId + "/" + productId);
        }
    }

    /** Publishes a new app version (type 1 suggested, 2 strongly suggested, 3 forced). */
    public static synchronized void releaseVersion(String version, int type) {
        latestVersion = version;
        updateType = type;
    }

    /** Answers every request with this status and body until recover(): a failing server. */
    public static void failWith(int code, String body) {
        failBody = body;
        failCode = code;
    }

    public static void recover() {
        failCode = 0;
    }

    private interface Handler {
        void handle(HttpExchange ex) throws IOException;
    }

    private static void serve(HttpExchange ex, Handler handler) throws IOException {
        if (failCode != 0) {
            HttpStub.send(ex, failCode, "application/json; charset=utf-8", failBody == null ? "" : failBody);
        } else {
            handler.handle(ex);
        }
    }

    private static JsonElement read(String name) {
        try (Reader in = Files.newBufferedReader(new File(DIR, name).toPath(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(in, JsonElement.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void json(HttpExchange ex, JsonElement body) throws IOException {
        HttpStub.send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        HttpStub.send(ex, 404, "text/plain", "not found");
    }

    private static String name(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        return e == null ? def : e.getAsInt();
    }

    private static int intParam(Map<String, String> q, String key) {
        try {
            return Integer.parseInt(q.getOrDefault(key, ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String imageUrl(String token) {
        return token.isEmpty() ? "" : "http://" + IMAGES + "/pic/" + token + ".jpg";
    }

    private static String typeValue(int type) {
        String[] values = {"movie", "teleplay", "tv", "anime", "vip", "video", "documentary", "lesson", "mtv", "ph", "yule"};
        return type >= 0 && type < values.length ? values[type] : "";
    }

    private static boolean isShort(int type) {
        return type == 5 || type == 8;
    }

    // ---- catalogue -> the app's JSON

    private static JsonObject movie(JsonObject m) {
        JsonObject out = new JsonObject();
        int type = m.get("type").getAsInt();
        int episodes = num(m, "episodes", 1);
        int aired = num(m, "aired", episodes);
        for (String key : new String[] {"id", "type", "title", "label", "poster", "bitrate", "score", "year",
                "intro", "directors", "actors", "tags"}) {
            if (m.has(key)) {
                out.add(key, m.get(key));
            }
        }
        for (String key : new String[] {"intro", "bitrate"}) {
            if (!m.has(key)) {
                out.addProperty(key, "");
            }
        }
        out.addProperty("productId", num(m, "productId", 0));
        out.addProperty("price", m.has("price") ? m.get("price").getAsFloat() : 0f);
        // the labels of the detail page's director and actor lines
        out.addProperty("directorName", m.has("directors") ? "导演" : "");
        out.addProperty("actorName", "主演");
        out.addProperty("displayType2", isShort(type) || type == 2 ? 2 : episodes > 1 ? 1 : 3);
        out.addProperty("totalEpisodeCount", episodes);
        out.addProperty("episodeCount", aired);
        out.addProperty("versionInfo", episodes <= 1 ? "" : aired < episodes ? "更新至第" + aired + "集" : "全" + episodes + "集");
        out.addProperty("layoutType", 0);
        out.addProperty("tv_display", 1);
        return out;
    }

    private static JsonObject movieIn(JsonObject entry) {
        JsonObject m = movie(movies.get(entry.get("id").getAsInt()));
        m.addProperty("layoutType", entry.get("layoutType").getAsInt());
        return m;
    }

    private static String playUrl(int id, int episode, int part, int profile) {
        return "http://" + CDN + "/" + id + "/" + episode + "_" + part + "_" + profile + ".flv";
    }

    private static JsonObject episodes(JsonObject m) {
        int id = m.get("id").getAsInt();
        int aired = num(m, "aired", num(m, "episodes", 1));
        int parts = num(m, "parts", 1);
        int profiles = num(m, "profiles", 2);
        long size = new File(DIR, "files/sample.flv").length();
        JsonObject out = new JsonObject();
        for (String key : new String[] {"id", "type", "title", "label", "gcid", "cid"}) {
            if (m.has(key)) {
                out.add(key, m.get(key));
            }
        }
        out.addProperty("productId", num(m, "productId", 0));
        out.add("displayType2", movie(m).get("displayType2"));
        out.addProperty("download", m.has("download") && m.get("download").getAsBoolean());
        JsonArray list = new JsonArray();
        int count = aired + (m.has("advance") ? 1 : 0);
        for (int e = 0; e < count; e++) {
            boolean advance = e == aired;
            JsonObject episode = new JsonObject();
            episode.addProperty("index", e);
            episode.addProperty("title", advance ? "预告" : aired > 1 ? "第" + (e + 1) + "集" : str(m, "title"));
            episode.addProperty("label", advance ? "预告" : String.valueOf(e + 1));
            episode.addProperty("advance", advance);
            JsonArray partList = new JsonArray();
            for (int p = 0; p < parts; p++) {
                JsonObject part = new JsonObject();
                part.addProperty("id", id * 1000 + e * 10 + p);
                part.addProperty("index", p);
                part.addProperty("screen_shot", str(m, "poster"));
                JsonArray urls = new JsonArray();
                for (int profile = 1; profile <= profiles; profile++) {
                    JsonObject url = new JsonObject();
                    url.addProperty("profile", profile);
                    url.addProperty("url", playUrl(id, e, p, profile));
                    url.addProperty("size", size);
                    urls.add(url);
                }
                part.add("urls", urls);
                partList.add(part);
            }
            episode.add("parts", partList);
            list.add(episode);
        }
        out.add("episodes", list);
        return out;
    }

    private static JsonObject page(List<JsonObject> found, int page, int perPage) {
        JsonObject out = new JsonObject();
        JsonArray items = new JsonArray();
        int from = Math.max(0, (page - 1) * perPage);
        for (int i = from; i < Math.min(found.size(), from + perPage); i++) {
            items.add(movie(found.get(i)));
        }
        out.add("items", items);
        out.addProperty("totalItems", found.size());
        out.addProperty("itemsPerPage", perPage);
        out.addProperty("pageIndex", page);
        out.addProperty("totalPages", (found.size() + perPage - 1) / perPage);
        return out;
    }

    // ---- hosts

    /** list.pad.video.example: /common_mobile_filter/type,T/ and /common_mobile_list/.../k,v/. */
    private static void list(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> args = new LinkedHashMap<>();
        for (String segment : path.split("/")) {
            int comma = segment.indexOf(',');
            if (comma > 0) {
                args.put(segment.substring(0, comma), java.net.URLDecoder.decode(segment.substring(comma + 1), "UTF-8"));
            }
        }
        JsonObject typeFilters = filters.getAsJsonObject("types").getAsJsonObject(args.getOrDefault("type", ""));
        if (typeFilters == null) {
            notFound(ex);
        } else if (path.startsWith("/common_mobile_filter/")) {
            json(ex, category(typeFilters));
        } else if (path.startsWith("/common_mobile_list/")) {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject m : movies.values()) {
                boolean match = typeValue(m.get("type").getAsInt()).equals(args.get("type"));
                for (String name : typeFilters.keySet()) {
                    String value = args.getOrDefault(name, "");
                    match &= value.isEmpty() || value.equals(str(m, name));
                }
                if (match) {
                    found.add(m);
                }
            }
            String order = args.getOrDefault("order", "hot");
            Comparator<JsonObject> by;
            if ("score".equals(order)) {
                by = Comparator.comparingDouble(m -> m.has("score") ? m.get("score").getAsDouble() : 0);
            } else if ("new".equals(order)) {
                by = Comparator.comparing((JsonObject m) -> str(m, "year")).thenComparingInt(m -> m.get("id").getAsInt());
            } else {
                by = Comparator.comparingInt(m -> m.get("hot").getAsInt());
            }
            found.sort(by.reversed());
            json(ex, page(found, Math.max(1, intParam(args, "page")), Math.max(1, intParam(args, "pernum"))));
        } else {
            notFound(ex);
        }
    }

    private static JsonObject category(JsonObject typeFilters) {
        JsonObject out = new JsonObject();
        JsonArray list = new JsonArray();
        for (String name : typeFilters.keySet()) {
            JsonArray values = new JsonArray();
            values.add("");
            values.addAll(typeFilters.getAsJsonArray(name));
            list.add(filter(name, values));
        }
        out.add("filters", list);
        out.add("orders", filter("order", filters.getAsJsonArray("orders")));
        return out;
    }

    private static JsonObject filter(String name, JsonArray values) {
        JsonObject f = new JsonObject();
        f.addProperty("name", name);
        f.addProperty("label", str(filters.getAsJsonObject("names"), name));
        JsonArray named = new JsonArray();
        for (JsonElement v : values) {
            JsonObject nv = new JsonObject();
            nv.addProperty("label", str(filters.getAsJsonObject("labels"), v.getAsString()));
            nv.addProperty("value", v.getAsString());
            named.add(nv);
        }
        f.add("values", named);
        return f;
    }

    /** search.pad.video.example: /search and /suggest (keyword, page, pernum), /hot. */
    private static void search(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = HttpStub.query(ex);
        String keyword = q.getOrDefault("keyword", "").toUpperCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        if ("/hot".equals(path)) {
            found.addAll(movies.values());
            found.sort(Comparator.comparingInt((JsonObject m) -> m.get("hot").getAsInt()).reversed());
            JsonArray words = new JsonArray();
            for (JsonObject m : found.subList(0, Math.min(8, found.size()))) {
                JsonObject word = new JsonObject();
                word.addProperty("title", str(m, "title"));
                words.add(word);
            }
            json(ex, words);
            return;
        }
        boolean byTitle = "/search".equals(path);
        if (!byTitle && !"/suggest".equals(path)) {
            notFound(ex);
            return;
        }
        for (JsonObject m : movies.values()) {
            if (!keyword.isEmpty() && (byTitle ? str(m, "title").toUpperCase(Locale.ROOT).contains(keyword)
                    : str(m, "initials").startsWith(keyword))) {
                found.add(m);
            }
        }
        json(ex, page(found, Math.max(1, intParam(q, "page")), Math.max(1, intParam(q, "pernum"))));
    }

    /** api.pad.video.example. */
    private static void api(HttpExchange ex) throws IOException {
        Map<String, String> q = HttpStub.query(ex);
        JsonObject m = movies.get(intParam(q, "id"));
        switch (ex.getRequestURI().getPath()) {
        case "/startup_poster": {
            JsonObject poster = misc.getAsJsonObject("startup").deepCopy();
            for (String key : new String[] {"startup", "bg1", "bg2"}) {
                poster.addProperty(key, imageUrl(str(poster, key)));
            }
            json(ex, poster);
            return;
        }
        case "/homepage": {
            JsonObject page = new JsonObject();
            JsonArray featured = new JsonArray();
            home.getAsJsonArray("movies").forEach(e -> featured.add(movieIn(e.getAsJsonObject())));
            page.add("movies", featured);
            JsonArray channels = new JsonArray();
            for (JsonElement c : home.getAsJsonArray("channels")) {
                JsonObject channel = new JsonObject();
                channel.add("title", c.getAsJsonObject().get("title"));
                channel.add("type", c.getAsJsonObject().get("type"));
                JsonArray list = new JsonArray();
                c.getAsJsonObject().getAsJsonArray("movies").forEach(e -> list.add(movieIn(e.getAsJsonObject())));
                channel.add("movies", list);
                channels.add(channel);
            }
            page.add("channels", channels);
            json(ex, page);
            return;
        }
        case "/home_channels": {
            JsonArray data = new JsonArray();
            String[] names = {"movie", "电影", "teleplay", "电视剧", "anime", "动漫", "tv", "综艺", "documentary", "纪录片",
                    "lesson", "公开课", "ph", "预告片"};
            for (JsonElement e : home.getAsJsonArray("tabs")) {
                JsonObject tab = e.getAsJsonObject();
                JsonObject channel = new JsonObject();
                channel.addProperty("index", data.size());
                String type = str(tab, "type");
                for (int i = 0; i < names.length; i += 2) {
                    if (names[i].equals(type)) {
                        channel.addProperty("title", names[i + 1]);
                    }
                }
                channel.addProperty("icon", "");
                channel.addProperty("poster", imageUrl(str(tab, "poster")));
                channel.addProperty("url", "http://" + LIST + "/common_mobile_list/act,1/type," + type + "/");
                channel.add("layoutType", tab.get("layoutType"));
                data.add(channel);
            }
            JsonObject out = new JsonObject();
            out.add("data", data);
            json(ex, out);
            return;
        }
        case "/topics": {
            JsonArray list = new JsonArray();
            for (JsonElement e : topics) {
                JsonObject topic = new JsonObject();
                topic.add("id", e.getAsJsonObject().get("id"));
                topic.addProperty("type", 0);
                topic.add("title", e.getAsJsonObject().get("title"));
                topic.addProperty("poster", imageUrl(str(e.getAsJsonObject(), "poster")));
                topic.addProperty("bitrate", "");
                list.add(topic);
            }
            json(ex, list);
            return;
        }
        case "/topic":
            for (JsonElement e : topics) {
                JsonObject topic = e.getAsJsonObject();
                if (topic.get("id").getAsInt() == intParam(q, "id")) {
                    JsonObject out = new JsonObject();
                    out.addProperty("kktv_big_photo", imageUrl(str(topic, "photo")));
                    JsonArray data = new JsonArray();
                    topic.getAsJsonArray("movies").forEach(id -> data.add(movie(movies.get(id.getAsInt()))));
                    out.add("data", data);
                    json(ex, out);
                    return;
                }
            }
            notFound(ex);
            return;
        case "/movie_detail":
        case "/movie_episodes":
            // a title is found by type and id; paid titles only with vip=1, free ones with vip=0
            if (m == null || m.get("type").getAsInt() != intParam(q, "type")
                    || (num(m, "productId", 0) > 0) != "1".equals(q.get("vip"))) {
                notFound(ex);
            } else {
                json(ex, ex.getRequestURI().getPath().equals("/movie_detail") ? movie(m) : episodes(m));
            }
            return;
        case "/recommend": {
            if (m == null) {
                notFound(ex);
                return;
            }
            JsonObject out = new JsonObject();
            out.add("id", m.get("id"));
            out.add("title", m.get("title"));
            JsonArray flvs = new JsonArray();
            List<JsonObject> same = new ArrayList<>();
            same.add(m);
            for (JsonObject other : movies.values()) {
                if (other != m && other.get("type").equals(m.get("type"))) {
                    same.add(other);
                }
            }
            for (JsonObject video : same) {
                JsonObject flv = new JsonObject();
                flv.add("episode_title", video.get("title"));
                flv.addProperty("movie_id", video.get("id").getAsString());
                JsonArray urls = new JsonArray();
                for (int profile = num(video, "profiles", 2); profile >= 1; profile--) {
                    JsonObject url = new JsonObject();
                    url.addProperty("display_level", profile);
                    url.addProperty("url_play", playUrl(video.get("id").getAsInt(), 0, 0, profile));
                    urls.add(url);
                }
                flv.add("urls", urls);
                flvs.add(flv);
            }
            out.add("flvs", flvs);
            json(ex, out);
            return;
        }
        case "/appstore": {
            JsonObject store = misc.getAsJsonObject("appstore");
            JsonObject data = new JsonObject();
            data.addProperty("apk", "http://" + DOWNLOAD + "/" + str(store, "apk"));
            data.addProperty("image", imageUrl(str(store, "image")));
            JsonObject out = new JsonObject();
            out.addProperty("rtnCode", 0);
            out.add("data", data);
            json(ex, out);
            return;
        }
        case "/appstore_state": {
            JsonObject out = new JsonObject();
            out.addProperty("rtnCode", 0);
            out.add("mode", misc.getAsJsonObject("appstore").get("mode"));
            json(ex, out);
            return;
        }
        case "/update": {
            JsonObject update = misc.getAsJsonObject("update");
            JsonObject out = new JsonObject();
            boolean newer = compareVersions(latestVersion, q.getOrDefault("version", "")) > 0;
            out.addProperty("type", newer ? updateType : 0);
            out.addProperty("latestVersion", latestVersion);
            out.addProperty("latestUrl", "http://" + DOWNLOAD + "/" + str(update, "file"));
            out.add("changes", update.get("changes"));
            json(ex, out);
            return;
        }
        case "/module_update": {
            JsonObject module = misc.getAsJsonObject("module");
            JsonObject out = new JsonObject();
            boolean update = !str(module, "version").equals(q.getOrDefault("version", ""));
            out.addProperty("update", update);
            if (update) {
                out.addProperty("url", "http://" + DOWNLOAD + "/" + str(module, "file"));
                out.addProperty("md5", md5(new File(DIR, "files/" + str(module, "file"))));
                out.add("version", module.get("version"));
            }
            json(ex, out);
            return;
        }
        default:
            notFound(ex);
        }
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** pay.pad.video.example/authority?productid&userid&sessionid&code. */
    private static void pay(HttpExchange ex) throws IOException {
        Map<String, String> q = HttpStub.query(ex);
        if (!"/authority".equals(ex.getRequestURI().getPath())) {
            notFound(ex);
            return;
        }
        JsonObject out = new JsonObject();
        String user = q.getOrDefault("userid", "");
        if (user.isEmpty() || q.getOrDefault("sessionid", "").isEmpty()) {
            out.addProperty("state", 1);
            json(ex, out);
            return;
        }
        int productId = intParam(q, "productid");
        JsonObject m = null;
        for (JsonObject candidate : movies.values()) {
            if (productId > 0 && num(candidate, "productId", 0) == productId) {
                m = candidate;
            }
        }
        boolean granted;
        synchronized (ContentServer.class) {
            granted = m != null && paid.contains(user + "/" + productId);
        }
        JsonObject info = new JsonObject();
        info.addProperty("rtn", granted ? 0 : 1);
        info.addProperty("productid", productId);
        JsonArray data = new JsonArray();
        if (granted) {
            // the full play URLs per part in the profiles that map to a type (320, 480, 720)
            for (JsonElement episode : episodes(m).getAsJsonArray("episodes")) {
                for (JsonElement part : episode.getAsJsonObject().getAsJsonArray("parts")) {
                    for (JsonElement url : part.getAsJsonObject().getAsJsonArray("urls")) {
                        int profile = url.getAsJsonObject().get("profile").getAsInt();
                        if (profile <= 3) {
                            JsonObject d = new JsonObject();
                            d.add("url", url.getAsJsonObject().get("url"));
                            d.addProperty("rtn", 0);
                            d.add("subid", part.getAsJsonObject().get("id"));
                            d.addProperty("type", new int[] {320, 480, 720}[profile - 1]);
                            data.add(d);
                        }
                    }
                }
            }
        }
        info.add("data", data);
        JsonArray infos = new JsonArray();
        infos.add(info);
        out.addProperty("state", 0);
        out.add("infos", infos);
        json(ex, out);
    }

    /** subtitle.pad.video.example: /caption_list?movieid&lang&sourceid and /caption/SCID/SNAME. */
    private static void subtitle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = HttpStub.query(ex);
        JsonArray list = new JsonArray();
        for (JsonElement e : misc.getAsJsonArray("captions")) {
            JsonObject c = e.getAsJsonObject();
            String lang = q.getOrDefault("lang", "");
            boolean ofVideo = str(c, "gcid").equalsIgnoreCase(q.getOrDefault("movieid", ""))
                    || (!str(c, "cid").isEmpty() && str(c, "cid").equals(q.get("sourceid")));
            if (path.equals("/caption/" + str(c, "scid") + "/" + str(c, "sname"))) {
                file(ex, new File(DIR, "captions/" + str(c, "sname")));
                return;
            }
            if (ofVideo && (lang.isEmpty() || lang.equals(str(c, "language")))) {
                JsonObject caption = new JsonObject();
                for (String key : new String[] {"scid", "sname", "language"}) {
                    caption.add(key, c.get(key));
                }
                caption.addProperty("surl", "http://" + SUBTITLE + "/caption/" + str(c, "scid") + "/" + str(c, "sname"));
                list.add(caption);
            }
        }
        if (!"/caption_list".equals(path)) {
            notFound(ex);
            return;
        }
        JsonObject out = new JsonObject();
        out.add("sublist", list);
        json(ex, out);
    }

    /** images.movie.example/ANY/NAME[WxH].jpg: images/NAME.png, whatever the size asked. */
    private static void image(HttpExchange ex) throws IOException {
        String name = name(ex).replaceFirst("\\.\\w+$", "").replaceFirst("\\d+x\\d+$", "");
        file(ex, new File(DIR, "images/" + name + ".png"));
    }

    /** video-cdn.example/ID/EPISODE_PART_PROFILE.flv: the sample video, for parts that exist. */
    private static void video(HttpExchange ex) throws IOException {
        Matcher v = VIDEO.matcher(ex.getRequestURI().getPath());
        JsonObject m = v.matches() ? movies.get(Integer.parseInt(v.group(1))) : null;
        if (m == null || Integer.parseInt(v.group(2)) >= num(m, "aired", num(m, "episodes", 1)) + (m.has("advance") ? 1 : 0)
                || Integer.parseInt(v.group(3)) >= num(m, "parts", 1) || Integer.parseInt(v.group(4)) < 1
                || Integer.parseInt(v.group(4)) > num(m, "profiles", 2)) {
            notFound(ex);
        } else {
            file(ex, new File(DIR, "files/sample.flv"));
        }
    }

    /** A file, with byte ranges ("Range: bytes=a-b") and HEAD. */
    private static void file(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            notFound(ex);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String name = file.getName();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".flv") ? "video/x-flv"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : name.endsWith(".srt") || name.endsWith(".ass") ? "text/plain; charset=utf-8" : "application/octet-stream";
        int from = 0, to = data.length - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher r = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        // A header of just "bytes=-" passes this check and gets a 206 with the whole file, whereas
        // HTTP counts such a range as invalid, to be either ignored with a 200 or refused with a
        // 416.
        if (r != null && r.matches()) {
            if (!r.group(1).isEmpty()) {
                from = Integer.parseInt(r.group(1));
                to = r.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(r.group(2)));
            } else if (!r.group(2).isEmpty()) {
                from = Math.max(0, data.length - Integer.parseInt(r.group(2)));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                HttpStub.send(ex, 416, "text/plain", "");
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int length = to - from + 1;
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data, from, length);
        }
    }
}
