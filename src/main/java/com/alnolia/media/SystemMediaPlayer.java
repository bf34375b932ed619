/*
 * Backs IMediaPlayer with the platform android.media.MediaPlayer. createPlayer builds the platform
 * player, and every other call forwards to it. Each listener setter registers a platform listener
 * whose callback drops the platform player argument, and for size changes also the width and
 * height. The callback then calls the IMediaPlayer listener with this wrapper in their place.
 */
package com.alnolia.media;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

/**
 * Adapts android.media.MediaPlayer to IMediaPlayer. Platform callbacks pass the platform player and
 * extra arguments; the adapters drop these and pass this wrapper instead.
 */
public class SystemMediaPlayer implements IMediaPlayer {

	/**
	 * Set only by createPlayer; the methods below dereference it without a null check.
	 */
	private android.media.MediaPlayer player;

	@Override
	public final void createPlayer(Context context) {
		// The context argument is not used, since the platform constructor takes none; listeners
		// set before a second call stay on the replaced instance.
		player = new android.media.MediaPlayer();
	}

	@Override
	public final void setDisplay(SurfaceHolder holder) {
		player.setDisplay(holder);
	}

	@Override
	public final void setAudioStreamType() {
		// The platform player applies the stream type only if it is set before preparing, so this
		// must be called before prepareAsync.
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	@Override
	public final void setScreenOnWhilePlaying() {
		// Keeping the screen on only takes effect once a SurfaceHolder has been set through
		// setDisplay.
		player.setScreenOnWhilePlaying(true);
	}

	@Override
	public final void setDataSource(Context context, Uri uri,
			Map<String, String> headers) throws IOException {
		// An IOException from the platform call propagates unchanged to the caller.
		player.setDataSource(context, uri, headers);
	}

	@Override
	public final void prepareAsync() {
		player.prepareAsync();
	}

	@Override
	public final void start() {
		player.start();
	}

	@Override
	public final void pause() {
		player.pause();
	}

	@Override
	public final void stop() {
		player.stop();
	}

	@Override
	public final void reset() {
		player.reset();
	}

	@Override
	public final void release() {
		player.release();
	}

	@Override
	public final void seekTo(int msec) {
		player.seekTo(msec);
	}

	@Override
	public final int getCurrentPosition() {
		// Position and duration are both in milliseconds, exactly as the platform reports them.
		return player.getCurrentPosition();
	}

	@Override
	public final int getDuration() {
		return player.getDuration();
	}

	@Override
	public final int getVideoWidth() {
		return player.getVideoWidth();
	}

	@Override
	public final int getVideoHeight() {
		return player.getVideoHeight();
	}

	@Override
	public final boolean isPlaying() {
		return player.isPlaying();
	}

	@Override
	public final void setOnPreparedListener(final OnPreparedListener listener) {
		player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {	
			@Override public void onPrepared(android.media.MediaPlayer arg0) {
				// arg0 is the platform player; it is replaced by this wrapper, so listeners never
				// see the platform type.
				listener.onPrepared(SystemMediaPlayer.this);
			}
		});
	}

	@Override
	public final void setOnCompletionListener(
			final OnCompletionListener listener) {
		player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			@Override public void onCompletion(android.media.MediaPlayer arg0) {
				listener.onCompletion();
			}
		});
	}

	@Override
	public final void setOnBufferingUpdateListener(
			final OnBufferingUpdateListener listener) {
		player.setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() {
			// Percent is the platform's buffered share of the content, passed through unchanged.
			@Override public void onBufferingUpdate(android.media.MediaPlayer arg0, int percent) {
				listener.onBufferingUpdate(SystemMediaPlayer.this, percent);
			}	
		});
	}

	@Override
	public final void setOnPlaybackBufferingUpdateListener(
			final OnPlaybackBufferingUpdateListener listener) {
		// empty implement
	}

	@Override
	public final void setOnVideoSizeChangedListener(
			final OnVideoSizeChangedListener listener) {
		player.setOnVideoSizeChangedListener(new android.media.MediaPlayer.OnVideoSizeChangedListener() {
			@Override public void onVideoSizeChanged(android.media.MediaPlayer mp, int width,
					int height) {
				// Width and height are discarded, so a listener must read them back through
				// getVideoWidth and getVideoHeight.
				listener.onVideoSizeChanged(SystemMediaPlayer.this);
			}
	    });
	}

	@Override
	public final void setOnErrorListener(final OnErrorListener listener) {
		player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
			@Override public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
				// The platform player is dropped because the interface has no slot for it; if this
				// returns false, the platform goes on to call the completion listener.
				return listener.onError(what, extra);
			}
		});
	}

	@Override
	public final void setOnInfoListener(final OnInfoListener listener) {
		player.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
				// The boolean result goes back to the platform unchanged.
				return listener.onInfo(SystemMediaPlayer.this, what, extra);
			}
		});
	}

}
