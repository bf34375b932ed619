/*
 * Builds the home screen: a navigation fragment and an action bar fragment around a content frame,
 * a network check, and an options menu. onCreate pads the root's children and commits both
 * fragments in one transaction. Other screens reach the navigation state through getNaviFragment,
 * getNaviView, getCurrentTabIndex and selectNaviItem. Each resume retries auto login while logged
 * out, and one second after resuming runs an update check through the handler, whose pending
 * callbacks onDestroy clears. Back and the menu both act through the navigation fragment's
 * selectItem.
 */
package com.alnolia.tv.homepage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alnolia.tv.ExitManager;
import com.alnolia.tv.KankanActivity;
import com.alnolia.tv.search.SearchActivity;
import com.alnolia.tv.update.UpdateChecker;
import com.alnolia.tv.user.FavoriteActivity;
import com.alnolia.tv.user.HistoryActivity;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.util.NetworkUtils;
import com.cyvolio.kankan.tv.R;

/**
 * 首页Activity
 */
public class MainActivity extends KankanActivity {

	private NavigationFragment naviFragment;
	private MetroContainer metroContainer;
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();
		
		// rootLayout comes from KankanActivity; it is given this activity before padding and
		// fragments are set up.
		rootLayout.setActivity(this);
		applyLayoutPadding();

		FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_frame);
		ViewGroup.LayoutParams lp = contentFrame.getLayoutParams();
		// The content frame is sized to wrap its content instead of filling the root width.
		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// Kept in a field because back handling, the menu and the public getters all go through
		// it, and they assume onCreate has already run.
		naviFragment = new NavigationFragment();

		ft.replace(R.id.navi_control, naviFragment);
		// homepage/ConfirmDialog.java holds the action bar fragment.
		ft.replace(R.id.action_bar, new ConfirmDialog());
		ft.commit();

		// Checked once per creation. The dialog's Settings button opens system settings, and
		// Cancel only dismisses it.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			new AlertDialog.Builder(MainActivity.this).setTitle(R.string.tip)
						.setMessage(R.string.tops_no_network)
						.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(Settings.ACTION_SETTINGS));
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.create().show();
		}
	}

	/**
	 * Apply the padding to the root layout, only if it's not the current
	 * content.
	 */
	private void applyLayoutPadding() {
		int paddingLeft = (int) getResources().getDimension(R.dimen.padding_left);
		int paddingRight = (int) getResources().getDimension(R.dimen.padding_right);
		int paddingTop = (int) getResources().getDimension(R.dimen.padding_top);

		// The root gets only top padding. The loop skips the content frame, so it spans the full
		// width while every other child is inset left and right. The int cast truncates each
		// dimension to whole pixels.
		rootLayout.setPadding(0, paddingTop, 0, 0);
		for (int i = 0; i < rootLayout.getChildCount(); i++) {
			View child = rootLayout.getChildAt(i);
			if (child != null && child.getId() != R.id.content_frame) {
				child.setPadding(paddingLeft, 0, paddingRight, 0);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so returning from another screen retries login while the user is
		// still logged out.
		if (!LoginManager.getInstance().isLoggedIn()) {
			LoginManager.getInstance().autoLogin();
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// Posted on every post-resume, so each return to this screen schedules another update
		// check one second later.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				UpdateChecker.getInstance(MainActivity.this).check();
			}
		}, 1000);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ExitManager.getInstance().release();
        // A null token removes every pending callback, including a queued update check, so none
        // runs after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onBackPressed() {
		int stackSize = getSupportFragmentManager().getBackStackEntryCount();
		// Back pops the fragment back stack first. With the home button focused it asks to confirm
		// exit; anywhere else it returns to the home button.
		if (stackSize > 0) {
			super.onBackPressed();
		} else if (naviFragment.isHomeFocused()) {
			ExitManager.getInstance().confirmExit(this, new Runnable() {
				@Override
				public void run() {
					finish();
					// Exits the same way as the splash screen: finish, then a direct call to the
					// application's onTerminate.
					getApplication().onTerminate();
				}
			});
		} else {
			naviFragment.selectItem(1);
		}
	}

	public final View getNaviView() {
		return naviFragment.getCurrentButton();
	}

	/**
	 * The index of the navigation button whose content is shown.
	 */
	public final int getCurrentTabIndex() {
		return naviFragment.getSelectedIndex();
	}

	@Override
	public final void buildMenu(OptionsMenu menu) {
		// Search, favorite, history, user center
		Resources res = getResources();
		// These ids must match the cases in onMenuAction, where 76 to 79 map to search, favorites,
		// history and the user center.
		menu.addItem(new MenuItem(76, res.getDrawable(R.drawable.menu_search), res
				.getString(R.string.search_title)));
		menu.addItem(new MenuItem(77, res.getDrawable(R.drawable.menu_favourite), res
				.getString(R.string.favorite)));
		menu.addItem(new MenuItem(78, res.getDrawable(R.drawable.menu_history), res
				.getString(R.string.history_play)));
		menu.addItem(new MenuItem(79, res.getDrawable(R.drawable.menu_user), res
				.getString(R.string.user_center)));
	}

	@Override
	public final void onMenuAction(int id) {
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
			naviFragment.selectItem(4);
			break;
		default:
			break;
		}
	}

	/**
	 * Moves to the neighbouring tab when focus can't leave the content that way; returns false,
	 * without navigating, when there is no tab in that direction.
	 */
	public final boolean selectNaviItem(int direction) {
		// getNextFocusIndex returns -1 when the current tab has no neighbour in that direction;
		// otherwise the direction is passed on to focusItem as well.
		int index = BaseMetroFragment.getNextFocusIndex(getCurrentTabIndex(), direction);
		if (index == -1) {
			return false;
		}
		naviFragment.focusItem(index, true, direction);
		return true;
	}

	public final MetroContainer getMetroWidget() {
		// Looked up again on every call and stored in the field; findViewById returns null when
		// the widget is not in the current view tree.
		metroContainer = (MetroContainer) findViewById(R.id.metro_widget);
		return metroContainer;
	}

	public final void invalidateRoot() {
		// Forces the root layout to redraw.
		rootLayout.invalidate();
	}
	
	public final NavigationFragment getNaviFragment() {
		return naviFragment;
	}
}
