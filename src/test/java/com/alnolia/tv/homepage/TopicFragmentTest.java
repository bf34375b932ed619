/*
 * Opens the main screen on tab 3 and inspects the tiles in its metro widget. The first test uses
 * the topics the content server returns. The second rebuilds the container from just the first two
 * topics to check the short case.
 */
package com.alnolia.tv.homepage;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.alnolia.tv.BrowseTests;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.topic.MoreTopicListActivity;
import com.alnolia.tv.topic.TopicActivity;
import com.cyvolio.kankan.tv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.ContentServer;

/** The topic tab: the first eleven topics as tiles, then the tile of all topics. */
@RunWith(RobolectricTestRunner.class)
public class TopicFragmentTest {

    @Before
    public void setUp() {
        ContentServer.start();
    }

    @Test
    public void aTileOpensItsTopicAndTheLastOneAllTopics() {
        MainActivity main = BrowseTests.mainOnTab(3);
        ViewGroup metro = (ViewGroup) main.findViewById(R.id.metro_widget);
        // The wait also requires the first child's tag to be a topic ViewHolder, so the count
        // below comes from tiles the topic adapter built.
        idleUntil(() -> metro.getChildCount() > 0 && metro.getChildAt(0).getTag() instanceof TopicMetroAdapter.ViewHolder);
        // Eleven topic tiles plus the all-topics tile give 12.
        assertEquals(12, metro.getChildCount());
        assertEquals("深海世界", ((TopicMetroAdapter.ViewHolder) metro.getChildAt(1).getTag()).title.getText().toString());

        metro.getChildAt(1).performClick();
        Intent topic = shadowOf(main).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        // The tile at index 1 starts TopicActivity with that topic's id, 2, in the "id" extra. The
        // tile with id 8000 starts MoreTopicListActivity.
        assertEquals(2, topic.getIntExtra("id", 0));
        metro.findViewById(8000).performClick();
        assertEquals(MoreTopicListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fewerThanElevenTopicsGiveTheirTilesAndTheAllTopicsTile() {
        MainActivity main = BrowseTests.mainOnTab(3);
        MetroContainer metro = (MetroContainer) main.findViewById(R.id.metro_widget);
        idleUntil(() -> metro.getChildCount() > 0);
        // The old tiles are cleared before the new adapter is set, so only the new tiles are
        // counted. That is two topics plus the last tile, 3 in all, with id 8000 at index 2.
        metro.removeAllViews();
        metro.setAdapter(new TopicMetroAdapter(main, Arrays.copyOf(DataProxy.getInstance().getTopicPage(), 2), null, null));
        assertEquals(3, metro.getChildCount());
        assertEquals("深海世界", ((TopicMetroAdapter.ViewHolder) metro.getChildAt(1).getTag()).title.getText().toString());
        assertEquals(8000, metro.getChildAt(2).getId());
    }
}
