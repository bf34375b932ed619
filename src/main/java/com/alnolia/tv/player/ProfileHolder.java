/*
 * Holds the URLs of one part, sorts them in place by ascending profile, and builds a parallel
 * array of display names from string resources, so profileNames[i] names urls.get(i). After
 * sorting, the last element has the highest profile, and getHighestUrl returns it.
 */
package com.alnolia.tv.player;

import android.content.Context;

import com.alnolia.tv.util.Logger;
import com.alnolia.tv.data.Episode;
import com.cyvolio.kankan.tv.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProfileHolder {
    private static final Logger logger = Logger.getLogger(ProfileHolder.class);

    private final Context context;
    private List<Episode.Part.URL> urls = null;
    String[] profileNames;

    public ProfileHolder(Context context, List<Episode.Part.URL> urls) {
        this.context = context;
        // The list is kept by reference and sorted in place, so the caller's list is reordered
        // too; it must not be null, since size() is called next.
        this.urls = urls;
        // 按分辨率升序排序
        if (this.urls.size() > 1) {
            Collections.sort(this.urls, new Comparator<Episode.Part.URL>() {

                @Override
                public int compare(Episode.Part.URL lhs, Episode.Part.URL rhs) {
                    // Plain ascending comparison on profile; entries with equal profiles keep
                    // their relative order because Collections.sort is stable.
                    return lhs.profile == rhs.profile ? 0 : (lhs.profile < rhs.profile ? -1
                            : 1);
                }
            });
        }

        loadProfileNames();
    }

    public final boolean hasProfile(int profile) {
        boolean hasProfile = false;

        // A linear scan over the sorted list, returning false when the list is empty.
        for (int i = 0; i < urls.size(); ++i) {
            if (profile == urls.get(i).profile) {
                hasProfile = true;
                break;
            }
        }

        return hasProfile;
    }

    /**
     * 获取分辨率名称
     */
    private void loadProfileNames() {
        logger.debug("mEpisodePartUrls.size()={}", urls.size());

        profileNames = new String[urls.size()];

        String profileName = null;

        for (int i = 0; i < urls.size(); ++i) {
            Episode.Part.URL url = urls.get(i);

            // Null entries and profiles outside 1 to 4 leave a null name at their index, which
            // keeps the array aligned with urls.
            if (url != null && url.profile <= 4 && url.profile > 0) {
                switch (url.profile) {
                case 1:
                    // Profiles 1 to 4 map to the profile_smooth, profile_base, profile_high and
                    // profile_super strings.
                    profileName = context.getResources().getString(
                            R.string.profile_smooth);
                    break;

                case 2:
                    profileName = context.getResources().getString(
                            R.string.profile_base);
                    break;
                case 3:
                    profileName = context.getResources().getString(
                            R.string.profile_high);
                    break;
                case 4:
                    profileName = context.getResources().getString(
                            R.string.profile_super);
                    break;
                default:
                    break;
                }
                profileNames[i] = profileName;
            }
        }
    }

    public final Episode.Part.URL getHighestUrl() {
        if (urls == null) {
            return null;
        }

        // For a size of 1 or more this is size - 1, so sorted profiles [1,3,4] return the URL of
        // profile 4.
        int index = urls.size() > 1 ? (urls.size() - 1) : 0;
        return urls.get(index);
    }
}
