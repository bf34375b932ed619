/*
 * Drives SearchActivity against the content server. A key of the on-screen keyboard is found by
 * its label and clicked, and the test pauses after each key. The flipper's displayed child shows
 * which panel is up: 0 for an empty query, 1 for results, 2 for no result. Results arrive a page
 * at a time. A result or a hot word opens DetailActivity with the title's id and the referer 102,
 * and nothing opens if the screen is gone before the lookup answers.
 */
package com.alnolia.tv.search;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnolia.tv.detail.DetailActivity;
import com.cyvolio.kankan.tv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.ContentServer;

/** Search: hot words, initials typed on the on-screen keyboard, results paged from the server. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    /**
     * The controller is kept so a test can run the activity through pause, stop and destroy.
     */
    private ActivityController<SearchActivity> controller;
    private Activity search;

    @Before
    public void setUp() {
        ContentServer.start();
        controller = Robolectric.buildActivity(SearchActivity.class).setup();
        search = controller.get();
    }

    private void type(String label) {
        // Walks each row of the keyboard; every child of a row is cast to Button.
        ViewGroup keyboard = (ViewGroup) search.findViewById(R.id.keyboard);
        for (int row = 0; row < keyboard.getChildCount(); row++) {
            ViewGroup keys = (ViewGroup) keyboard.getChildAt(row);
            for (int i = 0; i < keys.getChildCount(); i++) {
                if (((Button) keys.getChildAt(i)).getText().toString().equals(label)) {
                    keys.getChildAt(i).performClick();
                    // the next key comes as a remote's does, not before the search this one started is under way
                    idleUntil(() -> sleep(100));
                    return;
                }
            }
        }
        throw new AssertionError("no key " + label);
    }

    /**
     * Returns true so it can serve as an idleUntil condition; an interruption is rethrown
     * unchecked because the lambda cannot throw a checked exception.
     */
    private static boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private int shown() {
        ViewFlipper flipper = (ViewFlipper) search.findViewById(R.id.search_flipper);
        return flipper.getDisplayedChild();
    }

    private String result(int position) {
        GridView grid = (GridView) search.findViewById(R.id.search_result);
        // Reads the title from the grid's MovieAdapter rather than from the row view.
        return ((MovieAdapter) grid.getAdapter()).getMovie(position).title;
    }

    @Test
    public void typedInitialsPageThroughTheResultsAndAResultOpensItsDetail() {
        GridView grid = (GridView) search.findViewById(R.id.search_result);
        type("Z");
        type("X");
        idleUntil(() -> grid.getCount() > 0);
        assertEquals("ZX", ((TextView) search.findViewById(R.id.search)).getText().toString());
        assertEquals(1, shown());
        // The first page holds 24 results; selecting position 23 fetches the second page, which
        // brings 6 more for 30.
        assertEquals(24, grid.getCount());
        // the last result in view asks for the next page, once
        grid.setSelection(23);
        idleUntil(() -> grid.getCount() == 30);
        for (int i = 0; i < 30; i++) {
            // Titles numbered 01 to 30 in order show the pages joined with no gap or repeat.
            assertEquals(String.format("资讯快报%02d", i + 1), result(i));
        }
        // Position 2 opens the detail of id 513.
        grid.performItemClick(null, 2, 0);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(513, detail.getIntExtra("id", 0));
        assertEquals("102", detail.getStringExtra("referer"));
    }

    @Test
    public void deleteClearAndNoResult() {
        ViewGroup hot = (ViewGroup) search.findViewById(R.id.predicatelayout);
        // Waiting for the eight hot words makes sure the initial load is done before typing.
        idleUntil(() -> hot.getChildCount() == 8);
        type("S");
        type("H");
        type("M");
        GridView grid = (GridView) search.findViewById(R.id.search_result);
        // SHM yields one result, and Delete drops the last initial, so SH yields two. Adding 9
        // leads to panel 2, no result.
        idleUntil(() -> grid.getCount() == 1);
        assertEquals("深海迷踪", result(0));
        type("删除");
        idleUntil(() -> grid.getCount() == 2);
        assertEquals("SH", ((TextView) search.findViewById(R.id.search)).getText().toString());
        type("9");
        idleUntil(() -> shown() == 2);
        type("清空");
        // Clear empties the query and returns to panel 0 with no wait.
        assertEquals("", ((TextView) search.findViewById(R.id.search)).getText().toString());
        assertEquals(0, shown());
    }

    @Test
    public void aHotWordOpensTheDetailOfItsTitle() {
        ViewGroup hot = (ViewGroup) search.findViewById(R.id.predicatelayout);
        idleUntil(() -> hot.getChildCount() == 8);
        assertEquals("星际远航", ((Button) hot.getChildAt(0)).getText().toString());
        hot.getChildAt(0).performClick();
        idleUntil(() -> shadowOf(search).peekNextStartedActivity() != null);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(101, detail.getIntExtra("id", 0));
        assertEquals("102", detail.getStringExtra("referer"));
    }

    @Test
    public void leavingBeforeAHotWordsTitleIsFoundOpensNothing() {
        ViewGroup hot = (ViewGroup) search.findViewById(R.id.predicatelayout);
        idleUntil(() -> hot.getChildCount() == 8);
        hot.getChildAt(0).performClick();
        // The activity is destroyed right after the click, before the title lookup answers.
        controller.pause().stop().destroy();
        // the lookup's answer comes after the screen is gone
        idleUntil(() -> sleep(500));
        idleUntil(() -> true);
        // No detail intent may have been started by the late answer.
        assertNull(shadowOf(search).getNextStartedActivity());
    }
}
