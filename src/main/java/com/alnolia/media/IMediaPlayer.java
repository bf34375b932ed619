/*
 * Defines one playback contract, implemented by CustomMediaPlayer and SystemMediaPlayer, so
 * callers can drive either engine through a single type. createPlayer must come first, because
 * both implementations build their inner player there and dereference it in every other method.
 * The nested listener interfaces mirror the engines' callbacks, with the wrapper itself passed as
 * mp.
 */
package com.alnolia.media;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

public interface IMediaPlayer {

	public interface OnPreparedListener {
		public void onPrepared(IMediaPlayer mp);
	}
	
	public interface OnCompletionListener {
		/**
		 * Completion and error callbacks carry no player argument, unlike the other listeners.
		 */
		public void onCompletion();
	}
	
	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(IMediaPlayer mp, int percent);
	}
	
	/**
	 * Reports playback buffering rather than download progress. SystemMediaPlayer never fires it.
	 */
	public interface OnPlaybackBufferingUpdateListener {
		void onPlaybackBufferingUpdate(IMediaPlayer mp, int percent);
	}

	public interface OnVideoSizeChangedListener {
		public void onVideoSizeChanged(IMediaPlayer mp);
	}
	
	public interface OnErrorListener {
		/**
		 * Both implementations hand this boolean back to the underlying engine unchanged.
		 */
		boolean onError(int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(IMediaPlayer mp, int what, int extra);
	}

	public void createPlayer(Context context);
	
	public void setDisplay(SurfaceHolder sh);
	
	/**
	 * Takes no stream type; both implementations fix it to STREAM_MUSIC.
	 */
	public void setAudioStreamType();

	public void setDataSource(Context context,
			Uri uri, Map<String, String> headers) throws IOException;

	public void setScreenOnWhilePlaying();

	public void prepareAsync();
	
	public void start();
	
	public void pause();
	
	public void stop();
	
	public void reset();
	
	public void release();
	
	public void seekTo(int msec);

	public int getCurrentPosition();
	
	public int getDuration();
	
	public int getVideoWidth();
	
	public int getVideoHeight();
	
	public boolean isPlaying();
	
	void setOnPreparedListener(OnPreparedListener listener);

	void setOnCompletionListener(OnCompletionListener listener);

	void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

	void setOnPlaybackBufferingUpdateListener(OnPlaybackBufferingUpdateListener listener);

	void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

	void setOnErrorListener(OnErrorListener listener);

	void setOnInfoListener(OnInfoListener listener);
	
}
