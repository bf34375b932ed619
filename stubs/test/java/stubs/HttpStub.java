package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in plumbing for the outside servers: one HTTP server per port on every address of this
 * machine (as a real server is, so that the app's free-port search sees the port taken), shared by
 * every stand-in, routing each request by its Host header (stubs/hosts maps the code's host
 * names to this machine). The routes live in a JVM-wide map, so that Robolectric sandboxes that
 * load this class again still reach the one server bound to a port.
 */
public final class HttpStub {

    private HttpStub() {
    }

    /** Serves requests for {@code host} on {@code port} with {@code handler}. */
    public static synchronized void route(String host, int port, HttpHandler handler) {
        routes().put(host.toLowerCase() + ":" + port, handler);
        Map<Object, Object> props = System.getProperties();
        String key = "stubs.http.server." + port;
        if (props.get(key) == null) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(port), 50);
                final int p = port;
                server.createContext("/", exchange -> dispatch(exchange, p));
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-http-" + p);
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
                props.put(key, server);
            } catch (IOException e) {
                throw new IllegalStateException("cannot bind port " + port, e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, HttpHandler> routes() {
        Map<Object, Object> props = System.getProperties();
        synchronized (props) {
            Object map = props.get("stubs.http.routes");
            if (map == null) {
                map = new ConcurrentHashMap<String, HttpHandler>();
                props.put("stubs.http.routes", map);
            }
            return (Map<String, HttpHandler>) map;
        }
    }

    private static void dispatch(HttpExchange exchange, int port) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        HttpHandler handler = routes().get(host + ":" + port);
        try {
            if (handler == null) {
                send(exchange, 404, "text/plain", "no stand-in for " + host + ":" + port);
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** The query string's parameters, decoded, in order. */
    public static Map<String, String> query(HttpExchange exchange) {
        return parse(exchange.getRequestURI().getRawQuery());
    }

    /** Parses {@code a=1&b=2} (form or query) into a map. */
    public static Map<String, String> parse(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The request body. */
    public static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean empty = body.length == 0 || code == 304 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
