/*
 * Checks how a MovieItem picks a stream profile when the requested one is missing: it takes the
 * nearest lower profile, or failing that the nearest higher one, and getUrl follows the chosen
 * profile.
 */
package com.alnolia.tv.player;

import static org.junit.Assert.assertEquals;

import com.alnolia.tv.data.Episode;
import com.alnolia.tv.data.EpisodeList;

import org.junit.Test;

public class PlaySourceTest {

    /** A title of one episode of one part, with a URL "http://media.example/{profile}" for each profile. */
    static MovieItem item(int... profiles) {
        Episode.Part part = new Episode.Part(profiles.length);
        for (int k = 0; k < profiles.length; k++) {
            Episode.Part.URL url = new Episode.Part.URL();
            url.profile = profiles[k];
            url.url = "http://media.example/" + url.profile;
            // Each URL goes into slot k of a part sized to the number of profiles.
            part.addURL(url, k);
        }
        Episode episode = new Episode(1);
        episode.addPart(part, 0);
        EpisodeList list = new EpisodeList(1);
        list.addEpisode(episode, 0);
        return new MovieItem(list, 0, 0);
    }

    @Test
    public void profileFallsBackToTheNearestLowerThenHigher() {
        MovieItem item = item(1, 3);
        // Before any setProfile call, profiles 1 and 3 yield 3.
        assertEquals(3, item.getProfile());
        item.setProfile(2);
        // Asking for 2 yields 1: the lower neighbour wins even though 3 is just as close.
        assertEquals(1, item.getProfile());
        item.setProfile(5); // the settings' "highest" codes fall to the best there is
        assertEquals(3, item.getProfile());
        assertEquals("http://media.example/3", item.getUrl());
        item = item(2, 4);
        // With profiles 2 and 4, nothing lies below 1, so the nearest higher profile, 2, is taken.
        item.setProfile(1);
        assertEquals(2, item.getProfile());
    }
}
