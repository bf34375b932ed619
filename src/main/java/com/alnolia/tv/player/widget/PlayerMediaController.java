/*
 * Wraps the player's control bar, which it inflates into the PlayerActivity's root, and turns
 * remote key events into play, seek, volume and menu actions on the VideoView. A static
 * main-thread Handler and a static current controller let init start a once-a-second refresh, and
 * let refreshEpisodes and release reach the newest controller. The refresh only redraws a visible
 * bar. When a part ends, onCompletion advances through the PlayUrl or the PlaySource and reopens
 * the video. The menu's answers return through the activity to selectEpisode.
 */
package com.alnolia.tv.player.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alnolia.media.IMediaPlayer;
import com.alnolia.tv.detail.EpisodesSelectDialogActivity;
import com.alnolia.tv.player.OnlinePlaySource;
import com.alnolia.tv.player.PlaySource;
import com.alnolia.tv.player.PlayUrl;
import com.alnolia.tv.player.PlayerActivity;
import com.alnolia.tv.player.PlayerMenuActivity;
import com.alnolia.tv.util.PlayerSettings;
import com.alnolia.widget.VideoView;
import com.cyvolio.kankan.tv.R;

import java.util.Locale;
import java.util.Set;

/**
 * The player's control bar and remote keys: play/pause (OK), seek (left/right), volume (up/down),
 * the menu (episodes, quality, captions); at the end of a part it plays the next part or episode.
 */
public class PlayerMediaController {
    /**
     * Milliseconds moved by one left or right press.
     */
    private static final int SEEK_STEP = 10000;
    /**
     * Milliseconds the bar stays up after the last show.
     */
    private static final int SHOW_TIME = 5000;

    /**
     * Created lazily on the main looper by init. It is static, so it outlives any one controller;
     * release empties its queue but keeps it.
     */
    private static Handler handler;
    /**
     * The most recently constructed controller. The static updater and refreshEpisodes act on it,
     * and release sets it to null.
     */
    private static PlayerMediaController current;

    private final PlayerActivity activity;
    private final PlaySource playSource;
    private final VideoView videoView;
    private final View controlBar;
    private final TextView titleText;
    private final TextView timeCurrentText;
    private final TextView timeTotalText;
    private final SeekBar progressBar;
    private final ImageButton pauseButton;
    private final VolumeWidget volumeWidget;
    private IMediaPlayer.OnBufferingUpdateListener bufferingListener;

    /**
     * Reposts itself every 1000 ms even with no controller, so it keeps running until release
     * clears the handler's queue.
     */
    private static final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (current != null && current.controlBar.getVisibility() == View.VISIBLE) {
                current.refresh();
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Posted on the bar in show. Removing it there first makes each show restart the full five
     * seconds.
     */
    private final Runnable hider = new Runnable() {
        @Override
        public void run() {
            controlBar.setVisibility(View.GONE);
        }
    };

    public PlayerMediaController(PlayerActivity activity, PlaySource playSource) {
        this.activity = activity;
        this.playSource = playSource;
        // The lookups below run after inflating, so views of this layout can be found through the
        // activity.
        LayoutInflater.from(activity).inflate(R.layout.media_controller_layout, activity.getRootView(), true);
        videoView = (VideoView) activity.findViewById(R.id.player_video_view);
        controlBar = activity.findViewById(R.id.mediacontroller_rl_control_bar);
        titleText = (TextView) activity.findViewById(R.id.mediacontroller_tv_title);
        timeCurrentText = (TextView) activity.findViewById(R.id.mediacontroller_time_current);
        timeTotalText = (TextView) activity.findViewById(R.id.mediacontroller_time_total);
        progressBar = (SeekBar) activity.findViewById(R.id.mediacontroller_progress);
        pauseButton = (ImageButton) activity.findViewById(R.id.mediacontroller_pause);
        volumeWidget = (VolumeWidget) activity.findViewById(R.id.player_volume_widget);
        // Replaces any earlier controller as the target of the static updater.
        current = this;
    }

    /** Devices with an on-screen navigation bar let the player hide it. */
    public static boolean supportsSystemUi(Context context) {
        // Treats the absence of a permanent menu key as the sign of an on-screen navigation bar.
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    /** Starts the once-a-second refresh of the shown control bar. */
    public static void init() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Removing it first keeps a repeated init from queueing a second updater, which would
        // refresh twice a second.
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    public static void release() {
        if (handler != null) {
            // A null token removes every pending callback, including the updater, so init must run
            // again to restart refreshing.
            handler.removeCallbacksAndMessages(null);
        }
        current = null;
    }

    /** Shows the episode that is now playing. */
    public static void refreshEpisodes() {
        if (current != null) {
            current.refresh();
        }
    }

    public void setOnBufferingListener(IMediaPlayer.OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    /** From the VideoView: the engine's buffering progress. */
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        if (bufferingListener != null) {
            bufferingListener.onBufferingUpdate(mp, percent);
        }
    }

    /** From the VideoView: the part has played to its end. */
    public void onCompletion() {
        activity.setCompleted(true);
        PlayUrl playUrl = playSource.getPlayUrl();
        // Fallback order: the next part of this episode first, then the next item of the source.
        // Otherwise the player closes without reopening.
        if (playUrl != null && playUrl.hasNextPart()) {
            playUrl.nextPart();
        } else if (playSource.hasNext()) {
            playSource.nextItem();
        } else {
            activity.exitPlayer();
            return;
        }
        reopen();
    }

    public void refresh() {
        PlayUrl playUrl = playSource.getPlayUrl();
        titleText.setText(playUrl != null ? playUrl.getFullTitle() : "");
        // A negative duration is shown as 0 and gives the bar a maximum of 0.
        int duration = videoView.getDuration();
        int position = videoView.getCurrentPosition();
        timeCurrentText.setText(formatTime(position));
        timeTotalText.setText(formatTime(Math.max(duration, 0)));
        progressBar.setMax(Math.max(duration, 0));
        progressBar.setProgress(position);
        setPlaying(videoView.isPlaying());
    }

    public void setPlaying(boolean playing) {
        pauseButton.setImageResource(playing ? R.drawable.player_control_pause : R.drawable.player_control_start);
    }

    public void show() {
        refresh();
        controlBar.setVisibility(View.VISIBLE);
        controlBar.removeCallbacks(hider);
        controlBar.postDelayed(hider, SHOW_TIME);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only ACTION_DOWN acts. The matching up event is still consumed by returning true.
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            if (down) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
                show();
            }
            return true;
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            if (down) {
                // At 5000 ms, a left press gives max(0, -5000) = 0. At 95000 ms of a 100000 ms
                // video, a right press gives min(105000, 100000) = 100000. Without a positive
                // duration, only the lower bound applies.
                int step = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -SEEK_STEP : SEEK_STEP;
                int duration = videoView.getDuration();
                int position = Math.max(0, videoView.getCurrentPosition() + step);
                videoView.seekTo(duration > 0 ? Math.min(position, duration) : position);
                show();
            }
            return true;
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_VOLUME_UP:
            if (down) {
                volumeWidget.volumeUp();
            }
            return true;
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            if (down) {
                volumeWidget.volumeDown();
            }
            return true;
        case KeyEvent.KEYCODE_MENU:
            if (down) {
                openMenu();
            }
            return true;
        default:
            // Unhandled keys return false, so the caller can handle them.
            return false;
        }
    }

