package com.alnolia.tv.player;

/**
 * 播放源
 * 
 */
public interface PlaySource {
    public PlayUrl getPlayUrl();

    public PlayUrl nextItem();

    public PlayUrl previousItem();

    public PlayUrl selectItem(int index);

    public boolean hasNext();

    public boolean hasPrevious();

    public boolean isAutoPlay();

    public boolean isRepeat();

    public int getCount();

    /**
     * Whether the content is a paid (VIP) title; the player then shows the VIP logo.
     */
    public boolean isVip();

    /**
     * Whether the user still has to buy the content; such plays keep no play record.
     */
    public boolean isSpecial();
}
