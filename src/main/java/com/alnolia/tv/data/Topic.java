package com.alnolia.tv.data;

/**
 * A topic page: its wide poster and its items.
 */
public class Topic<T> {
    public String kktv_big_photo;
    /**
     * The element type comes from the TypeToken that DataProxy.getTopic gives Gson.
     */
    public T[] data;
}
