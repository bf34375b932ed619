package com.alnolia.tv.data;

/**
 * The home tab: featured titles and a row of titles per channel.
 */
public class HomePage {
    /**
     * DataProxy keeps a page only when both arrays are non-null.
     */
    public Movie[] movies;
    public Channel[] channels;
}
