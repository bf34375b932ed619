package com.alnolia.media;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the custom player engine (outside code, not in the tree) that CustomMediaPlayer
 * wraps: the members CustomMediaPlayer calls, each handed on to the platform's
 * android.media.MediaPlayer. Its callbacks carry no player argument.
 */
public class MediaPlayer {

	public interface OnPreparedListener {
		void onPrepared();
	}

	public interface OnCompletionListener {
		void onCompletion();
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(int percent);
	}

	public interface OnPlaybackBufferingUpdateListener {
		void onPlaybackBufferingUpdate(int percent);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged();
	}

	public interface OnErrorListener {
		boolean onError(int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(int what, int extra);
	}

	private final android.media.MediaPlayer player = new android.media.MediaPlayer();
	private OnInfoListener infoListener;
	private OnPlaybackBufferingUpdateListener playbackBufferingListener;

	public MediaPlayer(Context context) {
		player.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
				// Playback stalls are reported as 0 % and their end as 100 %.
				if (playbackBufferingListener != null && (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START
						|| what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END)) {
					playbackBufferingListener.onPlaybackBufferingUpdate(
							what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START ? 0 : 100);
				}
				return infoListener != null && infoListener.onInfo(what, extra);
			}
		});
	}

	public void setDisplay(SurfaceHolder holder) {
		player.setDisplay(holder);
	}

	public void setAudioStreamType(int streamType) {
		player.setAudioStreamType(streamType);
	}

	public void setScreenOnWhilePlaying(boolean screenOn) {
		player.setScreenOnWhilePlaying(screenOn);
	}

	public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
		player.setDataSource(context, uri, headers);
	}

	public void prepareAsync() {
		player.prepareAsync();
	}

	public void start() {
		player.start();
	}

	public void pause() {
		player.pause();
	}

	public void stop() {
		player.stop();
	}

	public void reset() {
		player.reset();
	}

	public void release() {
		player.release();
	}

	public void seekTo(int msec) {
		player.seekTo(msec);
	}

	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	public int getDuration() {
		return player.getDuration();
	}

	public int getVideoWidth() {
		return player.getVideoWidth();
	}

	public int getVideoHeight() {
		return player.getVideoHeight();
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public void setOnPreparedListener(final OnPreparedListener listener) {
		player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(android.media.MediaPlayer mp) {
				listener.onPrepared();
			}
		});
	}

	public void setOnCompletionListener(final OnCompletionListener listener) {
		player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(android.media.MediaPlayer mp) {
				listener.onCompletion();
			}
		});
	}

	public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
		player.setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
				listener.onBufferingUpdate(percent);
			}
		});
	}

	public void setOnPlaybackBufferingUpdateListener(OnPlaybackBufferingUpdateListener listener) {
		playbackBufferingListener = listener;
	}

	public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
		player.setOnVideoSizeChangedListener(new android.media.MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
				listener.onVideoSizeChanged();
			}
		});
	}

	public void setOnErrorListener(final OnErrorListener listener) {
		player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
				return listener.onError(what, extra);
			}
		});
	}

	public void setOnInfoListener(OnInfoListener listener) {
		infoListener = listener;
	}
}
