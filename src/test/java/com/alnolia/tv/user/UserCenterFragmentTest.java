/*
 * Checks the tiles of the user center page on the main screen: after a login they show the counts
 * of history and favorite records and the poster of each newest item, and they drop to zero once
 * the online records are cleared and the user logs out. Clicking a tile opens the matching history
 * or favorites screen. The tiles are found by the view ids 3001 and 3002, which exist only after
 * navigation item 4 is selected.
 */
package com.alnolia.tv.user;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.alnolia.tv.homepage.MainActivity;
import com.alnolia.tv.onlinerecord.RecordSyncManager;
import com.cyvolio.kankan.tv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.RecordsServer;
import stubs.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class UserCenterFragmentTest {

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
     * Returns the tile's count text, such as "3部".
     */
    private static String count(View tile) {
        return ((TextView) tile.findViewById(R.id.center_count)).getText().toString();
    }

    @Test
    public void tilesShowCountsAndNewestPostersAndFollowTheRecords() {
        UserTests.login("alice", "alice123");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting item 4 builds the user center page, and its tiles appear after that, so their
        // ids are waited for.
        activity.getNaviFragment().selectItem(4);
        idleUntil(() -> activity.findViewById(3001) != null);
        View history = activity.findViewById(3001);
        View favorites = activity.findViewById(3002);
        // The counts fill in asynchronously: 3 history records and 2 favorites after alice's sync.
        idleUntil(() -> count(history).equals("3部") && count(favorites).equals("2部"));
        // Each tile's ViewHolder tag holds the item it shows, and its poster is the image of the
        // newest record.
        assertEquals("http://images.movie.example/movie_img/p_blue210x280.jpg",
                ((CenterMetroAdapter.ViewHolder) history.getTag()).item.poster);
        assertEquals("http://images.movie.example/movie_img/p_purple210x280.jpg",
                ((CenterMetroAdapter.ViewHolder) favorites.getTag()).item.poster);

        // online records cleared (as at a logout): the tiles reload when told
        RecordSyncManager.getInstance().clearOnline(activity);
        // Both clearing the online records and logging out come before the wait, so the tiles
        // reload to "0部".
        UserTests.logout();
        idleUntil(() -> count(history).equals("0部") && count(favorites).equals("0部"));

        // A click opens the full list even when the count is zero.
        history.performClick();
        assertEquals(HistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        favorites.performClick();
        assertEquals(FavoriteActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
