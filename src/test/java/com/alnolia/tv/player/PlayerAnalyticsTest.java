/*
 * Checks that the player's page session and play events reach SessionTracker in order: the page's
 * resume, a play event, a play event with a five-digit value starting with 1, then the page's
 * pause. The player is set up and opened through PlayerActivityTest's helpers, and ten seconds of
 * looper time pass before the pause.
 */
package com.alnolia.tv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milevio.agent.SessionTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Analytics: the player's page session and its play events reach the analytics SDK's tracker. */
@RunWith(RobolectricTestRunner.class)
public class PlayerAnalyticsTest {

    @Test
    public void playSessionAndPlayEventsReachTheTracker() throws Exception {
        // This class has no @Before, so PlayerActivityTest's setUp is run by hand to start the
        // servers and reset the caption manager.
        new PlayerActivityTest().setUp();
        // RECEIVED is static, so it is cleared to count only this test's entries.
        SessionTracker.RECEIVED.clear();
        ActivityController<PlayerActivity> player = PlayerActivityTest.play(PlayerActivityTest.episodes(0, 101), 0);
        PlayerActivityTest.advance(10000);
        player.pause();
        String page = PlayerActivity.class.getName();
        // The pause entry arrives asynchronously; the loop polls up to 200 times 10 ms of real
        // time.
        for (int i = 0; i < 200 && !SessionTracker.RECEIVED.contains("pause " + page); i++) {
            Thread.sleep(10);
        }
        // Copying the list keeps the assertions on one fixed snapshot.
        List<String> received = new ArrayList<String>(SessionTracker.RECEIVED);
        assertEquals(4, received.size());
        assertEquals("resume " + page, received.get(0));
        assertEquals("event video_play", received.get(1));
        // The value must run from 10000 to 19999.
        assertTrue(received.get(2).matches("event video_play=1\\d{4}"));
        assertEquals("pause " + page, received.get(3));
    }
}
