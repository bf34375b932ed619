/*
 * Checks the two ways to log in on the user screen. In the form, an empty password gives a toast,
 * a wrong one gives an error toast while the screen stays open, and the right one logs in and
 * finishes the screen. In the phone path, the screen shows a login address and a QR image and
 * starts LocalWebService. The test starts that service itself, fetches its login page and posts
 * the credentials with the password as MD5, then checks that the app is logged in and the screen
 * has finished.
 */
package com.alnolia.tv.user.login;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.tv.user.UserTests;
import com.alnolia.tv.webserver.LocalWebService;
import com.cyvolio.common.encrypt.MD5;
import com.cyvolio.kankan.tv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.RecordsServer;
import stubs.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    private UserActivity activity;

    @Before
    public void setUp() {
        SignInServer.start();
        RecordsServer.start();
        // A new UserActivity is built for each test, and both servers are started before it so
        // that its first requests find them.
        activity = Robolectric.buildActivity(UserActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        UserTests.logout();
    }

    @Test
    public void formLogsInAndSaysWhatIsWrong() {
        EditText account = activity.findViewById(R.id.account);
        EditText password = activity.findViewById(R.id.password);
        account.setText("alice");
        // With no password typed, the form shows "请输入密码", and the main looper is idled so the
        // toast is posted.
        activity.findViewById(R.id.login_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        password.setText("wrong");
        // loginBy waits until the login attempt is over, so the error toast is already set when it
        // is read.
        UserTests.loginBy(() -> activity.findViewById(R.id.login_submit).performClick());
        assertEquals("用户名或者密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        password.setText("alice123");
        UserTests.loginBy(() -> activity.findViewById(R.id.login_submit).performClick());
        assertTrue(LoginManager.getInstance().isLoggedIn());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneLogsInThroughTheTvsOwnPage() throws Exception {
        TextView hint = activity.findViewById(R.id.login_tv_desc);
        // The address is written into the hint after the web server's port is known, so the hint
        // is polled until it holds "/login".
        idleUntil(() -> hint.getText().toString().contains("/login"));
        assertNotNull(((ImageView) activity.findViewById(R.id.qrimg)).getDrawable());
        // The port is taken from the shown address, but the request goes to the loopback address,
        // so the host the screen shows does not matter.
        Matcher url = Pattern.compile("http://\\S+:(\\d+)/login").matcher(hint.getText());
        assertTrue(url.find());
        String page = "http://127.0.0.1:" + url.group(1) + "/login";

        // the system starts the service the screen asked for
        Intent started;
        // The screen may ask for more than one service, and started services are dequeued in order
        // until the LocalWebService intent is found.
        do {
            started = shadowOf(activity).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(LocalWebService.class.getName()));
        // Robolectric only records the start request, so the service is created and given its
        // start command here to open its server.
        Robolectric.buildService(LocalWebService.class, started).create().startCommand(0, 1);
        String form = null;
        // The server may not be listening yet: up to 200 attempts 50 ms apart, about 10 seconds,
        // until the page is read.
        for (int i = 0; i < 200 && form == null; i++) {
            try {
                form = http(page, null);
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        assertTrue(form.contains("name=\"password\""));

        // The post runs on another thread, so the main looper can be idled while the request waits
        // for its reply.
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
            try {
                // The password is sent as its MD5 value, as the page's form would send it.
                return http(page, "username=alice&password=" + MD5.encrypt("alice123"));
            } catch (IOException e) {
                return e.toString();
            }
        });
        idleUntil(answer::isDone);
        assertTrue(answer.get(), answer.get().contains("登录成功"));
        assertTrue(LoginManager.getInstance().isLoggedIn());
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends a POST of form when form is given, and a GET otherwise, and returns the body as UTF-8;
     * getInputStream throws an IOException on an error status.
     */
    private static String http(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
