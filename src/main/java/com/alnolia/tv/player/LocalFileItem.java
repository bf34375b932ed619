/*
 * Wraps a single local file, named by the TITLE and URL extras of an Intent, as a PlayUrl of type
 * 1 with one fixed address and no profiles, parts, episode index or download support.
 */
package com.alnolia.tv.player;

import android.content.Intent;

import com.alnolia.data.local.DownloadVideoInfo;

import java.util.Set;

public final class LocalFileItem implements PlayUrl {
    String title;
    String url;

    /**
     * With a null intent both fields stay null, so getTitle, getFullTitle, getUrl and
     * getDefaultUrl all return null.
     */
    public LocalFileItem(Intent intent) {
        if (intent != null) {
            title = intent.getStringExtra("TITLE");
            url = intent.getStringExtra("URL");
        }
    }

    @Override
    public final int getProfile() {
        // Reports profile 0, and setProfile ignores its argument, so the profile never changes.
        return 0;
    }

    @Override
    public final void setProfile(int profile) {

    }

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public final String getFullTitle() {
        return title;
    }

    @Override
    public final String getUrl() {
        return url;
    }

    @Override
    public final boolean isDownloadable() {
        return false;
    }

    @Override
    public final String getUrlByProfile(int size) {
        // Returns null for every profile, so callers must use getUrl or getDefaultUrl, which both
        // return the intent's URL.
        return null;
    }

    @Override
    public final String getDefaultUrl() {
        return url;
    }

    @Override
    public final int getType() {
        return 1;
    }

    @Override
    public final void previousPart() {
    }

    @Override
    public final void nextPart() {
    }

    @Override
    public final boolean hasPreviousPart() {
        return false;
    }

    @Override
    public final boolean hasNextPart() {
        return false;
    }

    @Override
    public final DownloadVideoInfo toDownloadInfo() {
        return null;
    }

    @Override
    public final int getEpisodeIndex() {
        // Returns -1, outside any valid episode index, because the file belongs to no episode
        // list; getProfiles likewise returns null rather than an empty set.
        return -1;
    }

    @Override
    public final Set<Integer> getProfiles() {
        return null;
    }

}
