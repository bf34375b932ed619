/*
 * Wraps the package's own MediaPlayer behind IMediaPlayer, so callers can use it in place of
 * SystemMediaPlayer. createPlayer must run first: it builds the inner player with the given
 * context. Every other method forwards straight to that instance with the same arguments. Each
 * listener setter registers an anonymous adapter on the inner player that calls the IMediaPlayer
 * listener, adding this wrapper as the player argument where the interface asks for one.
 */
package com.alnolia.media;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

/**
 * Adapts the package's MediaPlayer to IMediaPlayer. Its callbacks carry no player argument, so each
 * adapter below passes this wrapper in its place.
 */
public class CustomMediaPlayer implements IMediaPlayer {

	/**
	 * Null until createPlayer runs; the forwarding methods do not check it, so calling any of them
	 * first throws a NullPointerException.
	 */
	private MediaPlayer player;

	@Override
	public final void createPlayer(Context context) {
		// Each call builds a new inner player and replaces the reference; listeners set earlier
		// stay registered on the replaced instance.
		player = new MediaPlayer(context);
	}

	@Override
	public final void setDisplay(SurfaceHolder holder) {
		player.setDisplay(holder);
	}

	@Override
	public final void setAudioStreamType() {
		// IMediaPlayer.setAudioStreamType takes no stream, so STREAM_MUSIC is fixed here.
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	@Override
	public final void setScreenOnWhilePlaying() {
		player.setScreenOnWhilePlaying(true);
	}

	@Override
	public final void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
		// The context, URI and headers pass through unchanged, and an IOException from the inner
		// player propagates to the caller.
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
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared() {
				// Passes this wrapper rather than the inner MediaPlayer, so listeners only ever
				// see the IMediaPlayer type.
				listener.onPrepared(CustomMediaPlayer.this);
			}
		});
	}

	@Override
	public final void setOnCompletionListener(final OnCompletionListener listener) {
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion() {
				// OnCompletionListener takes no player argument, so nothing is added here.
				listener.onCompletion();
			}
		});
	}

	@Override
	public final void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
	    player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(int percent) {
				// The percent value is passed through without scaling or range checks.
				listener.onBufferingUpdate(CustomMediaPlayer.this, percent);
			}
	    });
	}

	@Override
	public final void setOnPlaybackBufferingUpdateListener(final OnPlaybackBufferingUpdateListener listener) {
		// SystemMediaPlayer registers nothing for this callback, so this listener can only fire
		// while this class is the engine in use.
		player.setOnPlaybackBufferingUpdateListener(new MediaPlayer.OnPlaybackBufferingUpdateListener() {
			@Override
			public void onPlaybackBufferingUpdate(int percent) {
				listener.onPlaybackBufferingUpdate(CustomMediaPlayer.this, percent);
			}
	    });
	}

	@Override
	public final void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
	    player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged() {
				// The inner callback carries no size, so a listener that needs the new size has to
				// query getVideoWidth and getVideoHeight on the wrapper it receives.
				listener.onVideoSizeChanged(CustomMediaPlayer.this);
			}
	    });
	}

	@Override
	public final void setOnErrorListener(final OnErrorListener listener) {
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(int what, int extra) {
				// The listener's boolean goes back unchanged to the inner player; the interface
				// gives the error callback no player argument.
				return listener.onError(what, extra);
			}
		});
	}

	@Override
	public final void setOnInfoListener(final OnInfoListener listener) {
		player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(int what, int extra) {
				// The listener's boolean result is returned unchanged to the inner player.
				return listener.onInfo(CustomMediaPlayer.this, what, extra);
			}
		});
	}
	
}