    /**
     * The menu answers through PlayerActivity.onActivityResult: 1000 with an episode and profile,
     * 1002 for the caption delay.
     */
    private void openMenu() {
        PlayUrl playUrl = playSource.getPlayUrl();
        Intent intent = new Intent(activity, PlayerMenuActivity.class);
        // Only online sources send a count, so other sources get no episodes row. The episode list
        // goes through a static field of the dialog activity, not the intent.
        if (playSource instanceof OnlinePlaySource) {
            EpisodesSelectDialogActivity.episodeList = ((OnlinePlaySource) playSource).list;
            intent.putExtra("episode_count", playSource.getCount());
        }
        if (playUrl != null) {
            intent.putExtra("key_select_pos", playUrl.getEpisodeIndex());
            intent.putExtra("initial_profile_index", playUrl.getProfile());
            Set<Integer> profiles = playUrl.getProfiles();
            if (profiles != null) {
                // Copies the set in its own iteration order; the menu then lists the array from
                // its end.
                int[] values = new int[profiles.size()];
                int i = 0;
                for (int profile : profiles) {
                    values[i++] = profile;
                }
                intent.putExtra("profiles", values);
            }
        }
        // Every menu answer uses request code 1000; the result code tells them apart.
        activity.startActivityForResult(intent, 1000);
    }

    /**
     * Plays episode idx; a profile above 0 becomes the play profile (kept in the settings, as the
     * player applies them to every item). The same episode in another profile resumes where it
     * was.
     */
    public void selectEpisode(int idx, int profile) {
        PlayUrl playUrl = playSource.getPlayUrl();
        boolean sameEpisode = playUrl != null && playUrl.getEpisodeIndex() == idx;
        // The setting is saved before the same-episode check, so it is stored even when playback
        // does not change.
        if (profile > 0) {
            PlayerSettings.getInstance(activity).setInt("play_profile", profile);
        }
        if (sameEpisode) {
            if (profile <= 0 || profile == playUrl.getProfile()) {
                return;
            }
            // The position is read before reset, and the seek after openVideo resumes there. For
            // example, a switch at 62000 ms resumes at 62000 ms in the new profile.
            int position = videoView.getCurrentPosition();
            playUrl.setProfile(profile);
            videoView.reset();
            activity.openVideo();
            activity.showQualityChangeTips();
            videoView.seekTo(position);
        } else {
            // Any other episode goes through the source; a null PlayUrl leaves playback as it is.
            playUrl = playSource.selectItem(idx);
            if (playUrl == null) {
                return;
            }
            if (profile > 0) {
                playUrl.setProfile(profile);
            }
            reopen();
        }
    }

    /**
     * Used by both completion and episode change: it resets the view, has the activity open the
     * video again, then redraws the bar.
     */
    private void reopen() {
        videoView.reset();
        activity.openVideo();
        refresh();
    }

    private static String formatTime(int ms) {
        int seconds = ms / 1000;
        // For example, 3725000 ms gives 3725 s, shown as 01:02:05. Fractions of a second are
        // dropped, and hours may run past two digits.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
