/*
 * Contract for one playable address with selectable profiles, optional multiple parts and
 * conversion to a download record. MovieItem implements it for online episodes, and LocalFileItem
 * implements it for a single local file, returning null or fixed defaults for most queries.
 */
package com.alnolia.tv.player;

import com.alnolia.data.local.DownloadVideoInfo;

import java.util.Set;

/**
 * 播放地址
 * 
 */
public interface PlayUrl {
    public int getProfile();

    public void setProfile(int profile);

    public String getUrlByProfile(int profile);

    public String getTitle();

    public String getFullTitle();

    public String getUrl();

    public String getDefaultUrl();

    public int getType();

    public boolean isDownloadable();

    public int getEpisodeIndex();

    public Set<Integer> getProfiles();

    public void nextPart();

    public void previousPart();

    public boolean hasNextPart();

    public boolean hasPreviousPart();

    public DownloadVideoInfo toDownloadInfo();
}
