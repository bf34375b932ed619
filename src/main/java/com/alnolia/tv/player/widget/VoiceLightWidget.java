/*
 * A volume and brightness overlay, inflated from a layout, with a status icon and a percentage
 * text. It is shown and faded out through two handler messages. The constructor gets a volume
 * controller from the factory and works out pixel sizes from the screen height.
 * setVolumeController can later replace the controller and refresh the maximum volume.
 */
package com.alnolia.tv.player.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.volume.VolumeController;
import com.alnolia.tv.util.ScreenUtils;
import com.cyvolio.kankan.tv.R;

public class VoiceLightWidget extends LinearLayout {

	private Animation fadeAnimation;

	private float ratio;
	
	private ImageView statusView;

	private TextView percentageView;
	
	private int maxVolume;
	
	private int volumeStep;
	
	private VolumeController volumeController;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public final void handleMessage(final Message message) {
			switch (message.what) {
			case 0:
				// Message 0 restarts the fade from full opacity; the fade listener sets GONE when
				// the animation ends.
				clearAnimation();
				startAnimation(fadeAnimation);
				break;
			case 1:
				setVisibility(VISIBLE);
				
				break;
			}
		}
	};

	public VoiceLightWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.voice_light_widget, this);
		
		volumeController = VolumeControllerFactory.createVolumeController(context);
		
		int height = ScreenUtils.getScreenHeight(context);
		maxVolume = volumeController.getMaxVolume();
		
		// Pixels of screen height per volume step, over 70% of the screen: 1080 px with a maximum
		// of 15 gives 756 / 15 = 50. The maximum must be positive, as integer division by zero
		// throws ArithmeticException.
		volumeStep = (int) (height * 0.7) / maxVolume;
		// Pixels per percent of screen height; a 1080 px screen gives 10.8.
		ratio = height / 100f;

		fadeAnimation = new AlphaAnimation(1.0f, 0.5f);
		fadeAnimation.setInterpolator(new AccelerateInterpolator());
		fadeAnimation.setDuration(300);
		fadeAnimation.setAnimationListener(new VoiceLightFadeOutListener());
	}

	@Override
	protected void onFinishInflate() {
		statusView = (ImageView) findViewById(R.id.status);		
		percentageView = (TextView) findViewById(R.id.percentage);
	}

	public final class VoiceLightFadeOutListener
			implements
				Animation.AnimationListener {
		public final void onAnimationEnd(final Animation animation) {
			setVisibility(GONE);
		}

		public final void onAnimationRepeat(final Animation animation) {
		}

		public final void onAnimationStart(final Animation animation) {
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}
	
	public final void setVolumeController(VolumeController volumeController) {
		this.volumeController = volumeController;
		this.maxVolume = this.volumeController.getMaxVolume();
	}
	
}
