/*
 * Wraps an IMediaPlayer engine of a chosen class in a SurfaceView and tracks two states:
 * currentState, what the engine has reached, and targetState, what the caller last asked for.
 * setVideoPath releases any old engine, builds a new one by reflection, wires the inner listeners
 * and prepares it asynchronously. start, pause and seekTo called before preparation only record
 * intent, and innerPreparedListener replays them once the engine is ready. The surface callback
 * attaches or detaches the display whenever the surface appears or goes, whatever the order
 * relative to opening the engine. onMeasure sizes the view from the parent's space, the bounds and
 * ratio from setDisplayRatio, and the video size.
 */
package com.alnolia.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alnolia.media.IMediaPlayer;
import com.alnolia.media.SystemMediaPlayer;
import com.alnolia.tv.player.widget.PlayerMediaController;

/**
 * Surface that plays one path through the chosen IMediaPlayer engine. States follow the platform
 * VideoView: -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 completed. The
 * engine is opened at once and gets the surface when it exists.
 */
public class VideoView extends SurfaceView {
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;

	/** Display ratio codes, as DisplayRatio gives them. */
	private static final int RATIO_ORIGIN = 1;
	private static final int RATIO_4TO3 = 2;
	private static final int RATIO_16TO9 = 3;
	private static final int RATIO_FULLSCREEN = 4;

	/**
	 * A fresh instance of this class is made on each openVideo, so a change takes effect only at
	 * the next setVideoPath.
	 */
	private Class<? extends IMediaPlayer> playerClass = SystemMediaPlayer.class;
	private IMediaPlayer player;
	private Uri uri;
	private int currentState = STATE_IDLE;
	private int targetState = STATE_IDLE;
	/**
	 * Position in ms to seek to once prepared; 0 means none is pending.
	 */
	private int seekWhenPrepared;
	/**
	 * Null while no surface exists; openVideo attaches it only when set.
	 */
	private SurfaceHolder surfaceHolder;
	private PlayerMediaController mediaController;
	private IMediaPlayer.OnPreparedListener preparedListener;
	private IMediaPlayer.OnErrorListener errorListener;
	/**
	 * Stays 0 until setDisplayRatio is called, which onMeasure treats as auto.
	 */
	private int displayRatio;
	private int displayWidth;
	private int displayHeight;

	public VideoView(Context context) {
		super(context);
		getHolder().addCallback(surfaceCallback);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(surfaceCallback);
	}

	public void setMediaPlayerImpl(Class<? extends IMediaPlayer> playerClass) {
		this.playerClass = playerClass;
	}

	public boolean isSystemPlayer() {
		return playerClass == SystemMediaPlayer.class;
	}

	public boolean isCustomPlayer() {
		return playerClass == com.alnolia.media.CustomMediaPlayer.class;
	}

	public void setMediaController(PlayerMediaController controller) {
		mediaController = controller;
	}

