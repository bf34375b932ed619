/*
 * A ten-step volume bar overlay. volumeUp and volumeDown move a selected level between 0 and 10
 * and turn it into a system volume. updateVolume then highlights that many bar segments, sets the
 * volume through the VolumeController, and shows the widget. A handler fades the widget out 2
 * seconds after the last change, and the fade listener sets it GONE. Only the first press reads
 * the current volume; after that the level is kept in a field.
 */
package com.alnolia.tv.player.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alnolia.volume.VolumeController;
import com.alnolia.tv.util.Logger;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.List;

public class VolumeWidget extends RelativeLayout {
	private final Logger logger = Logger.create(VolumeWidget.class.getName());
	private ImageView levelImage;
	private ImageView statusImage;
	private LinearLayout levelLayout;

	private VolumeController volumeController;

	private List<View> levelViews;

	private final int levelSize = 10;
	/**
	 * -1 means no press yet. After the first press it stays within 0..levelSize and is no longer
	 * worked out from the controller's volume.
	 */
	private int selectedLevel = -1;

	private Animation fadeAnimation;

	private Context context;

	public VolumeWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.player_volume_widget,
				this);
		volumeController = VolumeControllerFactory
				.createVolumeController(context);
		// 淡出
		fadeAnimation = new AlphaAnimation(1.0f, 0.5f);
		fadeAnimation.setInterpolator(new AccelerateInterpolator());
		fadeAnimation.setDuration(300);
		fadeAnimation.setAnimationListener(new VolumeFadeOutListener());
	}

	@Override
	protected void onFinishInflate() {
		levelImage = (ImageView) findViewById(R.id.volume_level_img);
		statusImage = (ImageView) findViewById(R.id.volume_status_img);
		levelLayout = (LinearLayout) findViewById(R.id.volume_level_layout);
		levelViews = new ArrayList<View>();
		for (int i = 0; i < levelSize; i++) {
			View view = new View(context);
			view.setBackgroundResource(R.drawable.player_volume_level_selector);
			view.setSelected(false);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			//根据分辨率设置宽高
			float density = context.getResources().getDisplayMetrics().density;
			params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			// Each segment is 10 dp high with 3 dp top and bottom margins, converted by display
			// density; at density 2.0 that is 20 px and 6 px.
			params.height = (int) (10 * density);
			params.bottomMargin = ((int) (3 * density));
			params.topMargin = ((int) (3 * density));
			// Each new segment is inserted at index 0, so levelViews.get(0) ends up as the
			// layout's last child and lower levels fill from the end of the layout.
			levelLayout.addView(view, 0, params);
			levelViews.add(view);
		}
	}

	/**
	 * 增加音量
	 */
	public final void volumeUp() {
		int max = volumeController.getMaxVolume();
		int current = volumeController.getVolume();
		// 当前音量处于可控制范围内
		if (current >= 0 && max >= 0 && current <= max) {
			// 这是第一次调节音量的处理
			if (selectedLevel < 0) {
				// Current 7 of max 15 gives (7/15)*10 = 4.67, cut to 4. The increment then makes
				// 5, and the volume becomes (int)(15*0.5) = 7.
				selectedLevel = (int) ((current / (float) max) * levelSize);
			}
			selectedLevel++;
			// 当前范围超过最大范围后的处理
			if (selectedLevel > levelSize) {
				selectedLevel = levelSize;
			}
			// 音量调节
			int volume = (int) (max * (selectedLevel / (float) levelSize));
			updateVolume(volume, selectedLevel);
		}
	}

	/**
	 * 减少音量
	 */
	public final void volumeDown() {
		int max = volumeController.getMaxVolume();
		int current = volumeController.getVolume();
		// 当前音量处于可控制范围内
		if (current >= 0 && max >= 0 && current <= max) {
			// 这是第一次调节音量的处理
			if (selectedLevel < 0) {
				// Same mapping as in volumeUp, then one level down, clamped at 0 so that volume 0
				// can be reached.
				selectedLevel = (int) ((current / (float) max) * levelSize);
			}
			selectedLevel--;
			// 当前范围超过最小范围后的处理
			if (selectedLevel < 0) {
				selectedLevel = 0;
			}
			// 音量调节
			int volume = (int) (max * (selectedLevel / (float) levelSize));
			updateVolume(volume, selectedLevel);
		}
	}

	private void updateVolume(int volume, int level) {
		for (int i = 0; i < levelSize; i++) {
			View view = levelViews.get(i);
			// 这一级别需要选中
			if (i + 1 <= level) {
				if (!view.isSelected()) {
					view.setSelected(true);
				}
			} else {
				if (view.isSelected()) {
					view.setSelected(false);
				}
			}
		}
		// 变化音量
		volumeController.setVolume(volume);
		// 显示该控件,2秒后隐藏
		handler.sendEmptyMessage(MSG_SHOW);
		Message message = handler.obtainMessage(MSG_FADE_OUT);
		// The new message is obtained but not yet queued, so this removes only an earlier pending
		// fade; each change restarts the 2-second countdown.
		handler.removeMessages(MSG_FADE_OUT);
		handler.sendMessageDelayed(message, 2000);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public final void handleMessage(final Message message) {
			switch (message.what) {
			case MSG_FADE_OUT:
				clearAnimation();
				startAnimation(fadeAnimation);
				break;
			case MSG_SHOW:
				setVisibility(VISIBLE);
				break;
			}
		}
	};

	public final class VolumeFadeOutListener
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

	/**
	 * These are compile-time constants, which lets the handler's switch use them even though they
	 * are declared after it.
	 */
	private static final int MSG_FADE_OUT = 0;

	private static final int MSG_SHOW = 1;
}
