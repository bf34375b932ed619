package com.alnolia.tv.data;

import com.alnolia.data.MovieType;

import java.util.Locale;

/**
 * A title as the content server describes it (lists, home page, topics, detail).
 */
public class Movie {
    public int id;
    /** Channel type code, see ChannelTypeUtil.getTypeValue. */
    public int type;
    /** Greater than 0 for a paid product. */
    public int productId;
    public String title;
    public String label;
    /** Image token (or a full image URL); getPosterUrl() gives the URL. */
    public String poster;
    public String bitrate;
    public String versionInfo;
    /**
     * DetailFragment asks for charge authority only when price is above 0.
     */
    public float price;
    public double score;
    public String intro;
    public String year;
    public String directorName;
    public String actorName;
    public String[] directors;
    public String[] actors;
    public String[] tags;
    public int displayType2;
    public int totalEpisodeCount;
    public int episodeCount;
    public int layoutType;
    public int tv_display;

    public String getPosterUrl() {
        return getPosterUrl(poster, type);
    }

    /**
     * A poster token names an image on the image host: short videos have landscape posters, the
     * others portrait ones. A full URL is returned as it is.
     */
    public static String getPosterUrl(String poster, int type) {
        // Null or empty comes back as it is, so callers still get no URL.
        if (poster == null || poster.length() == 0 || poster.startsWith("http://") || poster.startsWith("https://")) {
            return poster;
        }
        // The size follows the token with no separator, e.g. "abc" for a portrait poster gives
        // ".../movie_img/abc210x280.jpg".
        return String.format(Locale.US, "http://images.movie.example/movie_img/%s%s.jpg", poster,
                MovieType.isShortVideo(type) ? "320x180" : "210x280");
    }
}
