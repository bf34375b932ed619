package com.alnolia.tv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnolia.tv.data.Episode;
import com.alnolia.tv.data.EpisodeList;

import org.junit.Test;

public class PlaySourceTest {

    /** An episode list whose episode i has the given parts, each with URLs "e{i}p{j}/{profile}". */
    static EpisodeList list(int[][] profilesPerEpisode, int partCount) {
        EpisodeList list = new EpisodeList(profilesPerEpisode.length);
        list.title = "Movie";
        for (int i = 0; i < profilesPerEpisode.length; i++) {
            Episode episode = new Episode(partCount);
            episode.index = i;
            for (int j = 0; j < partCount; j++) {
                Episode.Part part = new Episode.Part(profilesPerEpisode[i].length);
                part.index = j;
                for (int k = 0; k < profilesPerEpisode[i].length; k++) {
                    Episode.Part.URL url = new Episode.Part.URL();
                    url.profile = profilesPerEpisode[i][k];
                    url.url = "http://media.example/e" + i + "p" + j + "/" + url.profile;
                    part.addURL(url, k);
                }
                episode.addPart(part, j);
            }
            list.addEpisode(episode, i);
        }
        return list;
    }

    @Test
    public void profileFallsBackToTheNearestLowerThenHigher() {
        MovieItem item = new MovieItem(list(new int[][] {{1, 3}}, 1), 0, 0);
        assertEquals(3, item.getProfile());
        item.setProfile(2);
        assertEquals(1, item.getProfile());
        item.setProfile(5); // the settings' "highest" codes fall to the best there is
        assertEquals(3, item.getProfile());
        assertEquals("http://media.example/e0p0/3", item.getUrl());
        item.setProfile(4);
        assertEquals(3, item.getProfile());
        item = new MovieItem(list(new int[][] {{2, 4}}, 1), 0, 0);
        item.setProfile(1);
        assertEquals(2, item.getProfile());
    }

    @Test
    public void nextItemKeepsTheProfileAndStopsAtTheEnd() {
        PlayInfoProvider.startPlay(list(new int[][] {{1, 2}, {1, 2, 3}}, 2), 0, 1, true);
        OnlinePlaySource source = new OnlinePlaySource(PlayInfoProvider.getInstance());
        assertTrue(source.isSpecial());
        assertFalse(source.isVip());
        PlayUrl url = source.getPlayUrl();
        assertEquals("http://media.example/e0p1/2", url.getUrl());
        assertFalse(url.hasNextPart());
        url.setProfile(1);
        assertTrue(source.hasNext());
        url = source.nextItem();
        assertEquals(1, url.getEpisodeIndex());
        assertEquals("http://media.example/e1p0/1", url.getUrl());
        assertTrue(url.hasNextPart());
        url.nextPart();
        assertEquals("http://media.example/e1p1/1", url.getUrl());
        assertFalse(source.hasNext());
        assertEquals(url, source.nextItem());
    }
}
