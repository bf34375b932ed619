package com.alnolia.data;

/**
 * Kinds of titles by channel type code.
 */
public final class MovieType {

    /**
     * Holds only static checks, so it is never instantiated.
     */
    private MovieType() {
    }

    /** The short-video channels: video (5) and mtv (8). */
    public static boolean isShortVideo(int type) {
        return type == 5 || type == 8;
    }
}
