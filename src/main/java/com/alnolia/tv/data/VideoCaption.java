package com.alnolia.tv.data;

/**
 * A caption file of a video; filename, path and the two flags are kept by the device.
 */
public class VideoCaption {
    public String filename;
    public String scid;
    public String surl;
    public String sname;
    public String language;
    public String path;
    /**
     * Parsed captions start with both flags false unless the answer carries them.
     */
    public boolean isDownloaded;
    public boolean isSelected;
}
