package com.alnolia.tv.data;

/**
 * One page of a movie list.
 */
public class MovieList {
    public Movie[] items;
    public int totalItems;
    public int itemsPerPage;
    /**
     * Requests count pages from 1 and ask for 24 items per page.
     */
    public int pageIndex;
    public int totalPages;
}
