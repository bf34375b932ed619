/*
 * Runs the six-button navigation bar whose focus decides which page fills the content frame. A
 * button's position in navButtons is its index into the three icon arrays, and onFocusChange maps
 * it to a fragment class. Gaining focus marks the button selected. When the host MainActivity
 * reports a different current tab, it also replaces the content with that tab's fragment, sliding
 * in from the side the focus travelled towards. focusItem moves focus to a button and can hand a
 * direction to the next fragment once.
 */
package com.alnolia.tv.homepage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alnolia.tv.channel.HomeChannelFragment;
import com.alnolia.tv.homepage.apps.AppsFragment;
import com.alnolia.tv.setting.SettingHomeFragment;
import com.alnolia.tv.user.UserCenterFragment;
import com.alnolia.tv.BaseFragment;
import com.cyvolio.kankan.tv.R;

public final class NavigationFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener {
	/**
	 * All three icon arrays follow navButtons order: apps, home, channel, topic, user, settings.
	 */
	private static final int[] SELECTED_ICONS = new int[] {
	        R.drawable.navi_apps_selected, R.drawable.navi_home_selected,
	        R.drawable.navi_channel_selected, R.drawable.navi_topic_selected,
	        R.drawable.navi_user_selected, R.drawable.navi_settings_selected,};

	private static final int[] NORMAL_ICONS = new int[] {
	        R.drawable.navi_apps, R.drawable.navi_home,
	        R.drawable.navi_channel, R.drawable.navi_topic,
	        R.drawable.navi_user, R.drawable.navi_settings,};

	private static final int[] BROWSING_ICONS = new int[] {
	        R.drawable.navi_apps_browsing, R.drawable.navi_home_browsing,
	        R.drawable.navi_channel_browsing, R.drawable.navi_topic_browsing,
	        R.drawable.navi_user_browsing, R.drawable.navi_settings_browsing,};
	
	private ImageView[] navButtons = new ImageView[6]; //导航按钮

