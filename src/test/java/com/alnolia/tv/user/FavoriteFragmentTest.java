/*
 * Checks the favorites screen for a logged-in user: the list loaded from the records server stub,
 * the marker on an airing item, opening an item's detail page, and the menu's delete and clear
 * actions. The menu item ids 3, 1 and 4 are pressed through UserTests.menu, and serverCount(8082)
 * reads back how many records the stub still keeps.
 */
package com.alnolia.tv.user;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.alnolia.tv.detail.DetailActivity;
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
public class FavoriteFragmentTest {

    @Before
    public void setUp() {
        SignInServer.start();
        RecordsServer.start();
        // The login helper waits until the login and both record syncs are done, so the grid loads
        // from synced data.
        UserTests.login("alice", "alice123");
    }

    @After
    public void tearDown() {
        // The login lasts as long as the process, so without a logout the next test would start
        // logged in.
        UserTests.logout();
    }

    @Test
    public void showsTheOnlineFavoritesOpensOneDeletesAndClears() {
        FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        // The favorites load asynchronously, and the loading view is hidden once they are in.
        idleUntil(() -> activity.findViewById(R.id.favorite_loading).getVisibility() == View.GONE);
        GridView grid = activity.findViewById(R.id.grid_favorite);
        assertEquals(2, grid.getCount());
        // The cell is built straight from the adapter, so the check does not depend on the grid
        // having laid out its children.
        View airing = grid.getAdapter().getView(0, null, grid);
        assertEquals(View.VISIBLE, airing.findViewById(R.id.pursue).getVisibility());
        assertEquals(View.INVISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.pursue).getVisibility());

        grid.performItemClick(airing, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The first favorite opens the detail page with its id, 202, as an extra.
        assertEquals(202, detail.getIntExtra("id", 0));

        // Menu item 3 is pressed before an item is checked, and menu item 1 then deletes the
        // checked item, taking the grid from 2 to 1.
        UserTests.menu(activity, 3);
        grid.setItemChecked(0, true);
        UserTests.menu(activity, 1);
        assertEquals(1, grid.getCount());
        // The local delete is immediate, but the server copy is removed asynchronously, so the
        // count on the stub is polled.
        idleUntil(() -> UserTests.serverCount(8082) == 1);

        UserTests.menu(activity, 4);
        assertEquals(0, grid.getCount());
        idleUntil(() -> UserTests.serverCount(8082) == 0);
    }
}
