/*
 * Drives LiXianActivity through its entry gates and the task grid. setUp resets the task servers
 * and gets a LixianManager from LixianManagerTest. open() builds the activity and runs 600 ms of
 * main-looper time. The page under test is whatever fragment sits in fl_content. Without a login,
 * the screen starts UserActivity for a result. Otherwise it shows the intro, the PIN page or the
 * task list, depending on the manager's state. The tests type PINs, click cells and page the grid.
 * The grid checks poll with idleUntil until the expected count appears.
 */
package com.alnolia.tv.lixian;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alnolia.tv.BrowseTests;
import com.alnolia.tv.player.PlayerActivity;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.user.login.UserActivity;
import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.lixian.base.XLLixianRequestHandler;
import com.cyvolio.kankan.tv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;

import stubs.LixianServer;
import stubs.YunboServer;

/** The cloud screen: its gate, the task grid, its menu and cloud play, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LiXianActivityTest {

    private LixianManager manager;
    private LiXianActivity activity;
    private ActivityController<LiXianActivity> controller;

    @Before
    public void setUp() throws Exception {
        YunboServer.start();
        LixianServer.reset();
        manager = LixianManagerTest.start();
    }

    private void open() {
        controller = Robolectric.buildActivity(LiXianActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        // Advances the main looper's clock by 600 ms, so posts delayed within that window run as
        // well as those already due.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_content);
    }

    /**
     * Waits until the page is the task list, its grid exists and it holds exactly the given count,
     * then returns the grid. A count of 50 versus 54 therefore tells the first page apart from the
     * fully loaded list.
     */
    private GridView grid(int count) throws InterruptedException {
        idleUntil(() -> page() instanceof LixianTasksFragment && ((LixianTasksFragment) page()).gridView != null
                && ((LixianTasksFragment) page()).gridView.getCount() == count);
        return ((LixianTasksFragment) page()).gridView;
    }

    /**
     * A linear search by task id. It returns -1 when the grid lacks the task, which the tests use
     * to prove a task was removed.
     */
    private static int position(GridView grid, long taskId) {
        for (int i = 0; i < grid.getCount(); i++) {
            if (((XLLixianTask) grid.getItemAtPosition(i)).getTaskId() == taskId) {
                return i;
            }
        }
        return -1;
    }

    private static void click(GridView grid, int position) {
        // The cell's view comes from the adapter, so an item that has not been laid out can still
        // be clicked. The position doubles as the id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    private void type(String digits) {
        for (char c : digits.toCharArray()) {
            // Each character picks its button by c - '0', so "1234" clicks bt_1 to bt_4. Only the
            // digits 0 to 9 are accepted.
            page().getView().findViewById(new int[] { R.id.bt_0, R.id.bt_1, R.id.bt_2, R.id.bt_3, R.id.bt_4, R.id.bt_5, R.id.bt_6,
                    R.id.bt_7, R.id.bt_8, R.id.bt_9 }[c - '0']).performClick();
        }
        idle();
    }

    private String title() {
        return ((TextView) page().getView().findViewById(R.id.tv_title)).getText().toString();
    }

    /** Logged in and past the intro: the task grid with its first page. */
    private GridView openTaskGrid() throws Exception {
        LixianManagerTest.login("alice", "alice123");
        // Marking the intro as done skips LixianInitFragment, so the screen goes straight to the
        // grid's first 50 tasks.
        manager.setLixianInited(true);
        open();
        return grid(50);
    }

    @Test
    public void withoutLoginTheLoginScreenOpensAndLeavingItClosesTheCloudScreen() throws Exception {
        open();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertEquals(UserActivity.class.getName(), login.intent.getComponent().getClassName());
        // The mask keeps the low 16 bits, which hold the request code even when a support fragment
        // started the activity. Returning result code 3 then finishes the cloud screen.
        assertEquals(1000, login.requestCode & 0xffff);
        shadow.receiveResult(login.intent, 3, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstVisitShowsTheIntroThenTheGridPagedAtTheEndWithBtFolders() throws Exception {
        LixianManagerTest.login("alice", "alice123");
        open();
        assertTrue(page() instanceof LixianInitFragment);
        page().getView().findViewById(R.id.bt_enter).performClick();
        GridView grid = grid(50);
        assertTrue(manager.isLixianInited());
        // Task 1101 is not on the first page. Selecting the last cell, 49, loads the rest, and the
        // count grows from 50 to 54.
        assertEquals(-1, position(grid, 1101));

        grid.setSelection(49);
        idle();
        grid = grid(54);
        assertEquals(View.VISIBLE, ((View) grid.getParent()).getVisibility());

        // Clicking task 3001 replaces the list with a grid of its four files.
        click(grid, position(grid, 3001));
        idle();
        grid = grid(4);
        assertEquals("Garden Story E01.mp4", ((XLLixianTask) grid.getItemAtPosition(0)).getDetailInfo().taskname);
    }

    @Test
    public void movingDownTheGridLoadsItsLastTasksOnce() throws Exception {
        GridView grid = openTaskGrid();
        assertTrue(grid.requestFocus());
        for (int i = 0; i < 9; i++) { // ten rows of five: the ninth move shows the last row
            BrowseTests.press(grid, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        assertEquals(54, grid.getCount()); // the last four tasks, appended once
    }

    @Test
    public void menuDeletesCheckedTasksAndSetsAndRemovesThePin() throws Exception {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false); // a TV's remote
        GridView grid = openTaskGrid();
        LixianTasksFragment tasks = (LixianTasksFragment) page();
        // Menu action 1301 comes before the clicks on tasks 1001 and 1002. The popup item with id
        // 1300 then deletes both.
        tasks.onMenuAction(1301);
        click(grid, position(grid, 1001));
        click(grid, position(grid, 1002));
        activity.toggleMenu();
        idle();
        View delete = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(1300);
        assertTrue(delete.requestFocus());
        assertNotEquals(activity.getResources().getColor(R.color.menu_item_focused),
                ((TextView) delete.findViewById(R.id.title)).getCurrentTextColor()); // readable on the focus colour
        delete.performClick();
        // The deletion lands later, so the wait is on task 1001 leaving the grid.
        idleUntil(() -> position(tasks.gridView, 1001) == -1);
        assertEquals(-1, position(tasks.gridView, 1002));
        assertEquals(50, tasks.gridView.getCount());

        tasks.onMenuAction(1303);
        idle();
        // The PIN is typed twice, the second time under the confirm title. The manager then holds
        // a PIN and the grid returns.
        type("1234");
        assertEquals(activity.getString(R.string.input_your_password_again), title());
        type("1234");
        assertTrue(manager.hasPrivacyPassword());
        grid(52); // the loader's whole list, all loaded, minus the two deleted

        ((LixianTasksFragment) page()).onMenuAction(1304);
        idle();
        type("1234");
        assertFalse(manager.hasPrivacyPassword());
        grid(52);
    }

    @Test
    public void lockedPinAsksForItSaysWhenWrongAndForgettingLogsOut() throws Exception {
        LixianManagerTest.login("alice", "alice123");
        manager.savePrivacyPassword("1234");
        manager.release();
        open();
        // After release, the next open shows LixianPrivacyFragment instead of the grid.
        assertTrue(page() instanceof LixianPrivacyFragment);
        type("9999");
        // A wrong PIN keeps the page up with the error title. The right PIN opens the grid.
        assertEquals(activity.getString(R.string.lixian_password_error), title());
        type("1234");
        grid(50);

        manager.release();
        activity.finish();
        open();
        // Forgetting the PIN and confirming logs out, clears the PIN and starts UserActivity.
        page().getView().findViewById(R.id.bt_forget).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        idle();
        assertFalse(LoginManager.getInstance().isLoggedIn());
        assertFalse(manager.hasPrivacyPassword());
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void failedRefreshShowsTheErrorAndRetryReloads() throws Exception {
        openTaskGrid();
        controller.pause().stop().destroy(); // a screen left earlier shares the task loader
        open();
        String cloud = XLLixianRequestHandler.serverUrl;
        // The cloud URL points at port 1 on localhost while menu action 1302 runs, so that request
        // fails and the error layout shows. The finally block restores the saved URL before the
        // retry, so reload brings back the 50-task grid.
        XLLixianRequestHandler.serverUrl = "http://localhost:1/";
        try {
            ((LixianTasksFragment) page()).onMenuAction(1302);
            idleUntil(() -> page().getView().findViewById(R.id.ll_error).getVisibility() == View.VISIBLE);
        } finally {
            XLLixianRequestHandler.serverUrl = cloud;
        }
        page().getView().findViewById(R.id.bt_reload).performClick();
        grid(50);
    }

    @Test
    public void clickedVideoPlaysFromItsCloudPlayUrls() throws Exception {
        GridView grid = openTaskGrid();
        click(grid, position(grid, 1001));
        Intent play = null;
        // Polls up to 500 rounds, each running 600 ms of looper time and sleeping 10 ms of real
        // time. That gives at most about 5 s of real waiting, and the loop stops at the first
        // started activity.
        for (int i = 0; i < 500 && play == null; i++) {
            idle();
            Thread.sleep(10);
            play = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(play);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("108", play.getStringExtra("referer"));
        // The click starts exactly one PlayerActivity, with "108" as its referer extra.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
