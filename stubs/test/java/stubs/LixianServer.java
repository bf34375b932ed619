/*
 * Answers the cloud task server's binary commands from an in-memory map of users to tasks, which
 * start fills from the JSON file only when it is empty and reset reloads on demand. Each POST body
 * goes through handle: a body shorter than six bytes, or whose declared length differs from the
 * bytes that follow, gets a 400, and an unknown command also gets a 400. Otherwise the command's
 * builder reads its fields in order through In and writes its reply through Out, and handle wraps
 * that reply in a six-byte header. Delete does not remove a task; it sets its delete_time, so
 * tasks stops listing it while find still returns it until the next reset.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cloud task server (an outside server, not rebuilt): lixian.cloud.example:80.
 * Each request is a POST of one binary package: int16 command id, int32 body length, body, all
 * little-endian; a string is an int32 byte length and GB18030 bytes, a list an int32 count and
 * each item as an int32 length and its bytes. The reply package carries the command id + 128.
 * It answers what the app's screens send: 15 (a page of task ids), 3 and 7 (normal and BT task
 * details), 24 (a BT task's files) and 10 (move tasks to the trash), from the users' tasks in
 * stubs/data/lixian/tasks.json (user id -> tasks; download_status 2 = finished).
 */
public final class LixianServer {

    static final Charset GB = Charset.forName("GB18030");

    /** A user's task, or a file of a BT task. */
    static final class Task {
        long taskid;
        String name;
        int filetype;
        long filesize;
        String gcid = "";
        String cid = "";
        String url;
        long commit_time;
        int download_status;
        boolean bt;
        /** Seconds of transcoding left, for the cloud play server; 0 when it is done. */
        int remain_time;
        List<Task> children = new ArrayList<>();
        long delete_time;
    }

    private static final Map<Long, List<Task>> users = new ConcurrentHashMap<>();

    private LixianServer() {
    }

    public static synchronized void start() {
        if (users.isEmpty()) {
            reset();
        }
        HttpStub.route("lixian.cloud.example", 80, LixianServer::handle);
    }

