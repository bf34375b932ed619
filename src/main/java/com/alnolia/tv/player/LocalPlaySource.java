/*
 * Play source that holds exactly one LocalFileItem built from an Intent. Navigation never moves,
 * autoplay and repeat are off, the count is 1, and the content is neither VIP nor awaiting
 * purchase.
 */
package com.alnolia.tv.player;

import android.content.Intent;

/**
 * 播放本地文件的播放源
 * 
 */
public final class LocalPlaySource implements PlaySource {
    LocalFileItem item;

    public LocalPlaySource(Intent intent) {
        item = new LocalFileItem(intent);
    }

    @Override
    public final PlayUrl getPlayUrl() {
        return item;
    }

    @Override
    public final PlayUrl nextItem() {
        // nextItem and previousItem return null, unlike OnlinePlaySource, which returns the
        // current item at either end, so callers should check hasNext and hasPrevious first.
        return null;
    }

    @Override
    public final PlayUrl previousItem() {
        return null;
    }

    @Override
    public final PlayUrl selectItem(int position) {
        // Any position, even a negative or out-of-range one, yields the same single item.
        return item;
    }

    @Override
    public final boolean hasNext() {
        return false;
    }

    @Override
    public final boolean hasPrevious() {
        return false;
    }

    @Override
    public final boolean isAutoPlay() {
        return false;
    }

    @Override
    public final boolean isRepeat() {
        return false;
    }

    @Override
    public final int getCount() {
        return 1;
    }

    @Override
    public final boolean isVip() {
        return false;
    }

    @Override
    public final boolean isSpecial() {
        return false;
    }

}
