package com.alnolia.tv.download;

import com.alnolia.tv.data.EpisodeList;

/**
 * Hands the episode list of the detail screen to the download selection screen, which clears it
 * when it is destroyed.
 */
public class DownloadState {

    /**
     * Created on the first call and kept for the life of the process. episodeList stays set until
     * the selection screen clears it.
     */
    static DownloadState instance;

    public EpisodeList episodeList;

    public static DownloadState getInstance() {
        if (instance == null) {
            instance = new DownloadState();
        }
        return instance;
    }
}
