/*
 * Represents one part of one episode of an online EpisodeList as a PlayUrl. The constructor copies
 * the list's metadata and records the current part along with that part's set of available
 * profiles, numbered 1 to 4. getUrl resolves the address for the chosen profile and falls back to
 * getDefaultUrl. setProfile snaps a requested profile to the nearest one the current part
 * supports. nextPart and previousPart move within the episode and refresh the profile set.
 */
package com.alnolia.tv.player;

import android.text.TextUtils;

import com.alnolia.data.local.DownloadVideoInfo;
import com.alnolia.tv.data.Episode;
import com.alnolia.tv.data.EpisodeList;

import java.util.Set;

/**
 * 影片播放信息
 * 
 */
public final class MovieItem implements PlayUrl {
    public int listId; // 视频列表ID
    public String title; // 影片名称
    public Episode episode; // 当前剧集
    public Episode.Part part; // 播放地址相关信息
    public int partIndex; // 播放段
    int listType; // 列表类型
    int productId; // 产品ID
    int profile; // 当前分辨率

    private int displayType; // 显示类型
    private int episodeCount; // 剧集总数
    private boolean downloadable; // 是否支持下载
    private Set<Integer> profiles; // 当前段支持的分辨率

    public MovieItem(final EpisodeList list, int episodeIndex, int partIndex) {
        listId = list.id;
        listType = list.type;
        downloadable = list.isSupportDownload();
        title = list.title;
        productId = list.productId;
        displayType = list.displayType2;
        episodeCount = list.episodes.length;

        // episode and part are used straight away, so the two indexes must resolve to a non-null
        // episode and a non-null part.
        episode = list.getEpisodeByIndex(episodeIndex); // 获取剧集
        this.partIndex = partIndex;
        part = episode.getPartByIndex(this.partIndex); // 获取剧集的段信息
        profiles = part.getProfiles();

        // 选择可用的最高分辨率
        if (profiles.contains(4)) {
            profile = 4;
        } else if (profiles.contains(3)) {
            profile = 3;
        } else if (profiles.contains(2)) {
            profile = 2;
        } else if (profiles.contains(1)) {
            profile = 1;
        } else {
            // When none of 1 to 4 is in the set, profile is still set to 1, so getUrl's lookup
            // misses and it falls back to getDefaultUrl.
            profile = 1;
        }
    }

    @Override
    public final boolean hasNextPart() {
        // Part indexes run from 0 to parts.length - 1; with 3 parts, partIndex 2 has no next part.
        return partIndex < episode.parts.length - 1;
    }

    @Override
    public final boolean hasPreviousPart() {
        return partIndex > 0;
    }

    @Override
    public final void nextPart() {
        if (!hasNextPart()) {
            return;
        }

        // profile is kept across parts; if the new part lacks it, getUrl falls back through
        // getDefaultUrl.
        partIndex++;
        part = episode.getPartByIndex(partIndex);
        profiles = part.getProfiles();
    }

    @Override
    public final void previousPart() {
        if (!hasPreviousPart()) {
            return;
        }

        partIndex--;
        part = episode.getPartByIndex(partIndex);
        profiles = part.getProfiles();
    }

    @Override
    public final int getProfile() {
        return profile;
    }

    @Override
    public final void setProfile(int profile) {
        if (profile != this.profile) {
            // -1 marks that no supported profile has been found yet, and a request equal to the
            // current profile changes nothing. For example, with profiles {1,4} a request for 3
            // searches 2, then 1, and picks 1. With profiles {4} the downward search finds
            // nothing, so the upward search picks 4. If no profile from 1 to 4 is supported,
            // profile stays -1.
            this.profile = -1;
            if (!supportsProfile(profile)) {
                for (int i = profile - 1; i > 0; --i) {
                    if (supportsProfile(i)) {
                        this.profile = i;
                        break;
                    }
                }

                if (this.profile == -1) {
                    for (int i = profile + 1; i <= 4; ++i) {
                        if (supportsProfile(i)) {
                            this.profile = i;
                            break;
                        }
                    }
                }
            } else {
                this.profile = profile;
            }
        }
    }

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public final String getFullTitle() {
        // For example, title "Show", episode title "Ep 2", and part index 1 of a 3-part episode
        // give "Show Ep 2 中". An empty title leaves a leading space.
        final StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(title)) {
            sb.append(title);
        }
        if (!TextUtils.isEmpty(episode.title)) {
            sb.append(" ").append(episode.title);
        }
        if (!TextUtils.isEmpty(getPartLabel())) {
            sb.append(" ").append(getPartLabel());
        }

        return sb.toString();
    }

    private String getPartLabel() {
        final int partCount = episode.parts.length;
        // Uses the part's own index rather than the partIndex field.
        final int partIndex = part.index;
        String partLabel = "";
        // A single-part episode gets no label. Two parts are labelled 上 and 下, and three parts 上,
        // 中 and 下. Four or more parts use the 1-based number, so index 3 gives "4".
        if (partCount != 1) {
            if (partCount == 2) {
                partLabel = partIndex == 0 ? "上" : "下";
            } else if (partCount == 3) {
                if (partIndex == 0) {
                    partLabel = "上";
                } else if (partIndex == 1) {
                    partLabel = "中";
                } else {
                    partLabel = "下";
                }
            } else {
                partLabel = String.valueOf(partIndex + 1);
            }
        }

        return partLabel;
    }

    private boolean supportsProfile(int profile) {
        // profiles belongs to the current part, so support is checked per part.
        return profiles.contains(profile);
    }

    @Override
    public final String getUrl() {
        String url = null;

        int key = profile;
        // Only the current profile is tried here; a missing URL record and a record whose url is
        // null both lead to the fallback.
        Episode.Part.URL urlData = part.getURLByProfile(key);
        if (urlData != null) {
            url = urlData.url;
        }

        // The fallback tries the other profiles of the current part, highest first.
        return url == null ? getDefaultUrl() : url;
    }

    @Override
    public final boolean isDownloadable() {
        return downloadable;
    }

    @Override
    public final String getUrlByProfile(int profile) {
        Episode.Part.URL urlData = part.getURLByProfile(profile);
        if (urlData != null) {
            return urlData.url;
        }

        return null;
    }

    @Override
    public final String getDefaultUrl() {
        // For example, with profiles {2,3} where profile 3 has no address, the loop returns
        // profile 2's. Only if every profile fails does it retry the current profile, which may be
        // -1.
        for (int i = 4; i > 0; --i) {
            if (supportsProfile(i)) {
                String url = getUrlByProfile(i);
                if (url != null) {
                    return url;
                }
            }
        }
        return getUrlByProfile(profile);
    }

    @Override
    public final int getType() {
        // Type 0 marks an online item; LocalFileItem reports 1.
        return 0;
    }

    @Override
    public final DownloadVideoInfo toDownloadInfo() {
        // Uses the current part's id, screenshot and index, so the record follows whichever part
        // nextPart or previousPart last selected.
        return new DownloadVideoInfo(
                part.id, listId, part.screen_shot, title, listType, displayType,
                productId, episode.index, part.index, episode.title, episodeCount, episode.parts.length
        );
    }

    @Override
    public final Set<Integer> getProfiles() {
        // Returns the set held for the current part; the field is replaced whenever the part
        // changes.
        return profiles;
    }

    @Override
    public final int getEpisodeIndex() {
        return episode.index;
    }
}
