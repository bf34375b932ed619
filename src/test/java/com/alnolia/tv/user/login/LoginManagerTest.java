/*
 * Checks LoginManager through its listener: a login keeps the user's details and saved
 * credentials, and a new manager from init logs in again with them. Failed logins report a code to
 * the listener, 1 for a refused name or password and 2 when the sign-in host answers with a server
 * error. The listener writes its events into a list that the test compares at the end.
 */
package com.alnolia.tv.user.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alnolia.tv.user.UserTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.HttpStub;
import stubs.RecordsServer;
import stubs.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

    /**
     * Events from the listener, in the order they arrive, for example "failed 1".
     */
    private final List<String> events = new ArrayList<>();

    /**
     * onLoginStart records nothing, so the list holds only outcomes and logouts.
     */
    private final LoginManager.LoginListener listener = new LoginManager.LoginListener() {
        public void onLoginStart() {
        }

        public void onLoginFailed(int code) {
            events.add("failed " + code);
        }

        public void onLoginSuccess() {
            events.add("success");
        }

        public void onLogout() {
            events.add("logout");
        }
    };

    @Before
    public void setUp() {
        SignInServer.start();
        RecordsServer.start();
        // The listener is added to the shared manager before any login, so no event is missed.
        LoginManager.getInstance().addListener(listener);
    }

    @After
    public void tearDown() {
        UserTests.logout();
    }

    @Test
    public void rememberedLoginLogsInAgainWhenTheAppStarts() {
        UserTests.login("alice", "alice123");
        LoginManager manager = LoginManager.getInstance();
        assertTrue(events.contains("success"));
        assertEquals("爱丽丝", manager.getUser().nickName);
        assertEquals("10001", manager.getUser().id);
        // A successful login saves the credentials that the restart below uses.
        assertTrue(manager.hasSavedCredentials());

        // the next start of the app: a new manager logs in with the saved name and MD5 password
        Context app = RuntimeEnvironment.getApplication();
        // init makes a new manager, and with saved credentials it logs in by itself; loginBy waits
        // for that login and its syncs.
        UserTests.loginBy(() -> LoginManager.init(app));
        LoginManager again = LoginManager.getInstance();
        assertTrue(again.isLoggedIn());
        assertEquals("alice", again.getAccountName());
        assertEquals("10001", again.getUser().id);
    }

    @Test
    public void loginErrorsSayWhatFailed() {
        LoginManager manager = LoginManager.getInstance();
        UserTests.login("alice", "wrong");
        UserTests.login("nobody", "alice123");
        assertFalse(manager.isLoggedIn());
        // After a refused login, hasSavedCredentials is false.
        assertFalse("a refused password is forgotten", manager.hasSavedCredentials());

        // Every request to the sign-in host now gets status 500, which the manager reports as code
        // 2.
        HttpStub.route("login.member.example", 80, exchange -> HttpStub.send(exchange, 500, "text/plain", "down"));
        UserTests.login("alice", "alice123");
        assertFalse(manager.isLoggedIn());
        // The two refused logins give code 1 and the server error gives code 2; no success or
        // logout event is in the list.
        assertEquals("[failed 1, failed 1, failed 2]", events.toString());
    }
}
