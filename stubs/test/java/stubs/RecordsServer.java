package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the records server (an outside server): history.records.example, port 8080 for
 * play records and 8082 for favorites. Each user's records start from
 * stubs/data/records/USERID-PORT.json and are kept in memory, newest first. Paths: /conf (where
 * the records are served), /page (pagesize, pageindex), /delete (movieid, subid), /clear,
 * /report (adds or updates the user's record of movieid, or of movietitle for a local one).
 */
public final class RecordsServer {

    private static final Map<String, List<JsonObject>> records = new ConcurrentHashMap<>();

    private RecordsServer() {
    }

    public static synchronized void start() {
        records.clear();
        for (int port : new int[] {8080, 8082}) {
            HttpStub.route("history.records.example", port, exchange -> handle(exchange, port));
        }
    }

    private static void handle(HttpExchange exchange, int port) throws IOException {
        Map<String, String> q = HttpStub.query(exchange);
        String path = exchange.getRequestURI().getPath();
        String time = port == 8080 ? "playtime" : "storetime";
        List<JsonObject> list = records(q.get("userid"), port);
        JsonObject answer = new JsonObject();
        synchronized (list) {
            if (path.equals("/conf")) {
                answer.addProperty("code", 0);
                answer.addProperty("redirect", "history.records.example:" + port);
                answer.addProperty("interval", 300);
            } else if (path.equals("/page")) {
                int size = Integer.parseInt(q.get("pagesize"));
                int index = Integer.parseInt(q.get("pageindex"));
                JsonArray page = new JsonArray();
                for (int i = index * size; i < Math.min(list.size(), (index + 1) * size); i++) {
                    page.add(list.get(i));
                }
                answer.add("records", page);
                answer.addProperty("pageindex", index);
                answer.addProperty("pagenum", (list.size() + size - 1) / size);
            } else if (path.equals("/delete")) {
                list.removeIf(r -> field(r, "movieid").equals(q.get("movieid")) && field(r, "subid").equals(q.get("subid")));
            } else if (path.equals("/clear")) {
                list.clear();
            } else if (path.equals("/report")) {
                boolean online = "online".equals(q.get("type"));
                String key = online ? "movieid" : "movietitle";
                JsonObject record = null;
                for (JsonObject r : list) {
                    if (field(r, key).equals(q.get(key))) {
                        record = r;
                    }
                }
                if (record == null) {
                    record = new JsonObject();
                    record.addProperty("devicetype", q.get("devicetype"));
                    record.addProperty("resolution", "");
                } else {
                    list.remove(record);
                }
                for (String field : new String[] {"movieid", "subid", "charge", "movietitle", "movietiming", time}) {
                    if (q.containsKey(field)) {
                        record.addProperty(field, q.get(field));
                    }
                }
                list.add(0, record);
            } else {
                HttpStub.send(exchange, 404, "text/plain", "no such path");
                return;
            }
        }
        HttpStub.send(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    private static String field(JsonObject record, String name) {
        return record.has(name) ? record.get(name).getAsString() : "";
    }

    private static List<JsonObject> records(String user, int port) throws IOException {
        String key = user + "-" + port;
        List<JsonObject> list = records.get(key);
        if (list == null) {
            list = new ArrayList<>();
            Path seed = Paths.get("stubs/data/records/" + key + ".json");
            if (Files.exists(seed)) {
                for (JsonElement e : JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonArray()) {
                    list.add(e.getAsJsonObject());
                }
            }
            records.put(key, list);
        }
        return list;
    }
}
