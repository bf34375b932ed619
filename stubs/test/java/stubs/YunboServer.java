package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cloud play server (an outside server, not rebuilt): yunbo.cloud.example:80.
 * JSON objects are POSTed to /add_video, /video_list, /bt_subfile_list and /play_url, each with
 * "userid"; answers are {"result":0,"msg":"",...}. A user's play list holds the videos added to
 * it (url_hash = MD5 of the URL); the files, their state and BT contents come from the user's
 * cloud tasks (LixianServer). Play URLs point at /vod/&lt;gcid&gt;/&lt;resolution&gt;, whose ".flv" is
 * stubs/data/yunbo/sample.flv.
 */
public final class YunboServer {

    /** user id -> play list, oldest first */
    private static final Map<Long, List<JsonObject>> playLists = new ConcurrentHashMap<>();

    private YunboServer() {
    }

    public static synchronized void start() {
        LixianServer.start();
        HttpStub.route("yunbo.cloud.example", 80, YunboServer::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/vod/") && path.endsWith(".flv")) {
            HttpStub.send(exchange, 200, "video/x-flv", Files.readAllBytes(Paths.get("stubs/data/yunbo/sample.flv")));
            return;
        }
        JsonObject req = JsonParser.parseString(new String(HttpStub.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        long user = req.get("userid").getAsLong();
        JsonObject reply = new JsonObject();
        reply.addProperty("result", 0);
        reply.addProperty("msg", "");
        switch (path) {
            case "/add_video": addVideos(user, req, reply); break;
            case "/video_list": videoList(user, req, reply); break;
            case "/bt_subfile_list": btFiles(user, req, reply); break;
            case "/play_url": playUrl(user, req, reply); break;
            default:
                HttpStub.send(exchange, 404, "text/plain", "unknown request " + path);
                return;
        }
        HttpStub.send(exchange, 200, "application/json; charset=utf-8", reply.toString());
    }

    private static synchronized void addVideos(long user, JsonObject req, JsonObject reply) {
        List<JsonObject> list = playLists.computeIfAbsent(user, u -> new ArrayList<>());
        JsonArray added = req.getAsJsonArray("videos");
        for (int i = 0; i < added.size(); i++) {
            JsonObject video = added.get(i).getAsJsonObject();
            String url = video.get("url").getAsString();
            video.addProperty("url_hash", md5(url));
            list.removeIf(v -> v.get("url_hash").getAsString().equals(md5(url)));
            LixianServer.Task file = byGcid(user, video.get("gcid").getAsString());
            JsonObject entry = new JsonObject();
            entry.addProperty("url_hash", md5(url));
            entry.addProperty("cid", file == null ? "" : file.cid);
            entry.addProperty("gcid", video.get("gcid").getAsString());
            entry.addProperty("filesize", file == null ? 0 : file.filesize);
            entry.addProperty("src_url", url);
            list.add(entry);
        }
        reply.add("videos", added);
    }

    private static synchronized void videoList(long user, JsonObject req, JsonObject reply) {
        List<JsonObject> list = new ArrayList<>(playLists.getOrDefault(user, new ArrayList<>()));
        if (req.get("order").getAsInt() == 1) {
            Collections.reverse(list);
        }
        reply.add("videos", page(list, req));
        reply.addProperty("total", list.size());
    }

    private static void btFiles(long user, JsonObject req, JsonObject reply) {
        String url = req.get("url").getAsString();
        for (LixianServer.Task t : LixianServer.tasks(user)) {
            if (t.bt && url.equals(t.url)) {
                List<JsonObject> files = new ArrayList<>();
                for (int i = 0; i < t.children.size(); i++) {
                    LixianServer.Task c = t.children.get(i);
                    JsonObject f = new JsonObject();
                    f.addProperty("urlhash", md5(c.url));
                    f.addProperty("cid", c.cid);
                    f.addProperty("gcid", c.gcid);
                    f.addProperty("filesize", c.filesize);
                    f.addProperty("fileindex", i);
                    files.add(f);
                }
                reply.add("subfiles", page(files, req));
                reply.addProperty("total", files.size());
                return;
            }
        }
        reply.addProperty("result", 1);
        reply.addProperty("msg", "no such BT task");
    }

    /** State 0 with a URL per resolution, 1 while the cloud download runs, 3 while transcoding. */
    private static void playUrl(long user, JsonObject req, JsonObject reply) {
        JsonObject asked = req.getAsJsonObject("reqdata");
        LixianServer.Task file = byGcid(user, asked.get("gcid").getAsString());
        JsonObject info = new JsonObject();
        info.addProperty("result", file == null ? 1 : 0);
        int state = file == null ? 4 : file.download_status != 2 ? 1 : file.remain_time > 0 ? 3 : 0;
        info.addProperty("state", state);
        info.addProperty("remain_time", file == null ? 0 : file.remain_time);
        info.add("reqdata", asked);
        JsonArray urls = new JsonArray();
        for (int res = 0; state == 0 && res < 3; res++) {
            JsonObject url = new JsonObject();
            url.addProperty("resolution_type", res);
            url.addProperty("vod_url", "http://yunbo.cloud.example/vod/" + file.gcid + "/" + res);
            urls.add(url);
        }
        info.add("videoList", urls);
        reply.add("playinfo", info);
    }

    private static LixianServer.Task byGcid(long user, String gcid) {
        for (LixianServer.Task t : LixianServer.tasks(user)) {
            for (LixianServer.Task f : t.bt ? t.children : List.of(t)) {
                if (gcid.equals(f.gcid)) {
                    return f;
                }
            }
        }
        return null;
    }

    private static JsonArray page(List<JsonObject> list, JsonObject req) {
        int offset = req.get("offset").getAsInt();
        int count = req.get("count").getAsInt();
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, offset); i < list.size() && i < offset + count; i++) {
            out.add(list.get(i));
        }
        return out;
    }

    private static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
