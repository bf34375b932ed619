/*
 * Checks the history screen in two states, first showing only local play records when logged out,
 * then the online records once logged in, and the opening of the detail page from a cell. The
 * second test uses the menu to delete a checked record and then to clear all records, and checks
 * both the records server stub and the local PlayRecordDao. A last menu item opens the search
 * screen. The open helper builds the activity and waits until its loading view is gone before
 * anything is read.
 */
package com.alnolia.tv.user;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.tv.detail.DetailActivity;
import com.alnolia.tv.search.SearchActivity;
import com.cyvolio.kankan.tv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.RecordsServer;
import stubs.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    /**
     * Application context used to open the local play record store.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SignInServer.start();
        RecordsServer.start();
    }

    @After
    public void tearDown() {
        UserTests.logout();
    }

    /**
     * Builds a new HistoryActivity and waits until its loading view is gone, so the grid holds the
     * loaded records when it returns.
     */
    private static HistoryActivity open() {
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        idleUntil(() -> activity.findViewById(R.id.history_loading).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void showsTheLocalRecordsOrTheOnlineOnesAndOpensOne() {
        // The record is saved before any login, so the first grid can show only what is stored
        // locally: one record.
        PlayRecord local = new PlayRecord();
        local.movieid = 301;
        local.movietitle = "快乐星期六";
        local.devicetype = "tv";
        local.resolution = "";
        new PlayRecordDao(app).save(local);
        GridView grid = open().findViewById(R.id.grid_history);
        assertEquals(1, grid.getCount());

        UserTests.login("alice", "alice123");
        HistoryActivity activity = open();
        grid = activity.findViewById(R.id.grid_history);
        // After the login the grid shows three records, and the cell at position 1 is the one
        // checked below.
        assertEquals(3, grid.getCount());
        View cell = grid.getAdapter().getView(1, null, grid);
        assertEquals("大宅门前", ((TextView) cell.findViewById(R.id.movie_title)).getText().toString());
        // "观看至 00:10:00" is the played position of that record, as the history cell shows it.
        assertEquals("观看至 00:10:00", ((TextView) cell.findViewById(R.id.movie_timing)).getText().toString());
        assertEquals("no episode badge in the history", View.INVISIBLE, cell.findViewById(R.id.pursue).getVisibility());

        grid.performItemClick(cell, 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(201, detail.getIntExtra("id", 0));
        // The detail intent carries the record's id 201, type 1 and the referer "101" as a string.
        assertEquals(1, detail.getIntExtra("type", -1));
        assertEquals("101", detail.getStringExtra("referer"));
    }

    @Test
    public void menuDeletesTheCheckedRecordsAndClearsAllHereAndOnline() {
        UserTests.login("alice", "alice123");
        HistoryActivity activity = open();
        GridView grid = activity.findViewById(R.id.grid_history);
        // Menu item 3 comes first, then position 1 is checked, and menu item 1 deletes it, leaving
        // 2 of the 3 records.
        UserTests.menu(activity, 3);
        grid.setItemChecked(1, true);
        UserTests.menu(activity, 1);
        assertEquals(2, grid.getCount());
        // The delete reaches the stub server asynchronously, while the local store already holds 2
        // records.
        idleUntil(() -> UserTests.serverCount(8080) == 2);
        assertEquals(2, new PlayRecordDao(app).getAllRecordsOrdered(true).size());

        UserTests.menu(activity, 4);
        assertEquals(0, grid.getCount());
        // Clearing with menu item 4 empties the grid and shows the no_history view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_history).getVisibility());
        idleUntil(() -> UserTests.serverCount(8080) == 0);
        assertEquals(0, new PlayRecordDao(app).getAllRecordsOrdered(true).size());

        // Menu item 2 starts the search screen.
        UserTests.menu(activity, 2);
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
