package com.alnolia.tv.data;

import java.io.Serializable;

/**
 * The episodes of a title, as the detail page and the player use them.
 */
public class EpisodeList implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    public int id;
    public int type;
    public int productId;
    public int displayType2;
    public String title;
    public String label;
    public String posterUrl;
    /** Keys of the captions of this title. */
    public String cid;
    public String gcid;
    public Episode[] episodes;
    /** Whether the server lets the episodes be downloaded. */
    private boolean download;

    public EpisodeList() {
    }

    public EpisodeList(int count) {
        // Slots start null; addEpisode fills them at a pos below count.
        episodes = new Episode[count];
    }

    /** The episode whose index is {@code index}, or null. */
    public Episode getEpisodeByIndex(int index) {
        if (episodes != null) {
            for (Episode episode : episodes) {
                if (episode != null && episode.index == index) {
                    return episode;
                }
            }
        }
        return null;
    }

    /** The episode holding the part with id {@code partId}, or null. */
    public Episode getEpisodeByPartId(int partId) {
        if (episodes != null) {
            for (Episode episode : episodes) {
                if (episode != null && episode.parts != null) {
                    for (Episode.Part part : episode.parts) {
                        if (part != null && part.id == partId) {
                            return episode;
                        }
                    }
                }
            }
        }
        return null;
    }

    public void addEpisode(Episode episode, int pos) {
        episodes[pos] = episode;
    }

    public boolean isSupportDownload() {
        return download;
    }

    /** Playable when some episode has a part. */
    public boolean isSupportPlay() {
        if (episodes != null) {
            for (Episode episode : episodes) {
                if (episode != null && episode.parts != null && episode.parts.length > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public EpisodeList clone() {
        try {
            EpisodeList copy = (EpisodeList) super.clone();
            if (episodes != null) {
                // Shallow copy: the copy gets its own array, but the Episode objects are shared,
                // so changing one changes both.
                copy.episodes = episodes.clone();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
