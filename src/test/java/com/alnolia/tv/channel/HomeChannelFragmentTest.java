/*
 * Saves one user channel, opens the main screen on tab 2 and waits for the metro widget to fill
 * with tiles tagged by channel records. It checks the tile order and titles. A server tile and the
 * user's tile each open the movie list with their list URL. The add tile and menu entry 1 open
 * their screens with request codes 4096 and 4097. Deleting the record and returning OK from the
 * manager rebuilds the tab without it.
 */
package com.alnolia.tv.channel;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static com.alnolia.tv.BrowseTests.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnolia.data.local.UgcChannelRecord;
import com.alnolia.data.local.UgcChannelRecordDao;
import com.alnolia.tv.BrowseTests;
import com.alnolia.tv.homepage.MainActivity;
import com.alnolia.tv.homepage.MovieListActivity;
import com.cyvolio.kankan.tv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ContentServer;

/** The channel tab: the server's channels, video and MTV, the user's own channels and the add tile. */
@RunWith(RobolectricTestRunner.class)
public class HomeChannelFragmentTest {

    /**
     * Each test needs the content server stub running before any screen asks it for channels.
     */
    @Before
    public void setUp() {
        ContentServer.start();
    }

    @Test
    public void showsTheChannelsAndOpensTheirScreensAndReloadsAfterAChange() {
        UgcChannelRecordDao dao = new UgcChannelRecordDao(org.robolectric.RuntimeEnvironment.getApplication());
        UgcChannelRecord own = new UgcChannelRecord();
        own.channel_type = "anime";
        own.filter_group = "科幻+最热";
        own.url = "http://list.pad.video.example/common_mobile_list/act,1/type,anime/order,hot/genre,kehuan/";
        // Saved before the main screen is built, so the tab's first load includes it.
        dao.save(own);

        MainActivity main = BrowseTests.mainOnTab(2);
        ViewGroup metro = (ViewGroup) main.findViewById(R.id.metro_widget);
        // A first tile tagged with a channel record marks the tab as filled; the wait holds until
        // then.
        idleUntil(() -> metro.getChildCount() > 0 && metro.getChildAt(0).getTag() instanceof UgcChannelRecord);
        // seven server channels, video and MTV, the user's channel, the add tile
        assertEquals(11, metro.getChildCount());
        assertEquals("movie", ((UgcChannelRecord) metro.getChildAt(0).getTag()).channel_type);
        // Seven server tiles take indexes 0 to 6, video is 7, and MTV is 8.
        assertEquals("mtv", ((UgcChannelRecord) metro.getChildAt(8).getTag()).channel_type);
        // each server and fixed tile carries its channel's name
        assertEquals("电影", ((TextView) metro.getChildAt(0).findViewById(R.id.home_channel_item_tv_title)).getText().toString());
        assertEquals("MTV", ((TextView) metro.getChildAt(8).findViewById(R.id.home_channel_item_tv_title)).getText().toString());
        // Index 9 is the user's channel, right after the two fixed tiles; it shows the channel
        // type's display name plus its filter group in a second view.
        View ownTile = metro.getChildAt(9);
        assertEquals("动漫", ((TextView) ownTile.findViewById(R.id.home_channel_item_tv_title)).getText().toString());
        assertEquals("科幻+最热", ((TextView) ownTile.findViewById(R.id.home_channel_item_tv_filtergroup)).getText().toString());

        metro.getChildAt(0).performClick();
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(MovieListActivity.class.getName(), list.getComponent().getClassName());
        // A server tile passes a list URL built with its type segment, while the user's tile
        // passes its stored URL unchanged.
        assertTrue(list.getStringExtra("category_info_key").contains("/type,movie/"));
        ownTile.performClick();
        assertEquals(own.url, shadowOf(main).getNextStartedActivity().getStringExtra("category_info_key"));

        metro.getChildAt(10).performClick();
        // The add tile starts its screen for result with request code 4096, so the tab can react
        // when it returns.
        assertEquals(AddChannelActivity.class.getName(), started(main, 4096).getComponent().getClassName());

        BrowseTests.menu(main, 1);
        Intent manager = started(main, 4097);
        assertEquals(UserChannelManagerActivity.class.getName(), manager.getComponent().getClassName());
        // the manager deletes the channel and answers OK: the tab is built again without it
        dao.deleteByUrl(own.url);
        shadowOf(main).receiveResult(manager, Activity.RESULT_OK, null);
        // Ten tiles remain: seven server tiles, video, MTV, and the add tile, which moves to index
        // 9 and carries type 3.
        idleUntil(() -> metro.getChildCount() == 10);
        assertEquals(3, ((UgcChannelRecord) metro.getChildAt(9).getTag()).type);
    }
}
