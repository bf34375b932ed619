package com.alnolia.tv.player;

/**
 * 播放源
 * 
 */
public interface PlaySource {
    public PlayUrl getCurrentItem();

    public PlayUrl nextItem();

    public PlayUrl previousItem();

    public PlayUrl selectItem(int index);

    public boolean hasNext();

    public boolean hasPrevious();

    public boolean isAutoPlay();

    public boolean isRepeat();

    public int getCount();
}
