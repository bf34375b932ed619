package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the two IP location servers (outside servers, not rebuilt), both on port 80:
 * geo.example/country/ip.js answers "var kkarea = 1;" to a caller in the served region (cn) and
 * "var kkarea = 0;" to any other; ip.example/tbl/get_status_xml.php answers an XML status whose
 * country element carries the caller's country code. Every caller here is this machine, which
 * stands in the country set by setCountry (cn unless a test says otherwise). The paths asked for
 * are recorded as host + path.
 */
public final class GeoServer {

    private static final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private static volatile String country = "cn";

    private GeoServer() {
    }

    public static synchronized void start() {
        HttpStub.route("geo.example", 80, GeoServer::handle);
        HttpStub.route("ip.example", 80, GeoServer::handle);
    }

    /** The requests taken so far, oldest first, as host + path. */
    public static List<String> received() {
        return received;
    }

    /** Places this machine in the country with the given two-letter code. */
    public static void setCountry(String code) {
        country = code;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        received.add(host + path);
        if (path.equals("/country/ip.js")) {
            HttpStub.send(exchange, 200, "application/javascript",
                    "var kkarea = " + ("cn".equals(country) ? 1 : 0) + ";");
        } else if (path.equals("/tbl/get_status_xml.php")) {
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            HttpStub.send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<status>"
                    + "<ip value=\"" + ip + "\"/><country value=\"" + country + "\"/></status>");
        } else {
            HttpStub.send(exchange, 404, "text/plain", "no such page " + path);
        }
    }
}
