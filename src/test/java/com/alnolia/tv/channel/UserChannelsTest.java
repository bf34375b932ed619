/*
 * Covers the add-channel screen and the manager screen against the content server stub. Adding
 * reads filter rows from the server and takes the focused value in each row. It then saves one
 * record whose filter group and list URL follow those choices. When the server fails, the rows
 * stay empty, a toast asks for a choice and nothing is saved. In the manager, each grid click
 * deletes the clicked channel, and deleting the last one finishes the screen with OK.
 */
package com.alnolia.tv.channel;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.alnolia.data.local.UgcChannelRecord;
import com.alnolia.data.local.UgcChannelRecordDao;
import com.cyvolio.kankan.tv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.ContentServer;

/** Adding a user channel (a channel and filter values, kept with its list URL) and deleting one. */
@RunWith(RobolectricTestRunner.class)
public class UserChannelsTest {
    /**
     * Uses the application's database, which the tests read back after the screens write to it.
     */
    private final UgcChannelRecordDao dao = new UgcChannelRecordDao(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        ContentServer.start();
        // Cleared so a category list cached by an earlier test is not reused; the failure test
        // depends on the fetch really happening.
        HomeChannelFragment.categories = null;
    }

    @After
    public void tearDown() {
        // Restores the server's normal answers after a test has set failWith.
        ContentServer.recover();
    }

    /** Row {@code row}'s value views. */
    private static ViewGroup row(Activity activity, int row) {
        // Rows are found by resource name (filter_list0, filter_list1 and so on), and their value
        // views sit in the container's first child.
        return (ViewGroup) ((ViewGroup) activity.findViewById(
                activity.getResources().getIdentifier("filter_list" + row, "id", activity.getPackageName()))).getChildAt(0);
    }

    @Test
    public void savesTheChosenFiltersAsAUserChannel() {
        Activity add = Robolectric.buildActivity(AddChannelActivity.class).setup().get();
        // Rows fill only after the server answers; row 0, the channel row, then holds seven
        // values.
        idleUntil(() -> row(add, 1).getChildCount() > 0);
        assertEquals(7, row(add, 0).getChildCount());
        // moving along a row picks its value: 科幻 and 2014 for the movie channel
        row(add, 1).getChildAt(1).requestFocus();
        row(add, 3).getChildAt(1).requestFocus();
        // The add button saves the record, sets RESULT_OK and finishes, as the assertions below
        // check.
        add.findViewById(R.id.ugc_channel_btn_add).performClick();

        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        List<UgcChannelRecord> saved = dao.findAll();
        assertEquals(1, saved.size());
        assertEquals("movie", saved.get(0).channel_type);
        // The group joins the two picked values and the order value with plus signs in row order.
        assertEquals("科幻+2014+最新", saved.get(0).filter_group);
        // The URL is built from the choices: the order, genre and year segments, then page 1 with
        // 24 per page; areas and status are left empty.
        assertTrue(saved.get(0).url, saved.get(0).url.matches(
                "http://list\\.pad\\.video\\.example/common_mobile_list/act,1/type,movie/.*order,new/genre,kehuan/area,/year,2014/status,/page,1/pernum,24/"));
    }

    @Test
    public void withoutTheChannelsFiltersNothingIsAdded() {
        // A 500 makes the filter fetch fail, so the wait is for the progress bar to hide rather
        // than for row children.
        ContentServer.failWith(500, "");
        Activity add = Robolectric.buildActivity(AddChannelActivity.class).setup().get();
        idleUntil(() -> add.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        assertEquals(0, row(add, 1).getChildCount());
        add.findViewById(R.id.ugc_channel_btn_add).performClick();
        // The empty choice is rejected with this toast, and the screen stays open.
        assertEquals("请选择条件组合后再添加", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertTrue(dao.findAll().isEmpty());
    }

    @Test
    public void aClickInTheManagerDeletesAChannel() {
        for (String type : new String[] {"movie", "anime"}) {
            UgcChannelRecord record = new UgcChannelRecord();
            record.channel_type = type;
            record.filter_group = "最新";
            record.url = "http://list.pad.video.example/common_mobile_list/act,1/type," + type + "/order,new/";
            dao.save(record);
        }
        Activity manager = Robolectric.buildActivity(UserChannelManagerActivity.class).setup().get();
        GridView grid = (GridView) manager.findViewById(R.id.ugc_channel_grid);
        idleUntil(() -> grid.getCount() == 2);
        // Clicking position 0 twice deletes the movie channel first, then the anime one that moved
        // into its place.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(1, dao.findAll().size());
        assertEquals("anime", dao.findAll().get(0).channel_type);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(dao.findAll().isEmpty());
        // Deleting the last channel closes the manager with OK, which is the signal the channel
        // tab rebuilds on.
        assertTrue(manager.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
    }
}
