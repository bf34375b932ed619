package com.alnolia.tv.data;

/**
 * A hot search word.
 */
public class Search {
    /**
     * Null when a hot entry has no title.
     */
    public String title;
}
