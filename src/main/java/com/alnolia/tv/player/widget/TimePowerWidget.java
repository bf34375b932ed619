/*
 * Shows the current time as HH:mm and a battery gauge inside a relative layout inflated from a
 * layout resource. While the view is attached to a window, two things keep it current: a runnable
 * on the main-thread handler rewrites the time once a minute, and a broadcast receiver for
 * battery-changed intents updates the charging icon and the gauge height. Both are started in
 * onAttachedToWindow and stopped in onDetachedFromWindow. They rely on the views and the gauge
 * height that onFinishInflate stores.
 */
package com.alnolia.tv.player.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.tv.util.Logger;
import com.cyvolio.kankan.tv.R;

import java.util.Calendar;

public class TimePowerWidget extends RelativeLayout {

	private static final Logger logger = Logger.create(TimePowerWidget.class
			.getSimpleName());
	
	private Context context;

	private TextView timeView;

	private ImageView batteryChargingView;

	private ImageView batteryChargeView;

	private ImageView thunderView;

	private BatteryReceiver receiver = new BatteryReceiver();

	/**
	 * Full height of the gauge in pixels, measured once in onFinishInflate; the charging bar is
	 * sized as a percentage of it.
	 */
	private int batteryHeight;

	private Handler handler = new Handler();

	private Runnable timeUpdater = new Runnable() {
		public final void run() {
			timeView.setText(getCurTime());
			// Re-posts itself, so the time refreshes every 60 seconds until removeCallbacks runs
			// on detach.
			handler.postDelayed(this, 60 * 1000);
		}
	};

	public TimePowerWidget(Context context) {
		super(context);
	}

	public TimePowerWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.time_power_layout, this);
	}

	@Override
	protected void onFinishInflate() {
		timeView = (TextView) findViewById(R.id.mediacontroller_tv_time);
		batteryChargeView = (ImageView) findViewById(R.id.mediacontroller_iv_battery_charge);
		// Both measure specs are 0, which is UNSPECIFIED, so the measured height is the view's own
		// wanted height and not one set by the parent.
		batteryChargeView.measure(0, 0);
		batteryHeight = batteryChargeView.getMeasuredHeight();
		batteryChargingView = (ImageView) findViewById(R.id.mediacontroller_iv_battery_charging);
		thunderView = (ImageView) findViewById(R.id.mediacontroller_charging_thunder);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.handler.post(timeUpdater);
		// Battery-changed is a sticky broadcast, so registering delivers the current battery state
		// at once instead of waiting for the next change.
		getContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.handler.removeCallbacks(timeUpdater);
		// Must pair with the register call in onAttachedToWindow; unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		getContext().unregisterReceiver(receiver);
	}

	/**
	 * @category 获取系统时间
	 * **/
	private String getCurTime() {
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		String st_hour = Integer.toString(hour);
		String st_minute = Integer.toString(minute);
		// Pads hour and minute to two digits on a 24-hour clock, so 9:05 gives "09:05".
		if (hour < 10) {
			st_hour = "0" + st_hour;
		}
		if (minute < 10) {
			st_minute = "0" + st_minute;
		}
		String time = st_hour + ":" + st_minute;
		return time;
	}

	/**
	 * 
	 * @category 电量变化广播接收器
	 */
	public final class BatteryReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Calls equals on the action, so a null action would throw here.
			if (action
					.equals(Intent.ACTION_POWER_DISCONNECTED)) {
				thunderView.setVisibility(View.GONE);
			} else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				// Missing extras default to level 0 out of 100 and status -1; status -1 falls to
				// the default branch and leaves the icon unchanged.
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				// 充电状态
				switch (status) {
				case BatteryManager.BATTERY_STATUS_CHARGING:
					thunderView.setVisibility(View.VISIBLE);
					thunderView.setImageResource(R.drawable.mediacontroller_chargin_thunder);
					break;
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					thunderView.setVisibility(View.GONE);
					break;
				case BatteryManager.BATTERY_STATUS_FULL:
					thunderView.setVisibility(View.GONE);
					break;
				default:
					break;
				}

				// Level is scaled to 0..100 with integer division, e.g. level 45 of scale 100
				// gives 45. Above 90 the gauge turns green and the partial bar is hidden.
				int percent = level * 100 / scale;
				// 电量监控
				if (percent > 90) {
					batteryChargeView.setBackgroundResource(R.drawable.meida_player_battery_shape_green);
					batteryChargingView.setVisibility(View.GONE);
				} else {
					batteryChargingView.setVisibility(View.VISIBLE);
					// 电量条最低按15%显示
					if (percent < 15) {
						percent = 15;
					}
					// With a gauge 40 px high, 45 percent gives 18 px; 5 percent is first raised
					// to 15, giving 6 px.
					int measure = batteryHeight * percent / 100;
					ViewGroup.LayoutParams layoutParams = batteryChargingView
							.getLayoutParams();
					layoutParams.height = measure;
					batteryChargingView.setLayoutParams(layoutParams);
				}

			}

		}
	}
}