	private ImageView selectedView; //选中的导航按钮
	private int selectedIndex;      //选中的导航按钮的索引
	/**
	 * Value sent to the next fragment as key_direction; -1 when set through selectItem.
	 */
	private int direction = -1; //焦点移动到该Fragment的方向
	/**
	 * Set by focusItem and cleared on the next focus gain, so a direction is sent at most once.
	 */
	private boolean directionPending; //方向信息是否尚未传递

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.navigational_control, container, false);

		navButtons[0] = (ImageView) view.findViewById(R.id.home_apps);
		navButtons[1] = (ImageView) view.findViewById(R.id.home_page);
		navButtons[2] = (ImageView) view.findViewById(R.id.video_channel);
		navButtons[3] = (ImageView) view.findViewById(R.id.video_topic);
		navButtons[4] = (ImageView) view.findViewById(R.id.user_center);
		navButtons[5] = (ImageView) view.findViewById(R.id.navi_settings);

		for (ImageView btn : navButtons) {
			btn.setOnFocusChangeListener(this);
		}
		for (ImageView btn : navButtons) {
			btn.setOnClickListener(this);
		}

		navButtons[1].requestFocus(); //焦点默认在主页

		return view;
	}

	@Override
	public final void onFocusChange(View view, boolean focused) {
		Class<?> fragmentClass = null; //选中的导航按钮对应的Fragment
		ImageView button = null; //选中的导航按钮
		int index = -1; //选中的导航按钮的索引, <0为未知
		Bundle args = new Bundle();
		// Read once before the switch; a fragment switch happens only if this differs from the
		// focused button's index. It is -1 when the host is not a MainActivity.
		int selectedTabIndex = getCurrentIndex(); //当前选中的按钮的索引

		switch (view.getId()) {
			case R.id.home_apps: {
				index = 0;
				button = navButtons[index];
				fragmentClass = AppsFragment.class;
				break;
			}
			case R.id.home_page: {
				index = 1;
				button = navButtons[index];
				fragmentClass = HomePageFragment.class;
				break;
			}
			case R.id.video_channel: {
				index = 2;
				button = navButtons[index];
				fragmentClass = HomeChannelFragment.class;
				break;
			}
			case R.id.video_topic: {
				index = 3;
				button = navButtons[index];
				fragmentClass = TopicFragment.class;
				break;
			}
			case R.id.user_center: {
				index = 4;
				button = navButtons[index];
				fragmentClass = UserCenterFragment.class;
				break;
			}
			case R.id.navi_settings: {
				index = 5;
				button = navButtons[index];
				fragmentClass = SettingHomeFragment.class;
				break;
			}
		}

		// Views with an unmatched id keep index at -1 and are ignored.
		if (index >= 0) {
			if (focused) {
				//set icon to "selected"
				((ImageView) view).setImageResource(SELECTED_ICONS[index]);
				// Only the previously selected button is reset to its normal icon.
				if (selectedView != null && selectedView != view) {
					//set last-selected icon to "normal"
					selectedView.setImageResource(NORMAL_ICONS[selectedIndex]);
				}
				//focus move direction
				boolean directionChanged = directionPending;
				directionPending = false;
				if (directionChanged) {
					args.putInt("key_direction", direction);
				}
				//navigate
				if (selectedTabIndex != index) {
					int nextFocus = -1;
					FragmentActivity activity = getActivity();
					if (activity != null && activity instanceof MainActivity) {
						int tabSelectedIndex = getCurrentIndex();
						// A higher index slides the new page in from the right and a lower one
						// from the left, e.g. tab 1 to tab 3 gives FOCUS_RIGHT. Without a
						// MainActivity host, nextFocus stays -1 and no custom animation is set.
						if (index == tabSelectedIndex) {
							nextFocus = 0;
						} else if (index > tabSelectedIndex) {
							nextFocus = View.FOCUS_RIGHT;
						} else {
							nextFocus = View.FOCUS_LEFT;
						}
					}
					switchFragment(fragmentClass, args, nextFocus);
				}
				// Selection follows focus even when no fragment switch was needed.
				selectedView = button;
				selectedIndex = index;
			} else if (selectedView != null && selectedView == view) {
				//set icon to "browsing"
				((ImageView) view).setImageResource(BROWSING_ICONS[index]);
			}
		}
	}

	public final View getFocusView() {
		return selectedView;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Shows the tab's fragment in the content frame; it slides in from the side the focus moved
	 * towards.
	 */
	private void switchFragment(Class<?> clazz, Bundle args, int direction) {
		// Only an enter animation is set, with exit 0; any other direction value, including -1,
		// replaces the content without a custom animation. A new fragment instance is made on
		// every switch, with args as its arguments.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (direction == View.FOCUS_RIGHT) {
			ft.setCustomAnimations(R.anim.slide_in_from_right, 0);
		} else if (direction == View.FOCUS_LEFT) {
			ft.setCustomAnimations(R.anim.slide_in_from_left, 0);
		}
		ft.replace(R.id.content_frame, Fragment.instantiate(getActivity(), clazz.getName(), args));
		ft.commit();
	}

	/**
	 * Moves focus without a pending direction, so no key_direction is sent.
	 */
	public final void selectItem(int itemIndex) {
		focusItem(itemIndex, false, -1);
	}

	/**
	 * The fields must be set before requestFocus, because onFocusChange reads them as soon as
	 * focus lands; itemIndex must be 0 to 5.
	 */
	public final void focusItem(int itemIndex, boolean defer, int direction) {
		directionPending = defer;
		this.direction = direction;
		navButtons[itemIndex].requestFocus();
	}

	public final boolean isHomeFocused() {
		boolean result = false;
		result = navButtons[1] != null && navButtons[1].isFocused();
		return result;
	}

	@Override
	public final void onClick(View view) {
		// Clicks only move focus; any page switch happens in onFocusChange.
		view.requestFocus();
	}

	private int getCurrentIndex() {
		FragmentActivity attachedActivity = getActivity();
		// -1 when not attached to a MainActivity.
		return attachedActivity != null && attachedActivity instanceof MainActivity ? ((MainActivity) attachedActivity).getCurrentTabIndex() : -1;
	}

	public final View getCurrentButton() {
		return navButtons[getCurrentIndex()];
	}
}
