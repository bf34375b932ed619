package stubs.engine;

import com.sun.net.httpserver.HttpExchange;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.HttpStub;

/**
 * Stand-in for the native methods of com.alnolia.mediaserver.MediaServer (libmediaserver_jni): a
 * loopback HTTP server on 127.0.0.1:port. GET /.movies/dirName/fileName serves a download task's
 * file (dirName is the task's directory), GET /absolute/path a local file, GET /http://... relays
 * a remote URL; files answer Range requests.
 */
@Implements(className = "com.alnolia.mediaserver.MediaServer")
public class ShadowMediaServer {

    private static int port;
    private static CountDownLatch running = new CountDownLatch(0);

    @Implementation
    protected static int init(int nPort, String webRoot) {
        port = nPort;
        running = new CountDownLatch(1);
        HttpStub.route("127.0.0.1", nPort, ShadowMediaServer::serve);
        return 0;
    }

    @Implementation
    protected static void run() {
        try {
            running.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected static void fini() {
        running.countDown();
    }

    @Implementation
    protected static int getHttpListenPort() {
        return port;
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private static void serve(HttpExchange exchange) throws IOException {
        String raw = exchange.getRequestURI().getRawPath();
        if (raw.startsWith("/http:") || raw.startsWith("/https:")) {
            String query = exchange.getRequestURI().getRawQuery();
            relay(exchange, raw.substring(1) + (query != null ? "?" + query : ""));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        File file = path.startsWith("/.movies/") ? new File(path.substring("/.movies".length())) : new File(path);
        if (!file.isFile()) {
            HttpStub.send(exchange, 404, "text/plain", "no file " + path);
            return;
        }
        long size = file.length();
        long from = 0;
        long to = size - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.matches()) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, size - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) {
                    to = Math.min(to, Long.parseLong(m.group(2)));
                }
            }
            if (from >= size) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                HttpStub.send(exchange, 416, "text/plain", "");
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        long length = to - from + 1;
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head || length == 0 ? -1 : length);
        if (head) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[64 * 1024];
            for (long left = length; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    private static void relay(HttpExchange exchange, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        int code = connection.getResponseCode();
        for (String header : new String[] {"Content-Type", "Content-Range", "Accept-Ranges"}) {
            String value = connection.getHeaderField(header);
            if (value != null) {
                exchange.getResponseHeaders().set(header, value);
            }
        }
        long length = connection.getContentLengthLong();
        exchange.sendResponseHeaders(code, length == 0 ? -1 : Math.max(length, 0));
        try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
             OutputStream out = exchange.getResponseBody()) {
            if (in != null) {
                in.transferTo(out);
            }
        }
    }
}
