package com.alnolia.volume;

/**
 * Reads and sets the playback volume in the stream's own steps (0..getMaxVolume()).
 */
public interface VolumeController {
	/**
	 * The highest step depends on the device and stream.
	 */
	int getMaxVolume();

	int getVolume();

	/**
	 * Expects a step in 0..getMaxVolume().
	 */
	void setVolume(int volume);
}
