/*
 * Builds the user center panel of four tiles, each a UserCenterItem shown by CenterMetroAdapter in
 * a MetroContainer. On start, two background tasks fill the history and favourites tiles with a
 * record count and a first poster, and a poller keeps the downloads tile's count, poster and speed
 * current until stop. Loaded broadcasts rerun the matching task. A click opens the tile's activity
 * and remembers its id, so focus goes back to that tile when the view is rebuilt; focused tiles
 * grow and ask MainActivity to redraw its root.
 */
package com.alnolia.tv.user;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.alnolia.data.local.FavoriteRecord;
import com.alnolia.data.local.FavoriteRecordDao;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.tv.download.DownloadActivity;
import com.alnolia.tv.download.DownloadStatusPoller;
import com.alnolia.tv.homepage.BaseMetroFragment;
import com.alnolia.tv.homepage.MainActivity;
import com.alnolia.tv.homepage.MetroContainer;
import com.alnolia.tv.homepage.RootRelativeLayout;
import com.alnolia.tv.lixian.LiXianActivity;
import com.alnolia.tv.user.login.LoginManager;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户中心
 */
public class UserCenterFragment extends BaseMetroFragment implements
		View.OnClickListener, View.OnFocusChangeListener,
		DownloadStatusPoller.StatusListener,
		PlayRecordReceiver.FavoriteLoadListener,
		PlayRecordReceiver.PlayRecordLoadListener {

	private MetroContainer metroContainer;

	private TextView menuTips;

	private CenterMetroAdapter itemAdapter;

	private PlayRecordDao playRecordDao;

	private FavoriteRecordDao favoriteRecordDao;

	private Activity activity;

	private PlayRecordReceiver receiver;

	private DownloadStatusPoller downloadManager;

	private ArrayList<UserCenterItem> items;

	/**
	 * The tile count the load tasks expect; if the list has another size, they leave the tiles
	 * unchanged and return null.
	 */
	private final int itemCount = 4;

	private LoadFavoritesTask favoriteTask;

	private LoadHistoryTask historyTask;

	// 最近点击项id
	private int lastClickedId = 0;
	
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// The list is created on attach, so it outlives view re-creation, and onCreateView only
		// fills it when it does not already hold four tiles.
		this.items = new ArrayList<UserCenterItem>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		playRecordDao = new PlayRecordDao(getActivity());
		favoriteRecordDao = new FavoriteRecordDao(getActivity());
		receiver = new PlayRecordReceiver();
		receiver.setFavoriteListener(this);
		receiver.setPlayRecordListener(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.alnolia.tv.playrecord.loaded");
		filter.addAction("com.alnolia.tv.favorite.loaded");
		activity.registerReceiver(receiver, filter);
		// The poller is created once here, started in onStart and stopped in onStop.
		downloadManager = new DownloadStatusPoller(getActivity());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_center, container,
				false);
		this.metroContainer = (MetroContainer) view
				.findViewById(R.id.metro_widget);
		this.menuTips = (TextView) view.findViewById(R.id.menu_tips);
		// Tile order matters: the tasks and download updates address tiles by index 1, 2 and 3,
		// and the focus switch below maps ids 3000 to 3003 to children 0 to 3.
		if (this.items == null || this.items.size() != 4) {
			this.items.add(new UserCenterItem(3000, activity
					.getResources().getString(R.string.offline),
					getActivity().getResources().getDrawable(
							R.drawable.center_offline),
					R.drawable.user_center_yunbo_bg));
			this.items
					.add(new UserCenterItem(3001, activity
							.getResources().getString(R.string.history_play),
							getActivity().getResources().getDrawable(
									R.drawable.user_center_playerrecord_selector),
							R.drawable.user_center_history_bg));
			this.items.add(new UserCenterItem(3002, activity
					.getResources().getString(R.string.my_favorite),
					getActivity().getResources().getDrawable(
							R.drawable.user_center_favorite_selector),
					R.drawable.user_center_favorite_bg));
			this.items.add(new UserCenterItem(3003, activity
					.getResources().getString(R.string.download),
					getActivity().getResources().getDrawable(
							R.drawable.user_center_download_selector),
					R.drawable.user_center_download_bg));
		}
		this.itemAdapter = new CenterMetroAdapter(activity, this.metroContainer,
				this.items, this, this);
		// Old children are removed before the adapter is attached to the rebuilt container.
		this.metroContainer.removeAllViews();
		this.metroContainer.setAdapter(itemAdapter);
		// 处理从子activity回来后，focus在最近点击项上
		switch (this.lastClickedId) {
		case 3000:
			this.metroContainer.getChildAt(0).requestFocus();
			break;
		case 3001:
			this.metroContainer.getChildAt(1).requestFocus();
			break;
		case 3002:
			this.metroContainer.getChildAt(2).requestFocus();
			break;
		case 3003:
			this.metroContainer.getChildAt(3).requestFocus();
			break;
		default:
			break;
		}
		this.restoreFocus();
		String tipsText = getResources().getString(R.string.menu_tips_more);
		SpannableString tips = new SpannableString(tipsText);
		// Highlights the characters at indices 1 to 3 of the tip, as the history screen does.
		tips.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.menu_tips_highlight)), 1, 4,
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		this.menuTips.setText(tips);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		loadFavorites();
		loadHistory();
		// Polling reports through onStatusChanged only between start and stop.
		downloadManager.startPolling(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		downloadManager.stopPolling();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(receiver);
	}

	@Override
	protected final int getLeftFocusId() {
		return 3000;
	}

	@Override
	protected final int getRightFocusId() {
		return 3003;
	}

	@Override
	public final int getDefaultFocusId() {
		return 4;
	}

	@Override
	public void onClick(final View view) {
		// The switch below expects the view's id to be its tile id; an unknown id opens nothing
		// and leaves lastClickedId unchanged.
		CenterMetroAdapter.ViewHolder holder = (CenterMetroAdapter.ViewHolder) view
				.getTag();
		UserCenterItem item = holder.item;
		if (item != null) {
			Intent intent = null;
			switch (view.getId()) {
			case 3001:
				intent = new Intent(getActivity(), HistoryActivity.class);
				break;
			case 3002:
				intent = new Intent(getActivity(), FavoriteActivity.class);
				break;
			case 3000:
				intent = new Intent(getActivity(), LiXianActivity.class);
				break;
			case 3003:
				intent = new Intent(getActivity(), DownloadActivity.class);
				break;
			default:
				break;
			}
			if (intent != null) {
				// 此处保存最后一次点击id给后面使用
				this.lastClickedId = view.getId();
				startActivity(intent);
			}
		}
	}

	@Override
	public void onFocusChange(final View view, final boolean hasFocus) {
		if (hasFocus) {
			metroContainer.setFocusedView(view);
			// After the 200 ms grow to 1.05 ends, the root is redrawn, provided the fragment is
			// still attached to a MainActivity.
			view.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animator) {
							FragmentActivity activity = getActivity();
							if (null != activity
									&& activity instanceof MainActivity) {
								((MainActivity) activity).invalidateRoot();
							}
						}
					}).start();
		} else {
			view.animate().scaleX(1).scaleY(1).setDuration(100).start();
		}
	}

	@Override
	public Animation onCreateAnimation(final int transit, final boolean enter,
			final int nextAnim) {
		Animation anim = null;
		// Only enter transitions with an animation resource get the listener; the shared static
		// focus-frame flag is off for the whole animation and back on at its end.
		if (enter && nextAnim != 0) {
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(final Animation animation) {
					// 禁用焦点框
					RootRelativeLayout.focusBlurEnabled = false;
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {
				}

				@Override
				public void onAnimationEnd(final Animation animation) {
					// 启用焦点框
					RootRelativeLayout.focusBlurEnabled = true;
					FragmentActivity activity = getActivity();
					if (null != activity && activity instanceof MainActivity) {
						((MainActivity) activity).invalidateRoot();
					}
				}
			});
		} else {
			anim = super.onCreateAnimation(transit, enter, nextAnim);
		}
		return anim;
	}

	@Override
	public final void onStatusChanged(final DownloadStatusPoller.StatusSnapshot snapshot) {
		if (items == null || items.size() < 3) {
			return;
		}
		// The downloads tile is index 3. For example, 2 tasks at speed 0 give a count label for 2
		// and a null status, while a nonzero speed gives a formatted speed string.
		UserCenterItem item = items.get(3);
		if (item != null && item.id == 3003) {
			String countLabel = activity.getResources().getString(
					R.string.user_center_count, snapshot.taskCount);
			item.countLabel = countLabel;
			item.poster = snapshot.posterPath;
			if (snapshot.speed == 0) {
				item.status = null;
			} else {
				item.status = DownloadStatusPoller
						.formatSpeed(snapshot.speed);
			}
			itemAdapter.items.set(3, item);
			// getView on that index refreshes the tile from the item that was just set.
			itemAdapter.getView(3);
		}
	}

	final class LoadHistoryTask extends AsyncTask<Void, Void, UserCenterItem> {

		public LoadHistoryTask(Activity activity) {
			// Stores the given activity in the fragment's field; loadHistory passes that same
			// field.
			UserCenterFragment.this.activity = activity;
		}

		@Override
		protected UserCenterItem doInBackground(Void... params) {
			UserCenterItem counter = null;
			String poster = null;
			if (items != null && items.size() == itemCount) {
				// The count is the size of the full record list, and the poster comes from its
				// first record. For example, 5 records give a count of 5 and the poster of record
				// 0, while none give a null poster.
				List<PlayRecord> records = playRecordDao
						.getAllRecordsOrdered(LoginManager.getInstance().isLoggedIn());
				if (records.size() > 0) {
					poster = records.get(0).verbigposter;
				}
				counter = items.get(1);
				if (counter != null) {
					counter.poster = poster;
					String countLabel = activity.getResources().getString(
							R.string.user_center_count, records.size());
					counter.countLabel = countLabel;
				}
			}
			return counter;
		}

		@Override
		protected void onPostExecute(UserCenterItem result) {
			super.onPostExecute(result);
			// Writes the item back at index 1 and rebuilds that tile on the UI thread.
			itemAdapter.items.set(1, result);
			itemAdapter.getView(1);
		}

	}

	final class LoadFavoritesTask extends AsyncTask<Void, Void, UserCenterItem> {

		public LoadFavoritesTask(Activity activity) {
			UserCenterFragment.this.activity = activity;
		}

		@Override
		protected UserCenterItem doInBackground(Void... params) {
			UserCenterItem counter = null;
			String poster = null;
			if (items != null && items.size() == itemCount) {
				// Mirrors the history task for favourites, using tile index 2.
				List<FavoriteRecord> records = favoriteRecordDao
						.getAllRecordsOrdered(LoginManager.getInstance().isLoggedIn());
				if (records.size() > 0) {
					poster = records.get(0).verbigposter;
				}
				counter = items.get(2);
				if (counter != null) {
					counter.poster = poster;
					String countLabel = activity.getResources().getString(
							R.string.user_center_count, records.size());
					counter.countLabel = countLabel;
				}
			}
			return counter;
		}

		@Override
		protected void onPostExecute(UserCenterItem result) {
			super.onPostExecute(result);
			itemAdapter.items.set(2, result);
			itemAdapter.getView(2);
		}

	}

	@Override
	public final void onFavoriteLoaded() {
		loadFavorites();
	}

	@Override
	public final void onPlayRecordLoaded() {
		loadHistory();
	}

	private void loadHistory() {
		// Cancelling the previous task means only the latest result updates the history tile;
		// loadFavorites below works the same way.
		if (historyTask != null) {
			historyTask.cancel(true);
			historyTask = null;
		}
		historyTask = new LoadHistoryTask(activity);
		historyTask.execute();
	}

	private void loadFavorites() {
		if (favoriteTask != null) {
			favoriteTask.cancel(true);
			favoriteTask = null;
		}
		favoriteTask = new LoadFavoritesTask(activity);
		favoriteTask.execute();
	}

}
