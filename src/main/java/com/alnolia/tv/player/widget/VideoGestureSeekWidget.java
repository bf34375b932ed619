/*
 * A seek-feedback overlay, inflated from a layout, that holds a progress text view. show makes it
 * visible. fadeOut plays a 300 ms alpha animation from full to half opacity, and the animation's
 * listener sets the view GONE when it ends. The private handler maps message 0 to fadeOut and
 * message 1 to show.
 */
package com.alnolia.tv.player.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvolio.kankan.tv.R;

import java.util.Formatter;
import java.util.Locale;

public class VideoGestureSeekWidget extends LinearLayout {
	
	private Animation fadeAnimation;
	private TextView progressView;
	private StringBuilder builder;
	private Formatter formatter;
	
	public VideoGestureSeekWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.gesture_seek_widget, this);
        // Alpha only drops to 0.5; the view disappears because the listener sets GONE at the end,
        // not because it becomes transparent.
        fadeAnimation = new AlphaAnimation(1.0f, 0.5f);
        fadeAnimation.setInterpolator(new AccelerateInterpolator());
        fadeAnimation.setDuration(300L);
        fadeAnimation.setAnimationListener(new VideoGestureFadeOutListener());
        builder = new StringBuilder();
        formatter = new Formatter(builder, Locale.getDefault());
    }
 
    @Override
    protected void onFinishInflate() {
        progressView = (TextView) findViewById(R.id.progress);
    }

    public final class VideoGestureFadeOutListener implements Animation.AnimationListener {
		public final void onAnimationEnd(final Animation animation) {
			setVisibility(GONE);
		}

		public final void onAnimationRepeat(final Animation animation) {
		}

		public final void onAnimationStart(final Animation animation) {
		}
	}
    
	protected final void fadeOut() {
		// Clearing first stops any fade in progress, so a repeated call restarts the fade from
		// full opacity.
		clearAnimation();
		startAnimation(fadeAnimation);
	}

	protected final void show() {
		setVisibility(VISIBLE);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public final void handleMessage(final Message message) {
			switch (message.what) {
			case 0:
				fadeOut();
				break;
			case 1:
				show();
				break;
			}
		}
	};
}
