package com.alnolia.tv.data;

/**
 * Short videos recommended with a short video, played as one list.
 */
public class RecommendResponse {
    public int id;
    public String title;
    /**
     * Null when the answer omits it; check before building a playlist.
     */
    public FLV[] flvs;
}
