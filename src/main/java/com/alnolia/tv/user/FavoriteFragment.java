/*
 * Shows the favorites grid, loading records from FavoriteRecordDao on a background task each time
 * the fragment starts and whenever the PlayRecordReceiver registered for the favorite-loaded
 * action calls onFavoriteLoaded. addMenuItems builds the options menu and onMenuAction runs the
 * choice: search, refresh through RecordSyncManager, clear all, or edit mode. In edit mode the
 * grid switches to multiple choice, and checked items can be deleted from the adapter, the DAO and
 * then the remote records. The fragment registers itself with FavoriteActivity as the D-pad key
 * handler, which moves the selection by one cell or one row. The selection listener enlarges the
 * focused cell around a pivot chosen by its place in the grid.
 */
package com.alnolia.tv.user;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.data.local.FavoriteRecord;
import com.alnolia.data.local.FavoriteRecordDao;
import com.alnolia.tv.BaseFragment;
import com.alnolia.tv.KankanActivity;
import com.alnolia.tv.data.onlinerecord.OnlineRecordResponse;
import com.alnolia.tv.detail.DetailActivity;
import com.alnolia.tv.onlinerecord.RecordSyncManager;
import com.alnolia.tv.onlinerecord.OnlineRecordRequest.RecordType;
import com.alnolia.tv.onlinerecord.OnlineRecordRequest.RequestType;
import com.alnolia.tv.search.SearchActivity;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.widget.SimpleItemSelectedListener;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFragment extends BaseFragment implements
		DpadKeyListener, PlayRecordReceiver.FavoriteLoadListener {
	/**
	 * True from menu item 3 until exitEditMode runs. It decides the menu contents, what a click
	 * does and whether back is consumed.
	 */
	public boolean editing = false; // 编辑状态
	/**
	 * Set only while the delete in menu item 1 runs, which happens synchronously on the UI thread.
	 */
	public boolean deleting = false;// 删除中标志
	private GridView gridView; // 我追的剧网格视图
	private Activity activity; // 所属Activity实例
	private FavoriteAdapter adapter;
	private TextView emptyView; // "收藏为空" 提示信息
	private FavoriteRecordDao dao; // 收藏数据DAO对象
	private TextView moreText;
	private LoadRecordsTask loadTask;
	private ProgressBar loadingBar;
	private PlayRecordReceiver receiver;
	private RecordSyncManager recordManager;
	
	/**
	 * Delete and clear requests pass this callback, which ignores the response. The grid and DAO
	 * are updated locally whatever the server answers.
	 */
	private RecordSyncManager.SyncCallback deleteCallback = new RecordSyncManager.SyncCallback() {
		
		@Override
		public void onResponse(RequestType type, OnlineRecordResponse response) {
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// activity was set in onAttach, which runs before onCreate, so it is non-null here.
		dao = new FavoriteRecordDao(activity);
		
		// 注册"我追的剧"记录存储到数据库的广播接收器
		receiver = new PlayRecordReceiver();
		receiver.setFavoriteListener(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.alnolia.tv.favorite.loaded");
		// Paired with unregisterReceiver in onDestroy. The receiver stays registered while the
		// fragment is stopped, so a broadcast can still trigger a reload then.
		activity.registerReceiver(receiver, intentFilter);

		recordManager = RecordSyncManager.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_favorite, container,
				false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((FavoriteActivity) getActivity()).setKeyHandler(this);
		gridView = (GridView) getView().findViewById(R.id.grid_favorite);
		moreText = (TextView) getView().findViewById(R.id.tv_more_function);
		// The adapter gets a fresh empty list that replaceRecords later fills in place.
		adapter = new FavoriteAdapter(gridView, activity,
				new ArrayList<FavoriteRecord>());
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(itemClickListener);
		gridView.setOnItemSelectedListener(itemSelectedListener);

		emptyView = (TextView) getView().findViewById(R.id.no_favorite);
		loadingBar = (ProgressBar) getView().findViewById(R.id.favorite_loading);
		
		String tips = getResources().getString(R.string.menu_tips_more);
		SpannableString spannableString = new SpannableString(tips);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.menu_tips_highlight));
		// Colours characters 1 to 3 of the tip, with the start inclusive and the end exclusive.
		// The string therefore must be at least four characters long, or setSpan throws.
		spannableString.setSpan(colorSpan, 1, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		moreText.setText(spannableString);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reloads on every start, so the list refreshes whenever the fragment becomes visible
		// again.
		loadRecords();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(receiver);
	}
	
	@Override
	public final void addMenuItems(KankanActivity.OptionsMenu menu) {
		Resources resources = getResources();
		
		// Menu ids: 1 delete, 2 search, 3 edit toggle, 4 clear, 5 refresh; they must match the
		// cases in onMenuAction.
		if (!editing) {
			menu.addItem(new KankanActivity.MenuItem(2, resources.getDrawable(R.drawable.menu_search), resources.getString(R.string.search_title)));
		}
		
		if (LoginManager.getInstance().isLoggedIn() && !editing) {
			menu.addItem(new KankanActivity.MenuItem(5, resources.getDrawable(R.drawable.menu_refresh), resources.getString(R.string.fresh), (byte) 0));
		}
		
		// With an empty grid only search and refresh appear. Delete, edit and clear need at least
		// one item.
		if (gridView.getCount() <=0 ) {
			return;
		}
		
		if (editing) {
			KankanActivity.MenuItem item = new KankanActivity.MenuItem(1, resources.getDrawable(R.drawable.menu_delete), getString(R.string.delete_videos), (byte) 0);
			// Delete is listed but disabled until at least one cell is checked.
			if (gridView.getCheckedItemCount() <= 0) {
				item.enabled = false;
			}
			menu.addItem(item);
		} else {
			menu.addItem(new KankanActivity.MenuItem(3, resources.getDrawable(R.drawable.menu_edit), getString(R.string.edit_videos), (byte) 0));
			menu.addItem(new KankanActivity.MenuItem(4, resources.getDrawable(R.drawable.menu_clear), getString(R.string.clear), (byte) 0));
		}
	}
	
	@Override
	public final void onMenuAction(int itemId) {
		super.onMenuAction(itemId);
		
		switch (itemId) {
		case 1: {
			if (gridView.getCheckedItemCount() > 0) {
				// The array can hold false entries for unchecked positions, so only keys whose
				// value is true are collected. For example, {0:true, 2:false, 5:true} yields the
				// records at 0 and 5.
				SparseBooleanArray checkedPositions = gridView.getCheckedItemPositions();
				int size = checkedPositions.size();
				
				deleting = true;
				List<FavoriteRecord> records = new ArrayList<FavoriteRecord>(checkedPositions.size());
				FavoriteAdapter gridAdapter = (FavoriteAdapter) gridView.getAdapter();
				for (int i = 0; i < size; i++) {
					if (checkedPositions.valueAt(i)) {
						int position = checkedPositions.keyAt(i);
						records.add(gridAdapter.getRecord(position));
					}
				}

				// All positions are resolved to records before this removal, because removing
				// items shifts the positions of the ones after them.
				gridAdapter.removeRecords(records);
				for (FavoriteRecord record : records) {
					if (record != null) {
						// Deletes each record locally by its movie id, passing the current login
						// state to the DAO.
						dao.deleteByMovieId(record.movieid, LoginManager.getInstance().isLoggedIn());
					}
				}

				// 如果删除所有收藏，显示空提示文字
				if (adapter.getCount() == 0) {
					emptyView.setVisibility(View.VISIBLE);
				}

				recordManager.deleteRecords(activity, records, deleteCallback);
				deleting = false;
			} else {
				showToast(R.string.user_center_delete_tip, Toast.LENGTH_SHORT);
			}
			// Runs whether or not anything was deleted, so choosing delete with nothing checked
			// also leaves edit mode.
			exitEditMode();
			break;
		}
		
		case 2: {
			launchActivity(SearchActivity.class, null);
			break;
		}
		
		case 3: {
			if (editing) {
				exitEditMode();
			} else {
				editing = true;
				// In multiple-choice mode a click toggles the item's checked state in the grid.
				// The adapter redraw then shows the checkboxes.
				gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
				adapter.setEditMode(true);
				adapter.notifyDataSetChanged();
			}
			break;
		}
		
		case 4: {
			if (gridView.getCount() > 0) {
				// Local deletions run before adapter.clear, because getRecord returns null once
				// the list is empty.
				for (int i = 0; i < gridView.getCount(); i++) {
					FavoriteRecord record = adapter.getRecord(i);
					if (record != null) {
						dao.deleteByMovieId(record.movieid, LoginManager.getInstance().isLoggedIn());
					}
				}
				adapter.clear();
				emptyView.setVisibility(View.VISIBLE);
				// The remote clear is requested after the local state is already empty, so the UI
				// does not wait for it.
				recordManager.clearRecords(activity, RecordType.FAVORITE_RECORD, deleteCallback);
			}
			exitEditMode();
			break;
		}
		
		case 5: {
			if (recordManager != null) {
				recordManager.syncRecords(activity, RecordType.FAVORITE_RECORD, true);
			}
			break;
		}
		
		default:
			break;
		}
	}

	/**
	 * 退出编辑状态
	 */
	private void exitEditMode() {
		// Choices are cleared first so redrawn cells show unchecked. The switch to
		// CHOICE_MODE_NONE is posted to a later turn of the UI thread's message queue.
		gridView.clearChoices();
		gridView.requestLayout();
		gridView.post(new Runnable() {

			@Override
			public final void run() {
				gridView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
			}
		});
		
		adapter.setEditMode(false);
		adapter.notifyDataSetChanged();
		editing = false;
	}

	// 视频点击事件监听
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public final void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// In edit mode the grid has already toggled the clicked item's checked state, and the
			// redraw copies that state into the checkboxes.
			if (editing) {
				adapter.notifyDataSetChanged();
			} else {
				FavoriteRecord record = adapter.getRecord(position);
				if (record != null) {
					Bundle bundle = new Bundle();
					bundle.putInt("id", record.movieid);
					bundle.putInt("type", record.type);
					bundle.putString("title", record.movietitle);
					bundle.putInt("productId", record.productid);
					bundle.putString("referer", "101");
					Intent intent = new Intent();
					intent.setClass(activity, DetailActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		}
	};

	// 视频选择事件监听
	private OnItemSelectedListener itemSelectedListener = new SimpleItemSelectedListener() {
		// The last enlarged cell, remembered so it can be shrunk back when focus moves to another
		// cell.
		private View selectedView;
		@Override
		public final void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			super.onItemSelected(parent, view, position, id);
			if (selectedView != null && selectedView != view) {
				selectedView.animate().scaleX(1.00f).scaleY(1.00f).setDuration(100).start();
				setItemSelected(selectedView, false);
			}
			if (view != null && gridView != null) {
				// 焦点缩放动画
				int lastVisibleItemPosition = gridView.getLastVisiblePosition();
				int columns = gridView.getNumColumns();
				int count = gridView.getCount();
				// Scrolls one item past the last visible one when the selection is within one row
				// of it. For example, with 5 columns and the last visible position 14, selecting
				// 10 to 14 scrolls toward 15.
				if ((lastVisibleItemPosition - position) < columns
						&& lastVisibleItemPosition < count) {
					gridView.smoothScrollToPosition(lastVisibleItemPosition + 1);
				}
				// The pivot choice keeps the enlarged cell toward the inside of the grid. It uses
				// the top-left for the first cell, the top edge for the rest of the first row, and
				// the bottom-left for the first column of the last row. Other first-column cells
				// use the left edge, the rest of the last row uses the bottom edge, and all other
				// cells use the centre. For example, with 12 items in 5 columns the last row
				// starts at 10, so 10 gets the bottom-left and 11 the bottom edge.
				if (position < columns && position % columns == 0) {
					view.setPivotX(0);
					view.setPivotY(0);
				} else if (position < columns) {
					view.setPivotX(view.getWidth() / 2);
					view.setPivotY(0);
				} else if (position % columns == 0 && position >= (count - (count%columns == 0 ? columns : count%columns))) {
					view.setPivotX(0);
					view.setPivotY(view.getHeight());
				} else if (position % columns == 0) {
					view.setPivotX(0);
					view.setPivotY(view.getHeight() / 2);
				} else if (position > (count - (count%columns != 0 ? count%columns : columns))) {
					view.setPivotX(view.getWidth() / 2);
					view.setPivotY(view.getHeight());
				} else {
					view.setPivotX(view.getWidth() / 2);
					view.setPivotY(view.getHeight() / 2);
				}
				// Grows the new cell to 110% over 200 ms, while the previous cell shrinks back
				// over 100 ms.
				view.animate().scaleX(1.10f).scaleY(1.10f).setDuration(200).start();
				selectedView = view;
				setItemSelected(view, true);
			}
		}
		
		// Marks the title as selected through the ViewHolder that FavoriteAdapter stored on the
		// cell's tag. Views without that tag are ignored.
		private void setItemSelected(View view, boolean focused) {
			Object tag = view.getTag();
			if (tag != null && tag instanceof FavoriteAdapter.ViewHolder) {
				FavoriteAdapter.ViewHolder vHolder = (FavoriteAdapter.ViewHolder) tag;
				vHolder.title.setSelected(focused);
			}
		}

		@Override
		public final void onNothingSelected(AdapterView<?> parent) {
		}
	};

	@Override
	protected final boolean handleBackPress() {
		if (editing) {
			exitEditMode();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final void onFavoriteLoaded() {
		loadRecords();
	}

	/**
	 * doInBackground reads the ordered records off the UI thread. onPreExecute and onPostExecute
	 * run on the UI thread to toggle the spinner and fill the adapter.
	 */
	final class LoadRecordsTask extends AsyncTask<Void, Void, List<FavoriteRecord>> {
		@Override
		protected final List<FavoriteRecord> doInBackground(Void... params) {
			return dao.getAllRecordsOrdered(LoginManager.getInstance().isLoggedIn());
		}

		@Override
		protected final void onPostExecute(List<FavoriteRecord> result) {
			adapter.replaceRecords(result);
			// A null or empty result shows the empty-list text, and any records hide it.
			if (result == null || result.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
			
			loadingBar.setVisibility(View.GONE);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingBar.setVisibility(View.VISIBLE);
		}
	}

	private void loadRecords() {
		// 取消尚未完成的加载任务后重新加载
		if (loadTask != null) {
			// A task cancelled here never reaches onPostExecute, so an older load cannot overwrite
			// a newer one.
			loadTask.cancel(true);
			loadTask = null;
		}
		loadTask = new LoadRecordsTask();
		loadTask.execute();
	}

	@Override
	public final void handleKey(int keyCode) {
		// Left and right move the selection by one cell, and up and down move it by one row of
		// columns, only when the target stays in range. For example, with 5 columns and 12 items,
		// down from 6 moves to 11, but down from 7 is ignored because 12 is not below 12. Without
		// a selection (-1), right and down do nothing.
		int columns = gridView.getNumColumns();
		int selection = gridView.getSelectedItemPosition();
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (selection >= 0 && selection + 1 < gridView.getCount()) {
				gridView.setSelection(selection + 1);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (selection > 0) {
				gridView.setSelection(selection - 1);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (selection >= columns) {
				gridView.setSelection(selection - columns);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (selection >= 0 && selection + columns < gridView.getCount()) {
				gridView.setSelection(selection + columns);
			}
		}
	}
}
