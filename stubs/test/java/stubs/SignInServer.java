package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the sign-in service (an outside server, not rebuilt): login.member.example:80.
 * It knows the accounts in stubs/data/signin/accounts.txt and the sessions it has handed out.
 * Requests are form POSTs to /login (username, password as MD5 hex), /activate and /userinfo
 * (userid, sessionid), /logout; answers are {"errorCode":n,"errorDesc":"..","userinfo":{..}}
 * with 0 ok, 2 unknown user, 3 wrong password or session.
 */
public final class SignInServer {

    private static final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    /** session id -> user name */
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();

    private SignInServer() {
    }

    public static synchronized void start() {
        try {
            for (String line : Files.readAllLines(Paths.get("stubs/data/signin/accounts.txt"))) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    String[] f = line.trim().split("\\s+");
                    accounts.put(f[1], f);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        HttpStub.route("login.member.example", 80, SignInServer::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = HttpStub.parse(new String(HttpStub.body(exchange), StandardCharsets.UTF_8));
        String command = exchange.getRequestURI().getPath().substring(1);
        String answer;
        if (command.equals("login")) {
            String[] account = accounts.get(String.valueOf(form.get("username")));
            if (account == null) {
                answer = error(2, "no such user");
            } else if (!md5(account[2]).equals(form.get("password"))) {
                answer = error(3, "wrong password");
            } else {
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.put(session, account[1]);
                answer = userInfo(account, session);
            }
        } else if (command.equals("activate") || command.equals("userinfo") || command.equals("logout")) {
            String session = String.valueOf(form.get("sessionid"));
            String[] account = accounts.get(String.valueOf(sessions.get(session)));
            if (account == null || !account[0].equals(form.get("userid"))) {
                answer = error(3, "invalid session");
            } else if (command.equals("logout")) {
                sessions.remove(session);
                answer = error(0, "");
            } else {
                answer = userInfo(account, session);
            }
        } else {
            answer = error(1, "unknown command " + command);
        }
        HttpStub.send(exchange, 200, "application/json; charset=utf-8", answer);
    }

    private static String userInfo(String[] a, String session) {
        return "{\"errorCode\":0,\"userinfo\":{\"UserID\":\"" + a[0] + "\",\"SessionID\":\"" + session
                + "\",\"UserName\":\"" + a[1] + "\",\"NickName\":\"" + a[3] + "\",\"UserNewNo\":\"" + a[0]
                + "\",\"JumpKey\":\"jk" + session.substring(0, 8) + "\",\"IsVip\":\"" + a[4] + "\"}}";
    }

    private static String error(int code, String desc) {
        return "{\"errorCode\":" + code + ",\"errorDesc\":\"" + desc + "\"}";
    }

    private static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