	public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
		preparedListener = listener;
	}

	public void setMediaplayerPreparedListener(IMediaPlayer.OnPreparedListener listener) {
		setOnPreparedListener(listener);
	}

	public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
		errorListener = listener;
	}

	public int getCurrentState() {
		return currentState;
	}

	public int getTargetState() {
		return targetState;
	}

	/**
	 * Codes 0 auto (the video's aspect), 1 origin (the video's size), 2 4:3, 3 16:9 and 4 full
	 * screen; width and height, where given, bound the picture.
	 */
	public void setDisplayRatio(int ratio, int width, int height) {
		displayRatio = ratio;
		displayWidth = width;
		displayHeight = height;
		requestLayout();
	}

	public void setVideoPath(String path) {
		uri = Uri.parse(path);
		// Clears any seek left from the previous path so it does not carry over.
		seekWhenPrepared = 0;
		openVideo();
		requestLayout();
	}

	private void openVideo() {
		// Releasing first keeps at most one engine alive per view; the old one is reset and freed
		// before the new one is made.
		release();
		try {
			// Needs an accessible no-argument constructor; any exception here or later in the
			// block lands in the catch.
			player = playerClass.newInstance();
			player.createPlayer(getContext());
			player.setOnPreparedListener(innerPreparedListener);
			player.setOnCompletionListener(completionListener);
			player.setOnBufferingUpdateListener(bufferingListener);
			player.setOnVideoSizeChangedListener(sizeChangedListener);
			player.setOnErrorListener(innerErrorListener);
			player.setDataSource(getContext(), uri, null);
			// If the surface does not exist yet, surfaceCreated attaches it later.
			if (surfaceHolder != null) {
				player.setDisplay(surfaceHolder);
			}
			player.setAudioStreamType();
			player.setScreenOnWhilePlaying();
			player.prepareAsync();
			currentState = STATE_PREPARING;
		} catch (Exception e) {
			// A path the engine cannot open fails like a stream error.
			currentState = STATE_ERROR;
			targetState = STATE_ERROR;
			// Routed through the inner listener so the external error listener sees this failure
			// the same way as an engine error.
			innerErrorListener.onError(1, 0);
		}
	}

	private void release() {
		if (player != null) {
			player.reset();
			player.release();
			player = null;
		}
		currentState = STATE_IDLE;
	}

	/**
	 * True for prepared, playing, paused and completed; engine calls are made only in these
	 * states.
	 */
	private boolean isInPlaybackState() {
		return player != null && currentState != STATE_ERROR && currentState != STATE_IDLE
				&& currentState != STATE_PREPARING;
	}

	public void start() {
		if (isInPlaybackState()) {
			player.start();
			currentState = STATE_PLAYING;
		}
		// Set even when not ready, so onPrepared starts playback once preparation finishes.
		targetState = STATE_PLAYING;
	}

	public void pause() {
		if (isInPlaybackState() && player.isPlaying()) {
			player.pause();
			currentState = STATE_PAUSED;
		}
		// Recording the pause also cancels a pending start, so onPrepared will not auto-start.
		targetState = STATE_PAUSED;
	}

	/** Drops the engine; the view is idle again and takes a new path. */
	public void reset() {
		release();
		targetState = STATE_IDLE;
	}

	public void stopPlayback() {
		// stop goes only to an engine past preparing; reset then releases it either way.
		if (isInPlaybackState()) {
			player.stop();
		}
		reset();
	}

	public void seekTo(int msec) {
		if (isInPlaybackState()) {
			player.seekTo(msec);
			seekWhenPrepared = 0;
		} else {
			// Kept until onPrepared replays it; a seek on a prepared engine clears any pending
			// one.
			seekWhenPrepared = msec;
		}
	}

	/** -1 until the engine knows it. The getters are also called from the player's timer thread. */
	public int getDuration() {
		// The field is read once so a release on another thread between the check and the call
		// cannot leave a null to dereference.
		IMediaPlayer p = player;
		return isInPlaybackState() && p != null ? p.getDuration() : -1;
	}

	public int getCurrentPosition() {
		IMediaPlayer p = player;
		return isInPlaybackState() && p != null ? p.getCurrentPosition() : 0;
	}

	public boolean isPlaying() {
		IMediaPlayer p = player;
		return isInPlaybackState() && p != null && p.isPlaying();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The bounds narrow the offered size only when both are positive.
		if (displayWidth > 0 && displayHeight > 0) {
			width = Math.min(width, displayWidth);
			height = Math.min(height, displayHeight);
		}
		// Both are 0 before preparation, which leaves auto mode filling the bounds.
		int videoWidth = isInPlaybackState() ? player.getVideoWidth() : 0;
		int videoHeight = isInPlaybackState() ? player.getVideoHeight() : 0;
		int aspectWidth = videoWidth;
		int aspectHeight = videoHeight;
		// Auto keeps the video's own size as the aspect, the fixed ratios replace it, and full
		// screen zeroes it so no fitting happens.
		switch (displayRatio) {
		case RATIO_ORIGIN:
			// Origin uses the video size only if it fits inside the bounds; otherwise the bounds
			// stay.
			if (videoWidth > 0 && videoHeight > 0 && videoWidth <= width && videoHeight <= height) {
				width = videoWidth;
				height = videoHeight;
			}
			break;
		case RATIO_4TO3:
			aspectWidth = 4;
			aspectHeight = 3;
			break;
		case RATIO_16TO9:
			aspectWidth = 16;
			aspectHeight = 9;
			break;
		case RATIO_FULLSCREEN:
			aspectWidth = 0;
			break;
		}
		if (displayRatio != RATIO_ORIGIN && aspectWidth > 0 && aspectHeight > 0) {
			// Shrinks the side that is too long. Bounds 1920x1080 at 4:3 give 5760 > 4320, so
			// width becomes 1080*4/3 = 1440; a 1280x720 video in auto gives equal products, so
			// height becomes 1920*720/1280 = 1080.
			if (width * aspectHeight > height * aspectWidth) {
				width = height * aspectWidth / aspectHeight;
			} else {
				height = width * aspectHeight / aspectWidth;
			}
		}
		setMeasuredDimension(width, height);
	}

	private final IMediaPlayer.OnPreparedListener innerPreparedListener = new IMediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(IMediaPlayer mp) {
			// State is set first so seekTo and start pass isInPlaybackState and act instead of
			// deferring again.
			currentState = STATE_PREPARED;
			if (seekWhenPrepared != 0) {
				seekTo(seekWhenPrepared);
			}
			if (preparedListener != null) {
				preparedListener.onPrepared(mp);
			}
			// The video size is now known, so layout is redone with it.
			requestLayout();
			if (targetState == STATE_PLAYING) {
				start();
			}
		}
	};

	private final IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion() {
			currentState = STATE_PLAYBACK_COMPLETED;
			// The target becomes completed too, so no earlier play intent lingers.
			targetState = STATE_PLAYBACK_COMPLETED;
			if (mediaController != null) {
				mediaController.onCompletion();
			}
		}
	};

	private final IMediaPlayer.OnBufferingUpdateListener bufferingListener = new IMediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(IMediaPlayer mp, int percent) {
			if (mediaController != null) {
				mediaController.onBufferingUpdate(mp, percent);
			}
		}
	};

	private final IMediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(IMediaPlayer mp) {
			requestLayout();
		}
	};

	private final IMediaPlayer.OnErrorListener innerErrorListener = new IMediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(int what, int extra) {
			currentState = STATE_ERROR;
			targetState = STATE_ERROR;
			// With no external listener the error counts as handled; otherwise that listener's
			// answer is returned.
			return errorListener == null || errorListener.onError(what, extra);
		}
	};

	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Kept so an engine opened later gets the surface in openVideo.
			surfaceHolder = holder;
			if (player != null) {
				player.setDisplay(holder);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			surfaceHolder = null;
			if (player != null) {
				// Detaches the display so the engine keeps no reference to the destroyed surface.
				player.setDisplay(null);
			}
		}
	};
}
