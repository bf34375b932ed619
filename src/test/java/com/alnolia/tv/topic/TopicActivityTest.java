/*
 * Opens a topic page from a deep link and checks its gallery, its initial focus, the poster's pan
 * target, and the intent a movie click sends to the detail screen. It also checks that the
 * all-topics grid opens each topic by id and that its menu items open search, favorites and
 * history. Finally it checks that content arriving after the page is destroyed adds no gallery
 * items. The content stub server is started before each test.
 */
package com.alnolia.tv.topic;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.alnolia.tv.BrowseTests;
import com.alnolia.tv.detail.DetailActivity;
import com.alnolia.tv.search.SearchActivity;
import com.alnolia.tv.user.FavoriteActivity;
import com.alnolia.tv.user.HistoryActivity;
import com.alnolia.tv.widget.AutoScrollImageView;
import com.cyvolio.kankan.tv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import stubs.ContentServer;

/** A topic's page (its wide poster panning behind its movies) and the list of all topics. */
@RunWith(RobolectricTestRunner.class)
public class TopicActivityTest {

    @Before
    public void setUp() {
        ContentServer.start();
    }

    /**
     * targetOffset is read with getInt(null), so it is a static field shared by all poster views;
     * the test compares its value before and after a key press.
     */
    private static int posterTarget() throws Exception {
        Field target = AutoScrollImageView.class.getDeclaredField("targetOffset");
        target.setAccessible(true);
        return target.getInt(null);
    }

    @Test
    public void thePosterPansAsFocusMovesAndAMovieOpensItsDetail() throws Exception {
        // a topic link, as another app opens it
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("kankantv://topic?id=1&type=0"));
        Activity page = Robolectric.buildActivity(TopicActivity.class, link).setup().get();
        ViewGroup gallery = (ViewGroup) page.findViewById(R.id.gallery);
        // Topic items load asynchronously; the stub's topic 1 yields four of them.
        idleUntil(() -> gallery.getChildCount() == 4);
        View first = gallery.getChildAt(0);
        assertTrue(first.isFocused());
        assertEquals("星际远航", ((TextView) first.findViewById(R.id.topic_title)).getText().toString());

        int before = posterTarget();
        // Moving focus right onto the second movie must give the poster a new pan target.
        BrowseTests.press(first, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(posterTarget() != before);

        gallery.getChildAt(1).performClick();
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The second movie carries id 602 and is tagged with the "movie_info" referer.
        assertEquals(602, detail.getIntExtra("id", 0));
        assertEquals("movie_info", detail.getStringExtra("referer"));
    }

    @Test
    public void allTopicsOpenTheirPagesAndTheMenuItsScreens() {
        MoreTopicListActivity all = Robolectric.buildActivity(MoreTopicListActivity.class).setup().get();
        GridView grid = (GridView) all.findViewById(R.id.grid_favorite);
        idleUntil(() -> grid.getCount() == 12);
        // Position 11 is the last of the 12 topics, whose id is 12.
        grid.performItemClick(null, 11, 11);
        Intent topic = shadowOf(all).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(12, topic.getIntExtra("id", 0));

        Class<?>[] screens = {SearchActivity.class, FavoriteActivity.class, HistoryActivity.class};
        // Menu ids 76 to 78 map in order onto the screens array through id - 76.
        for (int id = 76; id <= 78; id++) {
            BrowseTests.menu(all, id);
            assertEquals(screens[id - 76].getName(), shadowOf(all).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aPosterLoadedAfterTheScreenIsLeftBuildsNothing() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("kankantv://topic?id=1&type=0"));
        // The controller is kept so the activity can be driven through pause, stop and destroy
        // before its content arrives.
        ActivityController<TopicActivity> controller = Robolectric.buildActivity(TopicActivity.class, link).create().start().resume();
        View loading = controller.get().findViewById(R.id.loading_progress);
        ViewGroup gallery = (ViewGroup) controller.get().findViewById(R.id.gallery);
        controller.pause().stop().destroy();
        // Loading hides its spinner even after the screen is destroyed; the idle that follows
        // flushes any work still posted before the gallery is checked for zero children.
        idleUntil(() -> loading.getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, gallery.getChildCount());
    }
}
