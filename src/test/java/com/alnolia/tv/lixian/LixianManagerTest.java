/*
 * Checks that logging in through the login manager fills both cloud clients' init data with the
 * user's id, session id and jump key, and that logging out clears that data. It also checks that a
 * task-detail request whose every fetch fails reports a nonzero error code. Each test calls start,
 * which resets the singletons so a fresh cloud manager binds to this test's application, then
 * login, which waits until the login manager reports a signed-in user.
 */
package com.alnolia.tv.lixian;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.user.login.User;
import com.cyvolio.common.lixian.XLLX_INITDATA;
import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.lixian.XLLixianTaskManager;
import com.cyvolio.common.lixian.XLLixianUtil;
import com.cyvolio.common.lixian.base.XLLixianRequestHandler;
import com.cyvolio.common.lixian.request.XLLixianGetLixianTaskInfo;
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
        // The stub sign-in server is started before the cloud manager is built.
        SignInServer.start();
        Field instance = LixianManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The private static singleton is nulled by reflection so init builds a new manager
        // instead of returning the one an earlier test made.
        instance.set(null, null);
        YunboSessionManager.instance = null;
        return LixianManager.init(RuntimeEnvironment.getApplication());
    }

    static void login(String name, String password) throws InterruptedException {
        LoginManager.getInstance().login(name, password, false);
        // Login finishes asynchronously, so the loopers are driven until the manager reports a
        // user.
        idleUntil(() -> LoginManager.getInstance().isLoggedIn());
    }

    @Test
    public void loginStartsBothCloudClientsAndLogoutStopsThem() throws Exception {
        start();
        login("alice", "alice123");
        User user = LoginManager.getInstance().getUser();
        XLLX_INITDATA lixian = XLLixianUtil.getInstance().getInitData();
        // Alice's account is expected to carry id 10001 in both clients.
        assertEquals(10001, lixian.userId);
        assertEquals(user.sessionId, lixian.userSessionId);
        assertEquals(user.jumpKey, lixian.userJumpKey);
        assertEquals(10001, XLYunboUtil.getInstance().getInitData().userId);
        assertEquals(user.sessionId, XLYunboUtil.getInstance().getInitData().userSessionId);

        LoginManager.getInstance().logout();
        // Only the Yunbo client is polled; the Lixian data is then expected to be cleared already.
        idleUntil(() -> XLYunboUtil.getInstance().getInitData() == null);
        assertNull(XLLixianUtil.getInstance().getInitData());
    }

    @Test
    public void detailsThatAllFailAreReportedAsAFailureNotAnEmptyList() throws Exception {
        start();
        login("alice", "alice123");
        XLLixianGetLixianTaskInfo details = new XLLixianGetLixianTaskInfo();
        details.initTask(new XLLixianTask[] { XLLixianTaskManager.createTask(1001, 0),
                XLLixianTaskManager.createTask(3001, XLLixianTaskManager.RES_TYPE_BT) });
        // MIN_VALUE marks "no report yet", so any code the listener delivers, including 0, ends
        // the wait.
        int[] reported = { Integer.MIN_VALUE };
        details.attachListener(new XLLixianListener() {
            @Override
            public boolean OnUpdateLixianTasksDetail(int errcode, String errdesc, int requestId, XLLixianTask[] tasks,
                    Object userData) {
                reported[0] = errcode;
                return false;
            }
        });
        String cloud = XLLixianRequestHandler.serverUrl;
        // Port 1 on localhost refuses connections, so every detail fetch for both tasks fails;
        // serverUrl is static, hence the finally that restores it for later tests.
        XLLixianRequestHandler.serverUrl = "http://localhost:1/";
        try {
            details.commitTask();
            idleUntil(() -> reported[0] != Integer.MIN_VALUE);
        } finally {
            XLLixianRequestHandler.serverUrl = cloud;
        }
        // A total failure must surface as a nonzero code rather than 0 with an empty task list.
        assertNotEquals(0, reported[0]);
    }
}
