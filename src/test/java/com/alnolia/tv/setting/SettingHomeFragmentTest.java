/*
 * Exercises the settings tab of the main screen: setUp starts the sign-in and records stubs,
 * builds the activity, selects navigation item 5 and idles the main looper so the tab's views
 * exist. Tests click tiles by numeric view id and read the next started activity, check that the
 * nickname and login labels follow login and logout, that clearing the cache shows a toast, and
 * that a tab already left no longer updates. tearDown logs out so the shared login state does not
 * carry into the next test.
 */
package com.alnolia.tv.setting;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.tv.appstore.AppStoreActivity;
import com.alnolia.tv.homepage.MainActivity;
import com.alnolia.tv.user.UserTests;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.user.login.UserActivity;
import com.cyvolio.kankan.tv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.RecordsServer;
import stubs.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingHomeFragmentTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        SignInServer.start();
        RecordsServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 5 is the tab whose tiles and labels these tests read.
        activity.getNaviFragment().selectItem(5);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // LoginManager is reached through getInstance, so a login left behind would change the
        // next test's starting labels.
        UserTests.logout();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a tile and returns the class name of the activity it started; if the click started
     * nothing, getNextStartedActivity returns null and this throws.
     */
    private String opened(int tile) {
        activity.findViewById(tile).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void loginTileLogsInAndOutAndTheScreensFollow() {
        assertEquals("未登录", text(R.id.nickname));
        // While signed out, tile 2111 opens the login screen.
        assertEquals(UserActivity.class.getName(), opened(2111));

        UserTests.login("alice", "alice123");
        assertEquals("爱丽丝", text(R.id.nickname));
        assertEquals("点击注销", text(R.id.login_tip));
        assertEquals("爱丽丝", text(R.id.login_tv_username));

        // While signed in, the same tile opens a confirmation dialog instead, and its positive
        // button logs out.
        activity.findViewById(2111).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_positive).performClick();
        // Idling runs the logout callbacks that reset the labels checked below.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LoginManager.getInstance().isLoggedIn());
        assertFalse("the password is forgotten", LoginManager.getInstance().hasSavedCredentials());
        assertEquals("未登录", text(R.id.nickname));
        assertEquals("点击登录", text(R.id.login_tip));
        // Play records are cleared off the main thread, so the database is polled until empty.
        idleUntil(() -> new PlayRecordDao(activity).getAllRecordsOrdered(true).isEmpty());
    }

    @Test
    public void tilesOpenTheirScreensAndClearTheCache() {
        assertTrue(text(R.id.current_version).contains("1.0"));
        assertEquals(SettingActivity.class.getName(), opened(2113));
        assertEquals(DeclareActivity.class.getName(), opened(2114));
        assertEquals(AppStoreActivity.class.getName(), opened(2116));
        activity.findViewById(2115).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("缓存清除成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLeftSettingsTabNoLongerFollowsTheLogin() {
        // The nickname view is captured before switching to tab 4; after login it must still read
        // the signed-out text.
        TextView nickname = (TextView) activity.findViewById(R.id.nickname);
        activity.getNaviFragment().selectItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        UserTests.login("alice", "alice123");
        assertEquals("未登录", nickname.getText().toString());
    }
}
