/*
 * The channel screen is MovieListActivity, opened with a list URL in the "category_info_key"
 * extra. Each "key,value/" path segment of that URL sets a filter, such as type, order or genre.
 * Every test starts the ContentServer stub before it runs and calls recover afterwards, which also
 * undoes a failWith set by a test. Clicks and the filter panel are checked through the intents the
 * shadows record.
 */
package com.alnolia.tv.homepage;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static com.alnolia.tv.BrowseTests.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.alnolia.tv.BrowseTests;
import com.alnolia.tv.detail.DetailActivity;
import com.alnolia.tv.player.PlayerActivity;
import com.cyvolio.kankan.tv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.ContentServer;

/** A channel's movie list: filters from the list URL, the filter panel, paging, and what a click opens. */
@RunWith(RobolectricTestRunner.class)
public class ChannelFragmentTest {
    /**
     * Base list URL; each test appends its own filter segments.
     */
    private static final String LIST = "http://list.pad.video.example/common_mobile_list/act,1/";

    @Before
    public void setUp() {
        ContentServer.start();
    }

    @After
    public void tearDown() {
        ContentServer.recover();
    }

    private static MovieListActivity open(String categoryInfo) {
        Intent intent = new Intent().putExtra("category_info_key", categoryInfo);
        return Robolectric.buildActivity(MovieListActivity.class, intent).setup().get();
    }

    /**
     * Reads titles in adapter order through MovieAdapter.getMovie, so positions match the grid's.
     */
    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((MovieAdapter) grid.getAdapter()).getMovie(i).title);
        }
        return titles;
    }

    @Test
    public void opensOnTheUrlsFiltersAndTheFilterPanelChangesThem() {
        MovieListActivity list = open(LIST + "type,movie/order,score/genre,kehuan/");
        GridView grid = (GridView) list.findViewById(R.id.gv_channel_list);
        idleUntil(() -> grid.getCount() > 0);
        // the URL's order and genre, and the movie channel's feature films
        assertEquals(Arrays.asList("星际远航", "深海迷踪"), titles(grid));
        // The filter label joins the order and genre names with " + ".
        assertEquals("评分 + 科幻", ((TextView) list.findViewById(R.id.movielist_tv_filtergroup)).getText().toString());
        assertEquals(5, ((ViewGroup) list.findViewById(R.id.nav_list)).getChildCount());

        // A null view is enough, because the click is handled by position.
        grid.performItemClick(null, 0, 0);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(101, detail.getIntExtra("id", 0));
        // A detail opened from the channel list carries referer "0".
        assertEquals("0", detail.getStringExtra("referer"));
        // a paid title, and this user is no VIP
        grid.performItemClick(null, 1, 0);
        assertEquals("该影片暂不支持播放", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(shadowOf(list).getNextStartedActivity() == null);

        // MENU on the grid opens the filter panel for result with request code 4096.
        BrowseTests.press(grid, KeyEvent.KEYCODE_MENU);
        Intent panel = started(list, 4096);
        assertEquals(2, panel.getIntExtra("filter_type", -1));
        // genre, area, year, status
        assertEquals(Arrays.asList(1, 0, 0, 1), panel.getIntegerArrayListExtra("filter_index_list"));
        Activity filters = Robolectric.buildActivity(FilterSelectActivity.class, panel).setup().get();
        ViewGroup rows = (ViewGroup) filters.findViewById(R.id.filter_rows);
        ((ViewGroup) ((ViewGroup) rows.getChildAt(0).findViewById(R.id.filter_row_values)).getChildAt(0)).getChildAt(0).requestFocus();
        ((ViewGroup) ((ViewGroup) rows.getChildAt(1).findViewById(R.id.filter_row_values)).getChildAt(0)).getChildAt(0).performClick();
        assertTrue(filters.isFinishing());
        Intent picked = shadowOf(filters).getResultIntent();
        assertEquals(0, picked.getIntExtra("filter_type", -1));

        // Handing the result back under the panel's request reloads the list: five titles and the
        // label "全部 + 最新".
        shadowOf(list).receiveResult(panel, Activity.RESULT_OK, picked);
        idleUntil(() -> grid.getCount() == 5);
        assertEquals(Arrays.asList("夏日恋歌", "星际远航", "深海迷踪", "开心家族", "城市英雄"), titles(grid));
        assertEquals("全部 + 最新", ((TextView) list.findViewById(R.id.movielist_tv_filtergroup)).getText().toString());
    }

    @Test
    public void theNextPageLoadsAtTheScrollEndAndAShortVideoPlays() {
        MovieListActivity list = open(LIST + "type,video/");
        GridView grid = (GridView) list.findViewById(R.id.gv_channel_list);
        idleUntil(() -> grid.getCount() > 0);
        assertEquals(24, grid.getCount());
        // Selecting the last of the first 24 items loads the next page, giving 34. Selecting item
        // 33 then shows the end-of-list toast and adds nothing.
        grid.setSelection(23);
        idleUntil(() -> grid.getCount() == 34);
        grid.setSelection(33);
        // String.valueOf lets the check run while no toast has been shown yet.
        idleUntil(() -> "已经到底了".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(34, grid.getCount());

        grid.performItemClick(null, 0, 0);
        idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent player = shadowOf(list).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // A short video opens the player directly, with referer "4".
        assertEquals("4", player.getStringExtra("referer"));
    }

    @Test
    public void aFailedCategoryFetchShowsTheEmptyView() {
        // A 500 from the content server makes the category fetch fail, so the empty view shows and
        // the grid stays hidden.
        ContentServer.failWith(500, "");
        MovieListActivity list = open(LIST + "type,teleplay/");
        View empty = list.findViewById(R.id.empty_view);
        idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertFalse(list.findViewById(R.id.gv_channel_list).isShown());
    }
}
