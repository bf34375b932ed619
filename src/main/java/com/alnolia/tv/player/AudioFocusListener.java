/*
 * Logs each audio focus change at debug level through the activity's logger and takes no other
 * action.
 */
package com.alnolia.tv.player;

import android.media.AudioManager;

final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    final PlayerActivity activity;

    AudioFocusListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        PlayerActivity.logger.debug("audio focus changed. focus={}", focusChange);
    }
}
