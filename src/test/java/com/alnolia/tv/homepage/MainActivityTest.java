/*
 * Drives the main screen on a 1280x720 landscape configuration. Each test begins with start(),
 * which resets the process and waits until the home tab's tiles exist. The tests then check what
 * focus moves, key presses, clicks and broadcasts do to the tab bar, the content frame, the action
 * bar and the activities started. The HomeScreens helpers idle the main looper after each input,
 * so the assertions that follow see the queued work done. tearDown logs out, so a login made by
 * one test does not carry into the next.
 */
package com.alnolia.tv.homepage;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static com.alnolia.tv.homepage.HomeScreens.focused;
import static com.alnolia.tv.homepage.HomeScreens.move;
import static com.alnolia.tv.homepage.HomeScreens.nextStarted;
import static com.alnolia.tv.homepage.HomeScreens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnolia.tv.TvResources;
import com.alnolia.tv.user.UserTests;
import com.alnolia.tv.user.login.LoginManager;
import com.cyvolio.kankan.tv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import stubs.HostApplication;
import stubs.SignInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = TvResources.class)
public class MainActivityTest {
    private MainActivity main;

    /** The main screen with the home tab filled. */
    static MainActivity start() throws Exception {
        // newProcess runs first, so the data singleton is empty and the screen loads its data as
        // on a cold start.
        HomeScreens.newProcess();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() only brings the activity to resumed. The home tiles arrive later, so the wait
        // ends once the metro widget exists and holds at least one child.
        idleUntil(() -> main.getMetroWidget() != null && main.getMetroWidget().getChildCount() > 0);
        return main;
    }

    @Before
    public void setUp() throws Exception {
        main = start();
    }

    @After
    public void tearDown() {
        UserTests.logout();
    }

