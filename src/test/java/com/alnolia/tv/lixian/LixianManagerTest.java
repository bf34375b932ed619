package com.alnolia.tv.lixian;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.user.login.User;
import com.cyvolio.common.lixian.XLLX_INITDATA;
import com.cyvolio.common.lixian.XLLixianUtil;
import com.cyvolio.common.yunbo.XLYunboUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stubs.SignInServer;

/** The cloud sessions follow the login. */
@RunWith(RobolectricTestRunner.class)
public class LixianManagerTest {

    /**
     * The cloud manager that this test's application start made listen to its LoginManager: the
     * one an earlier test's start made (a process singleton) is replaced.
     */
    static LixianManager start() throws Exception {
        SignInServer.start();
        // The private static instance is cleared by reflection, so init builds a manager tied to
        // this test's application.
        Field instance = LixianManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The cloud-play session singleton is reset as well, for the same reason.
        YunboSessionManager.instance = null;
        return LixianManager.init(RuntimeEnvironment.getApplication());
    }

    static void login(String name, String password) throws InterruptedException {
        LoginManager.getInstance().login(name, password, false);
        // Login ends asynchronously.
        idleUntil(() -> LoginManager.getInstance().isLoggedIn());
    }

    @Test
    public void loginStartsBothCloudClientsAndLogoutStopsThem() throws Exception {
        start();
        login("alice", "alice123");
        User user = LoginManager.getInstance().getUser();
        XLLX_INITDATA lixian = XLLixianUtil.getInstance().getInitData();
        // Both clients take the same user id, and the session from the logged-in user.
        assertEquals(10001, lixian.userId);
        assertEquals(user.sessionId, lixian.userSessionId);
        assertEquals(user.jumpKey, lixian.userJumpKey);
        assertEquals(10001, XLYunboUtil.getInstance().getInitData().userId);
        assertEquals(user.sessionId, XLYunboUtil.getInstance().getInitData().userSessionId);

        LoginManager.getInstance().logout();
        // Logout clears the clients asynchronously. Once the cloud-play data is gone, the cloud
        // data is already cleared.
        idleUntil(() -> XLYunboUtil.getInstance().getInitData() == null);
        assertNull(XLLixianUtil.getInstance().getInitData());
    }
}
