/*
 * Builds a new EpisodeList from a product's authority data. Each key in the first info's map
 * becomes one single-part episode, whose URLs carry the profile and address of every AuthorityData
 * listed under that key. When the given list has an episode with the same part id, that episode's
 * label, title and index are copied over. The list's title, label and id are copied the same way.
 */
package com.alnolia.tv.player;

import com.alnolia.tv.data.AuthorityData;
import com.alnolia.tv.data.Episode;
import com.alnolia.tv.data.EpisodeList;
import com.alnolia.tv.data.ProductAuthority;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class PlayerUtils {

    public static EpisodeList getPlayableList(ProductAuthority authority, EpisodeList list) {
        // Returns null when the authority or its infos are missing or empty.
        if (authority == null || authority.infos == null || authority.infos.length <= 0) {
            return null;
        }

        // Only the first info is read, and productId also comes from it.
        HashMap<Integer, List<AuthorityData>> map = authority.infos[0].ensureMap();
        EpisodeList episodeList = null;

        if (map != null) {
            Set<Integer> keys = map.keySet();
            Iterator<Integer> it = keys.iterator();

            // Episodes are numbered in the map's key iteration order, not by key value.
            episodeList = new EpisodeList(keys.size());

            int i = 0; // episodeIndex
            while (it.hasNext()) {
                Episode episode = new Episode(1); // one part
                List<AuthorityData> parts = map.get(it.next());
                Episode.Part part = new Episode.Part(parts.size());
                int j; // url index

                for (j = 0; j < parts.size(); j++) {
                    AuthorityData data = parts.get(j);
                    Episode.Part.URL url = new Episode.Part.URL();
                    url.profile = data.getProfile();
                    url.url = data.url;
                    part.addURL(url, j);
                    // part.id is overwritten for each URL, so it ends as the last entry's subid,
                    // and that value is used to match an episode in the given list.
                    part.id = data.subid;
                }

                if (list != null) {
                    Episode t = list.getEpisodeByPartId(part.id);
                    if (t != null) {
                        episode.label = t.label;
                        episode.title = t.title;
                        episode.index = t.index;
                    }
                }
                episode.addPart(part, 0);

                // i counts episodes from 0, giving each built episode its slot in the new list.
                episodeList.addEpisode(episode, i++);
            }
        }

        if (list != null) {
            episodeList.title = list.title;
            episodeList.label = list.label;
            episodeList.id = list.id;
        }

        episodeList.productId = authority.infos[0].id;

        return episodeList;
    }
}
