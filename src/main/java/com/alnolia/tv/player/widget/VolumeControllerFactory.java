/*
 * Builds the VolumeController used by the player widgets; each call returns a new
 * VolumeControllerImpl.
 */
package com.alnolia.tv.player.widget;

import android.content.Context;

import com.alnolia.volume.VolumeController;
import com.alnolia.volume.VolumeControllerImpl;

public final class VolumeControllerFactory {
	public static VolumeController createVolumeController(Context context) {
		return new VolumeControllerImpl(context);
	}
}
