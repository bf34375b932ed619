/*
 * Runs the channel top bar: a clock, a network signal icon, a login icon with the user name, and a
 * search entry. Clicking login opens UserActivity when logged out; when logged in it shows a
 * MessageDialog with a Runnable that calls logout as its positive action. The clock Timer and the
 * connectivity receiver live from onResume to onPause. The login listener is added in onResume and
 * removed only in onDestroy, and its success and logout callbacks refresh the shown name.
 */
package com.alnolia.tv.homepage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.tv.BaseFragment;
import com.alnolia.tv.onlinerecord.RecordSyncManager;
import com.alnolia.tv.search.SearchActivity;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.user.login.User;
import com.alnolia.tv.user.login.UserActivity;
import com.alnolia.tv.widget.MessageDialog;
import com.cyvolio.kankan.tv.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 频道顶部操作栏：时间、网络状态、登录与搜索入口
 */
public final class ConfirmDialog extends BaseFragment implements LoginManager.LoginListener {
	TextView timeView;
	private TextView usernameView;
	ImageView signalView;
	private ImageView loginIcon;
	private ImageView searchIcon;
	Timer clockTimer;
	/**
	 * Bound to the looper of the thread that builds the fragment. The clock task sends its
	 * Runnable through it, so the TextView is set on that thread and not on the Timer thread.
	 */
	Handler handler= new Handler();
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.login_on_actionbar:
			case R.id.login_tv_username:
				// A logged-in user gets a logout confirmation; anyone else is sent to the login
				// screen.
				if (LoginManager.getInstance().syncLoginState()) {
					show(getActivity(), new Runnable() {
						@Override
						public void run() {
							logout();
						}
					});
				} else {
					Intent intent = new Intent(getActivity(), UserActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.search_on_actionbar:
				 Intent i = new Intent(getActivity(), SearchActivity.class);
				 startActivity(i);
				break;
			}
		}
	};
	
	/**
	 * Maps connectivity to an image level for the signal icon. No connection gives 0, and Wi-Fi
	 * gives calculateSignalLevel(rssi, 5), which falls in 0..4. Any other connected network, or a
	 * missing WifiManager, gives 5.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = 0;
			ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) 
				{
					WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					if (wifiManager != null) {
						int rssi = wifiManager.getConnectionInfo().getRssi();
						level = WifiManager.calculateSignalLevel(rssi, 5);
					} else {
						level = 5;
					}
				}
				else
				{
					level = 5;  
				}

			} else {
				level = 0;
			}

			if (signalView != null) {
				signalView.setImageLevel(level);
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.actionbar_fragment, container, false);	
		
		timeView = (TextView) view.findViewById(R.id.time);
		signalView = (ImageView) view.findViewById(R.id.network_status);
		
		loginIcon = (ImageView) view.findViewById(R.id.login_on_actionbar);
		usernameView = (TextView) view.findViewById(R.id.login_tv_username);

		//添加Click监听
		loginIcon.setOnClickListener(clickListener);
		usernameView.setOnClickListener(clickListener);
		
		
		loginIcon.setOnFocusChangeListener(loginFocusListener);

		//更新用户名
		refreshUsername();
		  searchIcon = (ImageView)view.findViewById(R.id.search_on_actionbar);
		  searchIcon.setOnClickListener(clickListener);
		  searchIcon.setOnFocusChangeListener(searchFocusListener);
		
		return view;
	}
	
	/**
	 * Returns whether the user is still logged in after the refresh; logout relies on this to pick
	 * its toast.
	 */
	private boolean refreshUsername() {

		boolean isLogined = false;
		if (LoginManager.getInstance().syncLoginState()) {
			usernameView.setText(getDisplayName());
			isLogined = true;
		} else {
			usernameView.setText(getResources().getString(R.string.login));
		}

		return isLogined;
	}
	
	/**
	 * Prefers the nickname, then the username, then the id, and returns an empty string when there
	 * is no user. It is static so show can use it too.
	 */
	private static String getDisplayName() {
		User user = LoginManager.getInstance().getUser();
		return user != null ? !TextUtils.isEmpty(user.nickName) ? user.nickName : !TextUtils
				.isEmpty(user.username) ? user.username : user.id : "";
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A fresh Timer is made on each resume because onPause cancels the old one, and a
		// cancelled Timer cannot take new tasks.
		clockTimer = new Timer("time_updater");
		// A delay of 0 sets the clock at once, then it updates every 60000 ms in 24-hour HH:mm.
		clockTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message.obtain(handler, new Runnable() {
					@Override
					public void run() {
						if (timeView != null) {
							timeView.setText(new SimpleDateFormat("HH:mm", Locale.US).format(new Date()));
						}
					}
				}).sendToTarget();
			}
		}, 0, 60 * 1000);

		LoginManager.getInstance().addListener(this);

		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		getActivity().registerReceiver(networkReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (clockTimer != null) {
			clockTimer.cancel();
			clockTimer = null;
		}
		// Must pair with the register call in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(networkReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Removed here rather than in onPause, so the name still follows login changes while the
		// fragment is paused.
		LoginManager.getInstance().removeListener(this);
	}

	
	/**
	 * Gaining focus shows the logged-in icon and highlights the user name; losing it restores
	 * both.
	 */
	private View.OnFocusChangeListener loginFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			
			if (hasFocus) {
				loginIcon.setImageResource(R.drawable.ic_user_logined);
				usernameView.setTextColor(getResources().getColor(R.color.title_username));
			}else{
				loginIcon.setImageResource(R.drawable.ic_user_login_not);
				usernameView.setTextColor(getResources().getColor(R.color.white));
			}
					
		}
	};

	private View.OnFocusChangeListener searchFocusListener =new View.OnFocusChangeListener(){
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				searchIcon.setImageResource(R.drawable.search_focused);
			}else{
				searchIcon.setImageResource(R.drawable.search_white);
			}
		
		}
		
	};
	/**
	 * Calls clearOnline and LoginManager.logout, then reads the login state again. If the user is
	 * still logged in the failure toast is shown, otherwise the success toast; the dialog is
	 * closed either way.
	 */
	public void logout() {
		RecordSyncManager.getInstance().clearOnline(getActivity());
		LoginManager.getInstance().logout();
		if (refreshUsername()) {
			Toast.makeText(getActivity(), getResources().getString(R.string.quit_login_fail), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getActivity(), getResources().getString(R.string.quit_login_success), Toast.LENGTH_SHORT).show();
		}
		dismiss();
	}
	
	/**
	 * Holds the last dialog built by show; dismiss closes it only while it is showing.
	 */
	private MessageDialog logoutDialog = null;
	public void dismiss() {
		if (logoutDialog != null && logoutDialog.isShowing()) {
			logoutDialog.dismiss();
		}
	}
	/**
	 * Builds a new dialog on every call, fills the confirmation text with the current display
	 * name, and passes r as the positive action.
	 */
	public void show(Activity activity, Runnable r) {
		Resources rs = activity.getResources();
		String message = String.format(rs.getString(R.string.quit_login_sure),
					ConfirmDialog.getDisplayName());
		logoutDialog = new MessageDialog(activity, (byte) 0);
		logoutDialog.setTitleText(rs.getString(R.string.quit_login)).setMessageText(message)
				.setPositiveText(rs.getString(R.string.quit)).setNegativeText(rs.getString(R.string.cancel))
				.setPositiveAction(r).build().show();
	}
	
	
	/**
	 * Only login success and logout change the shown name; the start and failure callbacks do
	 * nothing.
	 */
	@Override
	public void onLoginStart() {
	}

	@Override
	public void onLoginSuccess() {
		refreshUsername();
	}

	@Override
	public void onLoginFailed(int errorCode) {
	}

	@Override
	public void onLogout() {
		refreshUsername();
	}

}
