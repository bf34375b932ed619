/*
 * Describes one extra channel by its type, title and url.
 */
package com.alnolia.tv.data;

public class ExtraChannelInfo {
    public String type;
    public String title;
    public String url;
}
