package com.alnolia.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alnolia.config.AppConfig;
import com.alnolia.tv.content.ActionBarFragment;
import com.alnolia.tv.content.ContentFragment;
import com.alnolia.tv.content.MetroContainer;
import com.alnolia.tv.content.NaviFragment;
import com.alnolia.tv.content.RootRelativeLayout;
import com.alnolia.tv.monitor.NetworkChecker;
import com.alnolia.tv.monitor.StatsReporter;
import com.alnolia.tv.search.SearchActivity;
import com.alnolia.tv.update.UpdateChecker;
import com.alnolia.tv.user.FavoriteActivity;
import com.alnolia.tv.user.HistoryActivity;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.util.AppSetup;
import com.alnolia.tv.util.NetworkUtil;
import com.cyvolio.kankan.tv.R;

/**
 * 首页Activity
 */
public class MainActivity extends KankanActivity {

	private StatsReporter statsReporter;
	private NaviFragment naviFragment;
	NetworkChecker networkChecker;
	private MetroContainer metroContainer;
	private Handler handler;
	RootRelativeLayout rootLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();
		
		// AppConfig has to be initialised before the fragments and checkers below are created.
		AppConfig.init(this);
		rootLayout = rootView;
		rootLayout.setActivity(this);
		applyLayoutPadding();

		FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_frame);
		ViewGroup.LayoutParams lp = contentFrame.getLayoutParams();
		// Lets the content frame size itself to its content instead of the width set in the
		// layout.
		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		naviFragment = new NaviFragment();

		ft.replace(R.id.navi_control, naviFragment);
		ft.replace(R.id.action_bar, new ActionBarFragment());
		ft.commit();

		// The no-network dialog is skipped in offline mode.
		if (!NetworkUtil.isNetworkAvailable(this) && !AppSetup.isOfflineMode()) {
			new AlertDialog.Builder(MainActivity.this).setTitle(R.string.tip)
						.setMessage(R.string.tops_no_network)
						.setPositiveButton(R.string.setting, new NetworkUtil.SettingsClickListener(this))
						.setNegativeButton(R.string.cancel, new NetworkUtil.CancelClickListener())
						.create().show();
		}

		// checkNetwork;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		boolean isActiveMobile = (info != null)
				&& (info.getType() == ConnectivityManager.TYPE_MOBILE)
				&& info.isConnectedOrConnecting();

		// The network checker runs only when the active connection is not mobile, so
		// networkChecker may stay null and has to be null-checked before use.
		if (!isActiveMobile) {
			networkChecker = new NetworkChecker(this);
			networkChecker.start();
		}

		statsReporter = new StatsReporter(this);
		statsReporter.start();
	}

	/**
	 * Apply the padding to the root layout, only if it's not the current
	 * content.
	 */
	private void applyLayoutPadding() {
		int paddingLeft = (int) getResources().getDimension(R.dimen.padding_left);
		int paddingRight = (int) getResources().getDimension(R.dimen.padding_right);
		int paddingTop = (int) getResources().getDimension(R.dimen.padding_top);

		rootLayout.setPadding(0, paddingTop, 0, 0);
		for (int i = 0; i < rootLayout.getChildCount(); i++) {
			View child = rootLayout.getChildAt(i);
			if (child != null && child.getId() != R.id.content_frame) {
				child.setPadding(paddingLeft, 0, paddingRight, 0);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!LoginManager.getInstance().isLoggedIn()) {
			LoginManager.getInstance().autoLogin();
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// The update check runs one second after each resume. Pending runs are cleared in
		// onDestroy.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				UpdateChecker.getInstance(getApplicationContext()).check();
			}
		}, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing the exit dialog here stops it from outliving this activity's window.
		ExitConfirmDialog.getInstance().dismiss();

		statsReporter.stop();
        handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onBackPressed() {
		int stackSize = getSupportFragmentManager().getBackStackEntryCount();
		// Back pops the fragment back stack first. On the first tab it asks to confirm exit, and
		// on any other tab it returns to tab 0.
		if (stackSize > 0) {
			super.onBackPressed();
		} else if (naviFragment.isFirstTabSelected()) {
			ExitConfirmDialog.getInstance().show(this, new Runnable() {
				@Override
				public void run() {
					if (networkChecker != null) {
						networkChecker.stop();
					}
					finish();
					// onTerminate is called directly on the application after finishing, to shut
					// the app down.
					getApplication().onTerminate();
				}
			});
		} else {
			naviFragment.selectTab(0);
		}
	}

	public final View getNaviView() {
		return naviFragment.getNaviView();
	}

	/**
	 * Returns -1 when the content frame holds no ContentFragment.
	 */
	public final int getCurrentContentId() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment current = fm.findFragmentById(R.id.content_frame);
		if (current instanceof ContentFragment) {
			return ((ContentFragment) current).getContentId();
		} else {
			return -1;
		}
	}

	@Override
	public final void addMenuItems(OptionMenu menu) {
		// Search, favorite, history, user center
		Resources res = getResources();
		menu.addItem(new OptionMenuItem(76, res.getDrawable(R.drawable.menu_search), res
				.getString(R.string.search_title)));
		menu.addItem(new OptionMenuItem(77, res.getDrawable(R.drawable.menu_favourite), res
				.getString(R.string.favorite)));
		menu.addItem(new OptionMenuItem(78, res.getDrawable(R.drawable.menu_history), res
				.getString(R.string.history_play)));
		menu.addItem(new OptionMenuItem(79, res.getDrawable(R.drawable.menu_user), res
				.getString(R.string.user_center)));
	}

	@Override
	public final void onMenuItemSelected(int id) {
		switch (id) {
		case 76:
			// Search
			openActivity(SearchActivity.class);
			break;
		case 77:
			// Favorite
			openActivity(FavoriteActivity.class);
			break;
		case 78:
			// History
			openActivity(HistoryActivity.class);
			break;
		case 79:
			// User center.
			naviFragment.selectTab(3);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns false, without navigating, when the id is not found under the current content.
	 */
	public final boolean navigateToItem(int id) {
		int index = ContentFragment.findIndex(getCurrentContentId(), id);
		if (index == -1) {
			return false;
		}
		naviFragment.navigateTo(index, true, id);
		return true;
	}

	public final MetroContainer getMetroContainer() {
		metroContainer = (MetroContainer) findViewById(R.id.metro_widget);
		return metroContainer;
	}

	public final void invalidateLayout() {
		rootLayout.invalidate();
	}
	
	public final NaviFragment getNaviFragment() {
		return naviFragment;
	}
}
