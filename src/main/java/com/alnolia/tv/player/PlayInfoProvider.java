/*
 * Process-wide holder of the episode list and start position for the next playback, which
 * OnlinePlaySource reads in its constructor. Each startPlay overload creates the single instance
 * on first use, then calls reset before setting any flag, so flags from an earlier play never
 * carry over. getInstance returns null until startPlay has run once.
 */
package com.alnolia.tv.player;

import com.alnolia.tv.data.EpisodeList;

/**
 * 播放信息提供者
 * 
 */
public final class PlayInfoProvider {
    /**
     * Created by the first startPlay and reused afterwards; each later start overwrites all of its
     * fields.
     */
    private static PlayInfoProvider instance = null;

    private EpisodeList list; // 影片信息
    private int index; // 播放位置
    private int partIndex; // 段索引
    public boolean needBuy; // 需付费
    public boolean vip; // 付费影片

    /**
     * Variant that keeps vip false because reset clears it.
     */
    public static synchronized void startPlay(final EpisodeList playList, int episodeIndex, int partIndex, boolean needBuy) {
        if (PlayInfoProvider.instance == null) {
            PlayInfoProvider.instance = new PlayInfoProvider();
        }

        PlayInfoProvider instance = PlayInfoProvider.instance;

        // reset must run before the flag is assigned, because reset clears needBuy and vip.
        instance.reset(playList, episodeIndex, partIndex);
        instance.needBuy = needBuy;
    }

    /**
     * This overload always starts at part 0 and sets both flags.
     */
    public static synchronized void startPlay(final EpisodeList playList, int index, boolean needBuy, boolean vip) {
        if (PlayInfoProvider.instance == null) {
            PlayInfoProvider.instance = new PlayInfoProvider();
        }

        PlayInfoProvider instance = PlayInfoProvider.instance;

        instance.reset(playList, index, 0);
        instance.vip = vip;
        instance.needBuy = needBuy;
    }

    public static PlayInfoProvider getInstance() {
        return instance;
    }

    public final EpisodeList getList() {
        return list;
    }

    public final int getIndex() {
        return index;
    }

    public final int getPartIndex() {
        return partIndex;
    }

    private void reset(final EpisodeList list, int index, int partIndex) {
        this.list = list;
        this.index = index;
        this.partIndex = partIndex;
        needBuy = false;
        vip = false;
    }
}
