package com.alnolia.tv.data;

/**
 * The latest app version; type 0 none, 1 suggested, 2 strongly suggested, 3 forced.
 */
public class UpdateInfo {
    /**
     * Gson leaves type at 0 (no update) when the answer omits it.
     */
    public int type;
    public String latestVersion;
    public String latestUrl;
    public String[] changes;
}
