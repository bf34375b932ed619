/*
 * Reply that carries a single int field, canShow.
 */
package com.alnolia.tv.data;

public class ExtraChannelIpResponse {
    public int canShow;
}
