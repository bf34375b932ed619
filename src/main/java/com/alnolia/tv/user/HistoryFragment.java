/*
 * Shows the play history as a grid of local play records, lets the user delete checked records or
 * clear them all, and passes each deletion on to the online record sync. Records are read on a
 * background task each time the fragment starts, and again whenever PlayRecordReceiver reports the
 * "playrecord loaded" broadcast. The editing flag switches the grid between browsing, where a
 * click opens the detail screen, and multiple choice, where a click only toggles a check; the
 * options menu, the back key and resetSelection all read or reset that flag. Direction keys arrive
 * through handleKey once the fragment registers itself with its host activity.
 */
package com.alnolia.tv.user;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.tv.BaseFragment;
import com.alnolia.tv.KankanActivity;
import com.alnolia.tv.data.onlinerecord.OnlineRecordResponse;
import com.alnolia.tv.detail.DetailActivity;
import com.alnolia.tv.search.SearchActivity;
import com.alnolia.tv.onlinerecord.OnlineRecordRequest.RecordType;
import com.alnolia.tv.onlinerecord.OnlineRecordRequest.RequestType;
import com.alnolia.tv.onlinerecord.RecordSyncManager;
import com.alnolia.tv.onlinerecord.RecordSyncManager.SyncCallback;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.widget.SimpleItemSelectedListener;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放历史记录页面
 */
