package com.alnolia.tv.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alnolia.tv.data.Episode;
import com.alnolia.tv.data.EpisodeList;

/**
 * Opens the player on the list that PlayInfoProvider holds. Cloud play hands its play URLs in a
 * Bundle instead.
 */
public final class PlayerLauncher {

    /** The cloud play URLs of a Bundle, in profile order 1 (smooth) to 4 (super). */
    private static final String[] QUALITY_KEYS = {
            "video_url_quality_smooth_320p", "video_url_quality_normal_480p",
            "video_url_quality_high_720p", "video_url_quality_super_1080p"
    };

    /**
     * Called before a launch; the player reads all it needs from PlayInfoProvider and the intent,
     * so nothing is kept from an earlier launch.
     */
    public static void init() {
    }

    /** The same step as init, under the name the home screen calls. */
    public static void prepare() {
        init();
    }

    /**
     * PLAY_MODE 0 plays what PlayInfoProvider holds.
     */
    public static void launch(Context context, String referer, String poster, String bitrate) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("PLAY_MODE", 0);
        intent.putExtra("referer", referer);
        intent.putExtra("poster", poster);
        intent.putExtra("bitrate", bitrate);
        if (!(context instanceof Activity)) {
            // An activity started from outside an activity, such as the application context, needs
            // a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Cloud play: one episode of one part whose URLs are the Bundle's quality keys, keyed by gcid
     * and cid for its play record and captions.
     */
    public static void start(Activity activity, Bundle args) {
        // Counted first because the Part is sized up front. With only the 480p and 1080p keys, the
        // part holds 2 URLs.
        int count = 0;
        for (String key : QUALITY_KEYS) {
            if (args.getString(key) != null) {
                count++;
            }
        }
        Episode.Part part = new Episode.Part(count);
        int pos = 0;
        for (int i = 0; i < QUALITY_KEYS.length; i++) {
            String url = args.getString(QUALITY_KEYS[i]);
            if (url != null) {
                Episode.Part.URL partUrl = new Episode.Part.URL();
                // The profile comes from the key's place, not from the slot. In that example,
                // slots 0 and 1 get profiles 2 and 4.
                partUrl.profile = i + 1;
                partUrl.url = url;
                part.addURL(partUrl, pos++);
            }
        }
        Episode episode = new Episode(1);
        episode.addPart(part, 0);
        EpisodeList list = new EpisodeList(1);
        list.title = args.getString("video_display_title");
        list.gcid = args.getString("gcid");
        list.cid = args.getString("cid");
        list.addEpisode(episode, 0);

        // Episode 0, part 0. This has to be set before launch, since the player reads from
        // PlayInfoProvider.
        PlayInfoProvider.startPlay(list, 0, 0, false);
        init();
        // Referer 108 marks cloud play.
        launch(activity, "108", null, null);
    }
}
