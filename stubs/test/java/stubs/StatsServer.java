package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the statistics server (an outside server, not rebuilt): stats.example:80. A report
 * comes as GET /?u=&lt;report name&gt;&amp;u0=...&amp;uN=...; the server records every request and
 * answers 304 to a report it takes, as the app expects. A request without a report name, or with
 * its values not numbered u0, u1, ... in order, is refused with 400.
 */
public final class StatsServer {

    private static final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());

    private StatsServer() {
    }

    public static synchronized void start() {
        HttpStub.route("stats.example", 80, StatsServer::handle);
    }

    /** The requests received so far, oldest first, each as its query's name/value pairs. */
    public static List<Map<String, String>> received() {
        return received;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> report = HttpStub.query(exchange);
        received.add(report);
        int i = 0;
        for (String key : report.keySet()) {
            if (!key.equals(i == 0 ? "u" : "u" + (i - 1))) {
                HttpStub.send(exchange, 400, "text/plain", "bad report field " + key);
                return;
            }
            i++;
        }
        if (i == 0) {
            HttpStub.send(exchange, 400, "text/plain", "no report");
            return;
        }
        HttpStub.send(exchange, 304, "text/plain", "");
    }
}