    /** Reloads every user's tasks from stubs/data/lixian/tasks.json (the trash is emptied). */
    public static synchronized void reset() {
        try {
            String json = new String(Files.readAllBytes(Paths.get("stubs/data/lixian/tasks.json")), "UTF-8");
            Map<Long, List<Task>> data = new Gson().fromJson(json, new TypeToken<Map<Long, List<Task>>>() { }.getType());
            users.clear();
            users.putAll(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's tasks that are not in the trash, newest first. */
    static synchronized List<Task> tasks(long userId) {
        List<Task> list = new ArrayList<>();
        for (Task t : users.getOrDefault(userId, new ArrayList<>())) {
            if (t.delete_time == 0) {
                list.add(t);
            }
        }
        list.sort(Comparator.comparingLong((Task t) -> t.commit_time).reversed());
        return list;
    }

    /** The user's task or BT file with that id, trash included, or null. */
    static synchronized Task find(long userId, long taskId) {
        for (Task t : users.getOrDefault(userId, new ArrayList<>())) {
            if (t.taskid == taskId) {
                return t;
            }
            for (Task c : t.children) {
                if (c.taskid == taskId) {
                    return c;
                }
            }
        }
        return null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        In in = new In(HttpStub.body(exchange));
        int cmd = in.buf.remaining() < 6 ? -1 : in.i16();
        if (cmd < 0 || in.i32() != in.buf.remaining()) {
            HttpStub.send(exchange, 400, "text/plain", "bad package");
            return;
        }
        Out body;
        switch (cmd) {
            case 15: body = taskIds(in); break;
            case 3: body = normalDetails(in); break;
            case 7: body = btDetails(in); break;
            case 24: body = btFiles(in); break;
            case 10: body = delete(in); break;
            default:
                HttpStub.send(exchange, 400, "text/plain", "unknown command " + cmd);
                return;
        }
        byte[] b = body.bytes();
        byte[] reply = ByteBuffer.allocate(6 + b.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) (cmd + 128)).putInt(b.length).put(b).array();
        HttpStub.send(exchange, 200, "application/octet-stream", reply);
    }

    /** jump key, user id, VIP level: the user id. */
    private static long auth(In in) {
        in.str();
        long user = in.i64();
        in.i8();
        return user;
    }

    private static Out taskIds(In in) {
        long user = auth(in);
        in.i64(); // deleted label
        long begin = in.i64();
        int max = in.i32();
        int order = in.i32();
        in.i32(); // db
        int filter = in.i32();
        List<Task> list = new ArrayList<>();
        for (Task t : tasks(user)) {
            if (filter == 0 || (filter == 2) == (t.download_status == 2)) {
                list.add(t);
            }
        }
        if (order == 1) {
            Collections.reverse(list);
        }
        int from = 0;
        if (begin != 0) {
            from = list.size();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).taskid == begin) {
                    from = i + 1;
                }
            }
        }
        List<Out> page = new ArrayList<>();
        for (Task t : list.subList(from, Math.min(list.size(), from + Math.max(0, max)))) {
            page.add(new Out().i32(0).i64(t.taskid).i8(t.download_status).i64(t.commit_time).i32(t.bt ? 1 : 0)
                    .i64(t.filetype).i32(0).i64(t.delete_time).i32(0).i32(t.filetype));
        }
        return new Out().i32(0).str("").list(page).i32(list.size());
    }

    private static Out normalDetails(In in) {
        in.str();
        long user = in.i64();
        List<Out> details = new ArrayList<>();
        List<Out> indexes = new ArrayList<>();
        int n = in.i32();
        long[] ids = new long[n];
        for (int i = 0; i < n; i++) {
            ids[i] = in.i64();
            Task t = find(user, ids[i]);
            Out d = new Out().i32(t == null ? 1 : 0).str(t == null ? "no such task" : "").i64(ids[i]);
            if (t == null) {
                t = new Task();
            }
            d.str(t.name).i32(t.download_status).i64(t.filesize).i32(t.filetype).i32(0).i32(t.download_status == 2 ? 100 : 0)
                    .i32(0).str(t.url).str("").str("").str(t.cid).str(t.gcid).i32(30 * 24 * 3600).i32(0)
                    .list(new ArrayList<>()).str(t.url).i64(t.commit_time).i64(t.filetype);
            details.add(d);
            indexes.add(new Out().i32(0).i64(ids[i]).str(t.gcid).i32(0).str(t.cid).i64(t.filesize).str("").str("").i32(0)
                    .str("").str("").str("").i32(0).i32(0).i32(0).i32(0).str(suffix(t.name)).i32(0).i32(0).i32(0).i32(0));
        }
        Out reply = new Out().list(details).i16(0).i32(n);
        for (long id : ids) {
            reply.i64(id);
        }
        return reply.list(indexes);
    }

    private static String suffix(String name) {
        return name == null ? "" : name.substring(name.lastIndexOf('.') + 1);
    }

    private static Out btDetails(In in) {
        in.str();
        long user = in.i64();
        List<Out> details = new ArrayList<>();
        for (int i = 0, n = in.i32(); i < n; i++) {
            long id = in.i64();
            Task t = find(user, id);
            if (t == null) {
                details.add(new Out().i64(id).i32(1).str("no such task"));
            } else {
                details.add(new Out().i64(id).i32(0).str("").i32(t.download_status).i32(0).i32(100).i32(0)
                        .i64(t.commit_time).str(t.name).i64(t.filesize).i32(30 * 24 * 3600).str(t.url).i64(0).i32(0));
            }
        }
        return new Out().list(details).i16(0);
    }

    private static Out btFiles(In in) {
        long user = auth(in);
        Task main = find(user, in.i64());
        in.i32();
        in.i32(); // type
        int offset = in.i32();
        int max = in.i32();
        if (main == null || !main.bt) {
            return new Out().i32(1).str("no such BT task");
        }
        List<Task> files = main.children;
        List<Out> page = new ArrayList<>();
        for (Task c : files.subList(Math.min(offset, files.size()), Math.min(files.size(), offset + Math.max(0, max)))) {
            page.add(new Out().i64(c.taskid).i64(c.filesize).i32(c.filetype).str(c.cid).str(c.gcid).str(c.name)
                    .i32(c.download_status).i32(0).i32(100).i32(0).i64(30 * 24 * 3600).str(c.url).str(c.url).str("").str("")
                    .i32(1).i32(0).str("").i32(0));
        }
        return new Out().i32(0).str("").i32(files.size()).i32(offset).list(page);
    }

    private static synchronized Out delete(In in) {
        long user = auth(in);
        int flag = in.i8();
        List<Out> results = new ArrayList<>();
        for (int i = 0, n = in.i32(); i < n; i++) {
            long id = in.i64();
            Task t = find(user, id);
            boolean ok = t != null && flag == 2 && t.delete_time == 0;
            if (ok) {
                t.delete_time = System.currentTimeMillis() / 1000;
            }
            results.add(new Out().i32(ok ? 0 : 1).str(ok ? "" : "no such task").i64(id));
        }
        return new Out().list(results).i32(0).str("");
    }

    /** Reads a package body. */
    static final class In {
        final ByteBuffer buf;

        In(byte[] data) {
            buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        }

        int i8() {
            return buf.get();
        }

        int i16() {
            return buf.getShort();
        }

        int i32() {
            return buf.getInt();
        }

        long i64() {
            return buf.getLong();
        }

        String str() {
            byte[] b = new byte[i32()];
            buf.get(b);
            return new String(b, GB);
        }
    }

    /** Writes a package body. */
    static final class Out {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        private Out put(int size, long v) {
            out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array(), 0, size);
            return this;
        }

        Out i8(int v) {
            return put(1, v);
        }

        Out i16(int v) {
            return put(2, v);
        }

        Out i32(long v) {
            return put(4, v);
        }

        Out i64(long v) {
            return put(8, v);
        }

        Out str(String s) {
            return block(s == null ? new byte[0] : s.getBytes(GB));
        }

        Out block(byte[] b) {
            i32(b.length);
            out.write(b, 0, b.length);
            return this;
        }

        Out list(List<Out> items) {
            i32(items.size());
            for (Out item : items) {
                block(item.bytes());
            }
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
