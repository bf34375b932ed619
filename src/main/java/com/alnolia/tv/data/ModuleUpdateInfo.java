package com.alnolia.tv.data;

/**
 * The latest native module: where to fetch it and its md5.
 */
public class ModuleUpdateInfo {
    /**
     * Gson leaves update false when the answer omits it.
     */
    public boolean update;
    public String url;
    public String md5;
    public String version;
}
