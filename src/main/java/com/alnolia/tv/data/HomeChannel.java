package com.alnolia.tv.data;

/**
 * A tile of the channel tab; url is the channel's list URL (its "type,&lt;value&gt;" segment names
 * the channel type).
 */
public class HomeChannel {
    public int index;
    public String title;
    public String icon;
    public String poster;
    public String url;
    /** "" or an integer; "1" is a landscape tile. */
    public String layoutType;
}