    private String content() {
        // Asserts that the content frame's fragment view is shown, so an attached but hidden
        // fragment fails. With no fragment in the frame, the call fails on null.
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown.getView().isShown());
        return shown.getClass().getSimpleName();
    }

    @Test
    public void navigationBarMovesAmongTheSixTabs() {
        // The array is indexed by tab. The screen opens on tab 1 with the home button focused.
        // RIGHT then walks tabs 2 to 5 and LEFT walks back from 4 to 0, and each step checks that
        // the index and the shown fragment agree.
        String[] tabs = {"AppsFragment", "HomePageFragment", "HomeChannelFragment", "TopicFragment",
                "UserCenterFragment", "SettingHomeFragment"};
        assertSame(main.findViewById(R.id.home_page), focused(main));
        assertEquals(tabs[1], content());
        for (int tab = 2; tab < tabs.length; tab++) {
            move(main, View.FOCUS_RIGHT);
            assertEquals(tab, main.getCurrentTabIndex());
            assertEquals(tabs[tab], content());
        }
        for (int tab = 4; tab >= 0; tab--) {
            move(main, View.FOCUS_LEFT);
            assertEquals(tab, main.getCurrentTabIndex());
            assertEquals(tabs[tab], content());
        }
    }

    /** UP goes to the bar, an edge tile's LEFT/RIGHT to the next tab, which focuses the tile on the side entered. */
    @Test
    public void focusMovesBetweenTilesBarAndTabs() {
        View home = main.getNaviView();
        // DOWN from the bar focuses the first tile, whose id is 1. UP returns focus to the bar's
        // view.
        move(main, View.FOCUS_DOWN);
        assertEquals(1, focused(main).getId());
        move(main, View.FOCUS_UP);
        assertSame(home, focused(main));

        move(main, View.FOCUS_DOWN);
        move(main, View.FOCUS_LEFT);
        assertEquals(0, main.getCurrentTabIndex());

        main.getNaviFragment().focusItem(1, true, View.FOCUS_LEFT); // from the right, as tab 2's LEFT does
        HomeScreens.idle();
        assertEquals(1, main.getCurrentTabIndex());
        // Entering tab 1 from the right focuses its last tile, whose id equals the child count
        // minus one. Entering from the left, below, focuses tile 1.
        assertEquals(main.getMetroWidget().getChildCount() - 1, focused(main).getId());

        main.getNaviFragment().selectItem(0);
        HomeScreens.idle();
        main.getNaviFragment().focusItem(1, true, View.FOCUS_RIGHT);
        HomeScreens.idle();
        assertEquals(1, focused(main).getId());
    }

    @Test
    public void actionBarShowsClockNetworkUserAndSearch() throws Exception {
        TextView time = (TextView) main.findViewById(R.id.time);
        // The clock text fills in later, so the test waits for it before comparing it with the
        // current time formatted as HH:mm.
        idleUntil(() -> time.getText().length() > 0);
        assertEquals(new SimpleDateFormat("HH:mm", Locale.US).format(new Date()), time.getText().toString());

        ConnectivityManager network = main.getSystemService(ConnectivityManager.class);
        ImageView level = (ImageView) main.findViewById(R.id.network_status);
        // A connected Ethernet network plus the connectivity broadcast sets the status icon's
        // level to 5. Clearing the active network and broadcasting again sets it to 0.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        HomeScreens.idle();
        assertEquals(5, level.getDrawable().getLevel());
        shadowOf(network).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        HomeScreens.idle();
        assertEquals(0, level.getDrawable().getLevel());

        TextView user = (TextView) main.findViewById(R.id.login_tv_username);
        assertEquals(main.getString(R.string.login), user.getText().toString());
        main.findViewById(R.id.login_on_actionbar).performClick();
        assertEquals("com.alnolia.tv.user.login.UserActivity", nextStarted(main));
        SignInServer.start();
        // Once signed in, the button shows the account's display name. A click then opens a dialog
        // whose positive button logs out and restores the login label.
        UserTests.login("alice", "alice123");
        assertEquals("爱丽丝", user.getText().toString());
        user.performClick(); // logged in: asks whether to log out
        Dialog logout = ShadowDialog.getLatestDialog();
        logout.findViewById(R.id.dialog_positive).performClick();
        HomeScreens.idle();
        assertFalse(LoginManager.getInstance().isLoggedIn());
        assertEquals(main.getString(R.string.login), user.getText().toString());

        main.findViewById(R.id.search_on_actionbar).performClick();
        assertEquals("com.alnolia.tv.search.SearchActivity", nextStarted(main));
    }

    @Test
    public void menuOpensSearchFavoritesHistoryAndUserCentre() {
        String[] opens = {"com.alnolia.tv.search.SearchActivity", "com.alnolia.tv.user.FavoriteActivity",
                "com.alnolia.tv.user.HistoryActivity"};
        // The four menu items have consecutive ids starting at 76, and each click closes the
        // popup. The first three items start the listed activities. The fourth starts nothing and
        // switches to tab 4 instead, as the final checks show.
        for (int i = 0; i < 4; i++) {
            press(main, KeyEvent.KEYCODE_MENU);
            PopupWindow menu = shadowOf(main.getApplication()).getLatestPopupWindow();
            assertTrue(menu.isShowing());
            menu.getContentView().findViewById(76 + i).performClick();
            HomeScreens.idle();
            assertFalse(menu.isShowing());
            if (i < 3) {
                assertEquals(opens[i], nextStarted(main));
            }
        }
        assertNull(nextStarted(main));
        assertEquals(4, main.getCurrentTabIndex());
    }

    @Test
    public void backReturnsToHomeThenAsksWhetherToExitAndOkExits() {
        move(main, View.FOCUS_DOWN);
        // The first BACK from a tile only returns focus to the bar and shows no dialog. The second
        // BACK shows the quit dialog.
        press(main, KeyEvent.KEYCODE_BACK);
        assertSame(main.getNaviView(), focused(main));
        assertNull(ShadowDialog.getLatestDialog());
        press(main, KeyEvent.KEYCODE_BACK);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals(main.getString(R.string.quit_info),
                ((TextView) exit.findViewById(R.id.dialog_message)).getText().toString());
        assertFalse(main.isFinishing());
        // The positive click runs with an empty exit handler installed. The finally block puts
        // null back even if the click throws, so no later test inherits the handler.
        HostApplication.exitHandler = () -> { };
        try {
            exit.findViewById(R.id.dialog_positive).performClick();
        } finally {
            HostApplication.exitHandler = null;
        }
        assertTrue(main.isFinishing());
    }
}
