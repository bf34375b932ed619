package stubs.engine;

import android.os.StatFs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the native download engine (libdownloadengine, not in the tree), reached through
 * the shadows of DownloadEngine and TaskManager. Tasks download their URL over HTTP (resuming with
 * Range) into the download path; the task list is kept in confPath/tasks.json and reported as the
 * JSON array TaskInfo.parse reads. States: 0 waiting, 1 running, 2 paused, 3 finished, 4 failed.
 * createTask codes: 0 ok, 2 invalid download path, 3 task exists, 4 no space left.
 */
public final class Engine {

    private static final class Task {
        long id;
        String url;
        String name;
        String dir;
        int state;
        int speed;
        long downloaded;
        long total;
        List<String> mirrors = new ArrayList<>();
        /** Bumped to stop the transfer under way; a worker runs while the number is its own. */
        volatile int run;
    }

    private static final Map<Long, Task> tasks = new LinkedHashMap<>();
    private static String confPath;
    private static String downloadPath;
    private static long nextId = 1;
    private static ExecutorService pool;

    private Engine() {
    }

    static synchronized int init(String conf) {
        fini();
        confPath = conf;
        downloadPath = null;
        tasks.clear();
        nextId = 1;
        pool = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "download-engine");
            t.setDaemon(true);
            return t;
        });
        File file = new File(conf, "tasks.json");
        if (file.exists()) {
            try {
                JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    Task t = new Task();
                    t.id = o.getLong("id");
                    t.url = o.getString("url");
                    t.name = o.getString("name");
                    t.dir = o.getString("dir");
                    t.state = o.getInt("state");
                    t.downloaded = new File(t.dir, t.name).length();
                    t.total = o.getLong("total");
                    JSONArray m = o.getJSONArray("mirrors");
                    for (int j = 0; j < m.length(); j++) {
                        t.mirrors.add(m.getString(j));
                    }
                    tasks.put(t.id, t);
                    nextId = Math.max(nextId, t.id + 1);
                }
            } catch (IOException | JSONException e) {
                return -1;
            }
        }
        for (Task t : tasks.values()) {
            if (t.state == 0 || t.state == 1) {
                t.state = 0;
                schedule(t);
            }
        }
        return 0;
    }

    static synchronized void fini() {
        if (pool != null) {
            for (Task t : tasks.values()) {
                t.run++;
                if (t.state == 1) {
                    t.state = 0;
                }
            }
            save();
            pool.shutdownNow();
            pool = null;
        }
    }

    static synchronized int setDownloadPath(String path) {
        if (path == null || !(new File(path).mkdirs() || new File(path).isDirectory())) {
            return 2;
        }
        downloadPath = path;
        return 0;
    }

    static synchronized int createTask(String url, String name, boolean start) {
        if (pool == null || downloadPath == null || !new File(downloadPath).isDirectory()) {
            return 2;
        }
        for (Task t : tasks.values()) {
            if (t.url.equals(url) || (t.dir.equals(downloadPath) && t.name.equals(name))) {
                return 3;
            }
        }
        if (new StatFs(downloadPath).getAvailableBytes() <= 0) {
            return 4;
        }
        Task t = new Task();
        t.id = nextId++;
        t.url = url;
        t.name = name;
        t.dir = downloadPath;
        t.state = start ? 0 : 2;
        tasks.put(t.id, t);
        if (start) {
            schedule(t);
        }
        save();
        return 0;
    }

    static synchronized int startTask(long id) {
        Task t = tasks.get(id);
        if (t == null) {
            return -1;
        }
        if (t.state == 2 || t.state == 4) {
            t.state = 0;
            schedule(t);
            save();
        }
        return 0;
    }

    static synchronized void stopTask(long id) {
        Task t = tasks.get(id);
        if (t != null && (t.state == 0 || t.state == 1)) {
            t.run++;
            t.state = 2;
            t.speed = 0;
            save();
        }
    }

    static synchronized void destroyTask(long id, boolean deleteFile) {
        Task t = tasks.remove(id);
        if (t != null) {
            t.run++;
            if (deleteFile) {
                new File(t.dir, t.name).delete();
            }
            save();
        }
    }

    static synchronized void addServerResource(long id, String url) {
        Task t = tasks.get(id);
        if (t != null && !t.mirrors.contains(url)) {
            t.mirrors.add(url);
            save();
        }
    }

    /** The task list in the engine's format, the one TaskInfo.parse reads. */
    static synchronized String getTasks() {
        JSONArray array = new JSONArray();
        try {
            for (Task t : tasks.values()) {
                array.put(new JSONObject()
                        .put("id", t.id)
                        .put("name", t.url)
                        .put("key", t.name)
                        .put("state", t.state)
                        .put("speed", t.speed)
                        .put("downloadedSize", t.downloaded)
                        .put("totalSize", t.total)
                        .put("dirName", t.dir.substring(1))
                        .put("fileName", t.name));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    private static void schedule(Task t) {
        final int run = ++t.run;
        pool.execute(() -> download(t, run));
    }

    private static void save() {
        if (confPath == null) {
            return;
        }
        JSONArray array = new JSONArray();
        try {
            for (Task t : tasks.values()) {
                array.put(new JSONObject().put("id", t.id).put("url", t.url).put("name", t.name)
                        .put("dir", t.dir).put("state", t.state).put("total", t.total)
                        .put("mirrors", new JSONArray(t.mirrors)));
            }
            Files.write(new File(confPath, "tasks.json").toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | IOException e) {
            // the list stays in memory; the next change writes it again
        }
    }

    private static void finish(Task t, int run, int state) {
        synchronized (Engine.class) {
            if (t.run == run) {
                t.state = state;
                t.speed = 0;
                save();
            }
        }
    }

    private static void download(Task t, int run) {
        List<String> sources;
        synchronized (Engine.class) {
            if (t.run != run || t.state != 0) {
                return;
            }
            t.state = 1;
            sources = new ArrayList<>();
            sources.add(t.url);
            sources.addAll(t.mirrors);
        }
        for (String source : sources) {
            try {
                finish(t, run, fetch(t, run, source));
                return;
            } catch (IOException e) {
                if (t.run != run) {
                    return;
                }
            }
        }
        finish(t, run, 4);
    }

    /** Downloads the rest of the file from source; gives the state the task ends in. */
    private static int fetch(Task t, int run, String source) throws IOException {
        File file = new File(t.dir, t.name);
        long have = file.length();
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        if (have > 0) {
            connection.setRequestProperty("Range", "bytes=" + have + "-");
        }
        int code = connection.getResponseCode();
        long length = connection.getContentLengthLong();
        if (code == 416 && have > 0 && have == t.total) {
            return 3;
        } else if (code == 200) {
            have = 0;
        } else if (code != 206) {
            throw new IOException("HTTP " + code + " for " + source);
        }
        t.downloaded = have;
        t.total = length < 0 ? -1 : have + length;
        if (length > new StatFs(t.dir).getAvailableBytes()) {
            connection.disconnect();
            return 4;
        }
        byte[] buffer = new byte[64 * 1024];
        long windowStart = System.currentTimeMillis();
        long windowBytes = have;
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(file, have > 0)) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (t.run != run) {
                    return 2;
                }
                out.write(buffer, 0, n);
                t.downloaded += n;
                long now = System.currentTimeMillis();
                if (now - windowStart >= 500) {
                    t.speed = (int) ((t.downloaded - windowBytes) * 1000 / (now - windowStart));
                    windowStart = now;
                    windowBytes = t.downloaded;
                }
            }
        }
        if (t.total < 0) {
            t.total = t.downloaded;
        } else if (t.downloaded < t.total) {
            throw new IOException("connection closed at " + t.downloaded + " of " + t.total);
        }
        return 3;
    }
}
