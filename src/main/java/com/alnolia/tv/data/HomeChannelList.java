/*
 * Wraps the channel tab's tiles in one array field, data.
 */
package com.alnolia.tv.data;

public class HomeChannelList {
    public HomeChannel[] data;
}
