/*
 * Play source that walks the episodes of an EpisodeList, taking the list, starting episode and
 * part, and purchase and VIP flags from a PlayInfoProvider. It keeps the current episode index and
 * a MovieItem for that episode. Moving next, moving previous or selecting a position builds a
 * fresh MovieItem at part 0 and passes it the previous profile through setProfile.
 */
package com.alnolia.tv.player;

import com.alnolia.tv.data.EpisodeList;

/**
 * 在线视频播放源
 * 
 */
public final class OnlinePlaySource implements PlaySource {
    public EpisodeList list;
    private int index;
    private boolean autoPlay;
    private boolean repeat;
    private boolean needBuy;
    private boolean vip;
    MovieItem current;

    @Override
    public final PlayUrl getPlayUrl() {
        return current;
    }

    @Override
    public final PlayUrl nextItem() {
        // At either end the current item is returned unchanged rather than null.
        if (!hasNext()) {
            return current;
        }

        // The profile is read before current is replaced; for example, playing at profile 4 and
        // moving to an episode whose first part offers only {1,2} gives profile 2.
        final int profile = current.profile;
        index++;
        current = createItem(index, 0);
        current.setProfile(profile);
        return current;
    }

    @Override
    public final PlayUrl previousItem() {
        if (!hasPrevious()) {
            return current;
        }

        final int profile = current.profile;
        index--;
        current = createItem(index, 0);
        current.setProfile(profile);
        return current;
    }

    @Override
    public final boolean hasPrevious() {
        return list != null && index > 0;
    }

    @Override
    public final boolean hasNext() {
        return list != null && (index + 1 < list.episodes.length);
    }

    private MovieItem createItem(int episodeIndex, int partIndex) {
        // An out-of-range index gives null instead of throwing, so an invalid provider index
        // leaves current null and getPlayUrl returns null.
        if (episodeIndex >= 0 && episodeIndex < list.episodes.length) {
            return new MovieItem(list, episodeIndex, partIndex);
        } else {
            return null;
        }
    }

    @Override
    public final int getCount() {
        return list != null ? list.episodes.length : 0;
    }

    /**
     * autoPlay and repeat are never assigned, so both stay false.
     */
    public OnlinePlaySource(final PlayInfoProvider providerInstance) {
        index = providerInstance.getIndex();
        list = providerInstance.getList();
        needBuy = providerInstance.needBuy;
        vip = providerInstance.vip;
        // Only the starting episode uses the provider's part index; every later item starts at
        // part 0.
        current = createItem(index, providerInstance.getPartIndex());
    }

    @Override
    public final PlayUrl selectItem(int position) {
        if (position >= 0 && position < list.episodes.length) {
            // Reads current.profile, so current must be non-null when a valid position is
            // selected.
            final int profile = current.profile;
            index = position;
            current = createItem(index, 0);
            current.setProfile(profile);
            return current;
        } else {
            return null;
        }
    }

    @Override
    public final boolean isAutoPlay() {
        return autoPlay;
    }

    @Override
    public final boolean isRepeat() {
        return repeat;
    }

    @Override
    public final boolean isVip() {
        return vip;
    }

    @Override
    public final boolean isSpecial() {
        return needBuy;
    }

}
