/*
 * Passes each VolumeController call straight to AudioManager for STREAM_MUSIC, so the range is the
 * device's own step count for that stream and nothing is cached between calls.
 */
package com.alnolia.volume;

import android.content.Context;
import android.media.AudioManager;

/**
 * Controls the music stream, which the players play on.
 */
public class VolumeControllerImpl implements VolumeController {
	private final AudioManager audioManager;

	public VolumeControllerImpl(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public int getMaxVolume() {
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	@Override
	public int getVolume() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void setVolume(int volume) {
		// Flags 0 asks for no volume panel and no feedback sound, so the change is silent.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}
}
