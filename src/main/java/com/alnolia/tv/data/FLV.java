package com.alnolia.tv.data;

/**
 * One recommended short video and its play URLs.
 */
public class FLV {
    public String episode_title;
    public String movie_id;
    /**
     * Gson leaves urls null when the answer lacks it; check before use.
     */
    public URL[] urls;

    public static class URL {
        /** The profile of url_play. */
        public int display_level;
        public String url_play;
    }
}