public class HistoryFragment extends BaseFragment implements DpadKeyListener,
		PlayRecordReceiver.PlayRecordLoadListener {

	private GridView gridView;

	private TextView moreFunctionView;

	private TextView emptyView;

	private ProgressBar loadingView;

	private HistoryAdapter adapter;

	/** 本地记录 */
	private PlayRecordDao playRecordDao;

	/** 在线记录 */
	private RecordSyncManager playbackManager;

	/** 编辑模式 */
	public boolean editing = false;

	/** 正在删除 */
	public boolean deleting = false;

	private Activity activity;

	private LoadRecordsTask loadTask;

	private PlayRecordReceiver receiver;

	/**
	 * Keeps the host activity for the DAO, the receiver registration and the detail intent;
	 * Android calls this before onCreate, which relies on the field being set.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		playRecordDao = new PlayRecordDao(activity);
		// The receiver is registered here and unregistered in onDestroy, so these two steps must
		// stay paired in these two callbacks.
		receiver = new PlayRecordReceiver();
		receiver.setPlayRecordListener(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.alnolia.tv.playrecord.loaded");
		activity.registerReceiver(receiver, filter);
		playbackManager = RecordSyncManager.getInstance();
	}

	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_history, container,
				false);
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((HistoryActivity) getActivity()).setKeyHandler(this);
		gridView = (GridView) getView().findViewById(R.id.grid_history);
		moreFunctionView = (TextView) getView().findViewById(
				R.id.tv_more_function);
		// The adapter starts empty and is filled by LoadRecordsTask once onStart runs.
		adapter = new HistoryAdapter(gridView, activity,
				new ArrayList<PlayRecord>());
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(itemClickListener);
		gridView.setOnItemSelectedListener(itemSelectedListener);

		emptyView = (TextView) getView().findViewById(R.id.no_history);
		loadingView = (ProgressBar) getView().findViewById(R.id.history_loading);

		String tipsText = getResources().getString(R.string.menu_tips_more);
		SpannableString tips = new SpannableString(tipsText);
		// Colours the characters at indices 1 to 3 of the tip, since the end index 4 is exclusive;
		// the tip string must be at least four characters long or setSpan throws.
		tips.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.menu_tips_highlight)), 1, 4,
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		moreFunctionView.setText(tips);
	}

	public void onStart() {
		super.onStart();
		// Reloading on every start means the grid shows current records after returning from the
		// detail screen.
		loadRecords();
	}

	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(receiver);
	}

	@Override
	protected final boolean handleBackPress() {
		boolean consumed = false;
		// In edit mode Back only leaves edit mode and is consumed; otherwise false lets the base
		// class handle it.
		if (editing) {
			resetSelection();
			consumed = true;
		}
		return consumed;
	}

	private static final int ID_MENU_SEARCH = 2;
	private static final int ID_MENU_EDIT = 3;
	private static final int ID_MENU_CLEAR = 4;
	private static final int ID_MENU_DELETE = 1;
	private static final int ID_MENU_SYNC = 5;

	/**
	 * The menu is rebuilt from current state: search and sync only appear outside edit mode, and
	 * sync only when logged in; edit, clear and delete need at least one record. For example, in
	 * edit mode with records but nothing checked, the only item is a disabled delete.
	 */
	@Override
	public final void addMenuItems(KankanActivity.OptionsMenu menu) {
		Resources res = getResources();
		if (!editing) {
			menu.addItem(new KankanActivity.MenuItem(ID_MENU_SEARCH, res
					.getDrawable(R.drawable.menu_search), res
					.getString(R.string.search_title)));
		}
		if (LoginManager.getInstance().isLoggedIn() && !editing) {
			menu.addItem(new KankanActivity.MenuItem(ID_MENU_SYNC, res
					.getDrawable(R.drawable.menu_refresh), res
					.getString(R.string.fresh), (byte) 0));
		}
		if (gridView.getCount() > 0) {
			if (editing) {
				KankanActivity.MenuItem deleteItem = new KankanActivity.MenuItem(
						ID_MENU_DELETE, res.getDrawable(R.drawable.menu_delete),
						getString(R.string.delete_videos), (byte) 0);

				if (gridView.getCheckedItemCount() <= 0) {
					deleteItem.enabled = false;
				}
				menu.addItem(deleteItem);
			} else {
				menu.addItem(new KankanActivity.MenuItem(ID_MENU_EDIT, res
						.getDrawable(R.drawable.menu_edit), getString(R.string.edit_videos),
						(byte) 0));
				menu.addItem(new KankanActivity.MenuItem(ID_MENU_CLEAR, 
						res.getDrawable(R.drawable.menu_clear), res
								.getString(R.string.clear), (byte) 0));
			}
		}
	}

	@Override
	public final void onMenuAction(int id) {
		super.onMenuAction(id);
		switch (id) {
		case ID_MENU_DELETE:
			if (gridView.getCheckedItemCount() > 0) {
				SparseBooleanArray selectionMap = gridView
						.getCheckedItemPositions();
				// The checked-positions array can hold false entries for items that were checked
				// and then unchecked, so valueAt filters them out.
				int size = selectionMap.size();
				deleting = true;
				List<PlayRecord> selection = new ArrayList<PlayRecord>(
						selectionMap.size());
				HistoryAdapter adapter = (HistoryAdapter) gridView.getAdapter();
				for (int i = 0; i < size; i++) {
					if (selectionMap.valueAt(i)) {
						// Records are looked up by position before removeRecords runs, because
						// positions shift once items are removed.
						selection.add(adapter.getRecord(selectionMap.keyAt(i)));
					}
				}
				adapter.removeRecords(selection);
				for (PlayRecord record : selection) {
					// Local rows are deleted by movie id, split by login state; null records are
					// skipped.
					if (null != record) {
						playRecordDao.deleteByMovieId(record.movieid,
								LoginManager.getInstance().isLoggedIn());
					}
				}
				if (this.adapter.getCount() == 0) {
					emptyView.setVisibility(View.VISIBLE);
				}
				// The online deletion receives the same list, and its reply is ignored by
				// deleteCallback.
				playbackManager.deleteRecords(activity, selection, deleteCallback);
				deleting = false;
			} else {
				// With nothing checked, the user only gets a hint; edit mode ends in both cases.
				showToast(R.string.user_center_delete_tip, Toast.LENGTH_SHORT);
			}
			resetSelection();
			break;
		case ID_MENU_SEARCH:
			launchActivity(SearchActivity.class, null);
			break;
		case ID_MENU_EDIT:
			// A second edit action leaves edit mode instead of entering it again.
			if (editing) {
				resetSelection();
				return;
			}
			editing = true;
			// Multiple choice makes grid clicks toggle checks, which the click listener relies on
			// to skip opening the detail screen.
			gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
			adapter.setEditMode(true);
			adapter.notifyDataSetChanged();

			break;
		case ID_MENU_CLEAR:
			if (gridView.getCount() > 0) {
				// getCount stays the same throughout the loop because the adapter is cleared only
				// after it finishes.
				for (int i = 0; i < gridView.getCount(); i++) {
					PlayRecord record = adapter.getRecord(i);
					if (null != record) {
						playRecordDao.deleteByMovieId(record.movieid,
								LoginManager.getInstance().isLoggedIn());
					}
				}
				adapter.clear();
				emptyView.setVisibility(View.VISIBLE);
				// The local copy is cleared first, then the online play records are cleared as a
				// whole, without sending one call per record.
				playbackManager.clearRecords(activity, RecordType.PLAY_RECORD, deleteCallback);
			}
			resetSelection();
			break;
		case ID_MENU_SYNC:
			if (playbackManager != null) {
				playbackManager.syncRecords(activity, RecordType.PLAY_RECORD, true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Leaves edit mode: clears checks, hides the adapter's edit marks and resets the flag;
	 * switching the choice mode to NONE is deferred with post until the current event has been
	 * handled.
	 */
	private void resetSelection() {
		gridView.clearChoices();
		gridView.requestLayout();
		gridView.post(new Runnable() {
			@Override
			public void run() {
				gridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
			}
		});
		adapter.setEditMode(false);
		adapter.notifyDataSetChanged();
		editing = false;
	}

	private void loadRecords() {
		// Cancelling with true stops the old task from reaching onPostExecute, so only the newest
		// query writes to the adapter.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		loadTask = new LoadRecordsTask();
		loadTask.execute();
	}

	@Override
	public final void onPlayRecordLoaded() {
		loadRecords();
	}
	
	final class LoadRecordsTask extends
			AsyncTask<Void, Void, List<PlayRecord>> {

		@Override
		protected List<PlayRecord> doInBackground(final Void... params) {
			// Runs off the UI thread; the login state decides which set of records the DAO
			// returns.
			List<PlayRecord> records = playRecordDao
					.getAllRecordsOrdered(LoginManager.getInstance().isLoggedIn());
			return records;
		}

		@Override
		protected void onPostExecute(final List<PlayRecord> records) {
			// A null or empty result still replaces the adapter contents and shows the empty view.
			adapter.replaceRecords(records);
			if (null != records && records.size() != 0) {
				emptyView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
			loadingView.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void handleKey(int keyCode) {
		int columnCount = gridView.getNumColumns();
		int index = gridView.getSelectedItemPosition();

		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { //右键
			if (index >= 0 && index + 1 < gridView.getCount()) {
				gridView.setSelection(index + 1);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { //左键
			if (index > 0) {
				gridView.setSelection(index - 1);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) { //上键
			if (index >= columnCount) {
				gridView.setSelection(index - columnCount);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { //下键
			if (index >= 0 && index + columnCount < gridView.getCount()) {
				gridView.setSelection(index + columnCount);
			}
		}
	}

	/**
	 * 点击条目事件
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// In edit mode the grid has already toggled the check, so this only redraws the items
			// to show it and does not open details.
			if (editing) {
				adapter.notifyDataSetChanged();
				return;
			}
			PlayRecord record = adapter.getRecord(position);
			if (null != record) {
				Bundle bundle = new Bundle();
				// Passes the record's movie id, type, title and product id, plus a fixed referer
				// value, to the detail screen.
				bundle.putInt("id", record.movieid);
				bundle.putInt("type", record.type);
				bundle.putString("title", record.movietitle);
				bundle.putInt("productId", record.productid);
				bundle.putString("referer", "101");
				Intent intent = new Intent(activity, DetailActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}

	};

	/**
	 * 选中条目事件
	 */
	private AdapterView.OnItemSelectedListener itemSelectedListener = new SimpleItemSelectedListener() {

		// The tile enlarged last, kept so it can be shrunk and deselected when another tile gets
		// the selection.
		private View selectedView;

		@Override
		public void onItemSelected(final AdapterView<?> parent,
				final View view, final int position, final long id) {
			super.onItemSelected(parent, view, position, id);
			if (selectedView != null && selectedView != view) {
				selectedView.animate().scaleX(1).scaleY(1)
						.setDuration(100).start();
				setItemSelected(selectedView, false);
			}
			if (view != null && gridView != null) {
				int lastVisiblePosition = gridView.getLastVisiblePosition();
				int spanCount = gridView.getNumColumns();
				int itemCount = gridView.getCount();
				// When the selection is in the last visible row, the grid scrolls one item further
				// to reveal the next row. Example with 4 columns: last visible 7 and position 5
				// gives 2 < 4, so it scrolls to 8.
				if (lastVisiblePosition - position < spanCount
						&& lastVisiblePosition < itemCount) {
					gridView.smoothScrollToPosition(lastVisiblePosition + 1);
				}

				// 根据条目所在的行列决定放大的中心点
				if (position < spanCount && position % spanCount == 0) {
					view.setPivotX(0);
					view.setPivotY(0);
				} else if (position < spanCount) {
					view.setPivotX(view.getWidth() / 2);
					view.setPivotY(0);
				} else if (position % spanCount == 0
						&& position >= itemCount
								- ((itemCount % spanCount == 0) ? spanCount
										: (itemCount % spanCount))) {
					view.setPivotX(0);
					view.setPivotY(view.getHeight());
				} else if (position % spanCount == 0) {
					view.setPivotX(0);
					view.setPivotY(view.getHeight() / 2);
				} else if (position > itemCount
						- ((itemCount % spanCount == 0) ? spanCount
								: (itemCount % spanCount))) {
					view.setPivotX(view.getWidth() / 2);
					view.setPivotY(view.getHeight());
				} else {
					view.setPivotX(view.getWidth() / 2);
					view.setPivotY(view.getHeight() / 2);
				}
				// Scales about the chosen pivot, with a 200 ms grow and a 100 ms shrink for the
				// previous tile.
				view.animate().scaleX(1.1f).scaleY(1.1f)
						.setDuration(200).start();
				selectedView = view;
				setItemSelected(selectedView, true);
			}
		}

		private void setItemSelected(View view, boolean selected) {
			// Only views whose tag is the adapter's ViewHolder have their title's selected state
			// changed.
			Object tag = view.getTag();
			if ((tag != null) && (tag instanceof HistoryAdapter.ViewHolder)) {
				HistoryAdapter.ViewHolder holder = (HistoryAdapter.ViewHolder) tag;
				holder.title.setSelected(selected);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	/**
	 * Server replies to delete and clear calls are ignored; local deletions stand whatever the
	 * result.
	 */
	private SyncCallback deleteCallback = new SyncCallback() {
		@Override
		public void onResponse(RequestType type, OnlineRecordResponse response) {
		}
	};
}
