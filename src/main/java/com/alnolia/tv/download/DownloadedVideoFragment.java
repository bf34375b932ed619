/*
 * Shows download groups in a grid and keeps it current with two one-second loops started in
 * onResume: a Timer that reads the task list off the main thread and posts a ListUpdateTask
 * through the handler, and a handler message that builds the storage title on a background thread
 * and posts a TitleUpdateTask. The deleting, scrolling and suppressRefresh flags make the Timer
 * skip a tick, so a refresh cannot put back rows while they are being deleted or the grid is
 * moving. onPause stops both loops and leaves edit mode. A long press or the edit menu item enters
 * a multi-select edit mode in which the delete menu item cancels every task of the checked groups
 * and removes their play records.
 */
package com.alnolia.tv.download;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.tv.util.Logger;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.tv.BaseFragment;
import com.alnolia.tv.KankanActivity;
import com.alnolia.tv.download.DownloadGroup.Item;
import com.alnolia.tv.download.storage.StorageManager;
import com.alnolia.tv.download.storage.StorageVolume;
import com.alnolia.tv.widget.SimpleItemSelectedListener;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadedVideoFragment extends BaseFragment {
	static final Logger LOGGER = Logger.getLogger(DownloadedVideoFragment.class);
	/**
	 * 取消任务
	 */
	boolean deleting = false;
	/**
	 * Checked together with deleting and scrolling by the refresh Timer; while true the list is
	 * not reloaded.
	 */
	boolean suppressRefresh = false;
	/**
	 * 列表滚滚时不刷新
	 */
	boolean scrolling = false;

	/**
	 * 编辑模式
	 */
	public boolean editMode = false;
	GridView gridView;
	View emptyView;
	TextView titleView;
	DownloadTaskAdapter adapter;
	/**
	 * 计时器用来定时刷新列表
	 */
	private Timer refreshTimer;
	/**
	 * Last title shown; TitleUpdateTask compares against it so the view is only set when the text
	 * changes.
	 */
	String title = "";
    TextView moreFunctionView;
	/**
	 * 计时展示
	 */
	Handler handler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 1 starts a self-repeating loop: each run computes the title off the main
			// thread, posts it to the title view and queues the next message a second later.
			// onPause removes pending messages to stop it.
			switch (msg.what) {
			case 1:
				AsyncTask.execute(new Runnable() {

					@Override
					public final void run() {
						try {
							String title = buildTitle();

							titleView.post(new TitleUpdateTask(
									DownloadedVideoFragment.this, title));

							// Re-queued only when buildTitle and the post succeed; an exception
							// ends the loop until onResume sends message 1 again.
							handler.sendEmptyMessageDelayed(1, 1000);
						} catch (Exception e) {

						}

					}
				});
				break;
			}
		}
	};
	private LocalPlayRecordDao playRecordDao;
	DownloadTaskManager taskManager = DownloadTaskManager.getInstance();

	/**
	 * fragment生成
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		playRecordDao = new LocalPlayRecordDao(getActivity());
		downloadManager = StorageManager.peekInstance();

		// 获取传参
		if (getArguments() != null && getArguments().containsKey("task")) {
			TaskInfo task = getArguments().getParcelable("task");
			DownloadGroup downGroup = null;

			// 根据参数打开某个下载结果
			if (taskManager != null) {
				TaskInfo[] tasks = taskManager.getTasks();
				List<DownloadGroup> groups = DownloadGroup.groupTasks(
						tasks != null ? Arrays.asList(tasks) : new ArrayList(),
						getActivity());
				int videoId = DownloadGroup.getVideoIdForTask(getActivity(),
						task);
				for (DownloadGroup downloadGroup : groups) {
					if (downloadGroup.videoId == videoId) {
						downGroup = downloadGroup;
						break;
					}
				}
			}
			openTaskGroup(downGroup);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_downloaded_video, container,
				false);
	}

	/**
	 * 点击事件
	 */
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public final void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// In multiple choice mode the grid toggles the check itself on click, so only a redraw
			// is needed to show the new checkbox state.
			if (editMode) {
				adapter.notifyDataSetChanged();
			} else {
				DownloadGroup group = adapter.getItemAt(position);
				openTaskGroup(group);
			}
		}
	};

	/**
	 * 长按监听
	 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public final boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			if (!editMode) {
				enterEditMode();
				gridView.setItemChecked(position, true);
			}
			// Returning true once edit mode is on consumes the long press, so no click follows and
			// the first check set above is not toggled off again.
			return editMode;
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		titleView = (TextView) getView().findViewById(R.id.tv_title_back);
        moreFunctionView = (TextView) getView().findViewById(R.id.tv_more_function);
		titleView.setSelected(true);
		title = getString(R.string.download);
		titleView.setText(title);
		emptyView = getView().findViewById(R.id.empty_view);
		gridView = (GridView) getView().findViewById(R.id.lv_video_list);
		gridView.setOnItemClickListener(itemClickListener);
		gridView.setOnItemLongClickListener(itemLongClickListener);
		// The adapter starts empty and is filled by the first ListUpdateTask that the Timer posts
		// after onResume.
		adapter = new DownloadTaskAdapter(gridView, new ArrayList<DownloadGroup>());
		gridView.setAdapter(adapter);

		SimpleItemSelectedListener listener = new SimpleItemSelectedListener();
		listener.attach(gridView, new AbsListView.OnScrollListener() {

			@Override
			public final void onScrollStateChanged(AbsListView view,
					int scrollState) {

				// Fling and touch scrolling set the flag that pauses the Timer refresh; an idle
				// state clears it.
				if (scrollState == SCROLL_STATE_FLING
						|| scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					scrolling = true;
				} else {
					scrolling = false;
				}
			}

			@Override
			public final void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		gridView.setOnItemSelectedListener(listener);
        String tipsFormat = getResources().getString(R.string.menu_tips_more);
        SpannableString spannableString = new SpannableString(tipsFormat);
        int color = getResources().getColor(R.color.menu_tips_highlight);
        // Colors the characters at indexes 1 to 3 of the tip; the string resource must be at least
        // four characters long or setSpan throws.
        spannableString.setSpan(new ForegroundColorSpan(color), 1, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        moreFunctionView.setText(spannableString);
	}

	@Override
	public void onResume() {

		super.onResume();
		refreshTimer = new Timer();
		// Runs on the Timer's own thread at once and then every 1000 ms; only reading the task
		// list happens here, while adapter and view changes are posted to the main-thread handler.
		refreshTimer.schedule(new TimerTask() {

			@Override
			public final void run() {

				if (deleting || scrolling || suppressRefresh) {
					return;
				}
				List<TaskInfo> tasks = null;
				if (taskManager != null) {
					TaskInfo[] taskInfos = taskManager.getTasks();
					tasks = taskInfos != null ? Arrays.asList(taskInfos)
							: new ArrayList<TaskInfo>();
				}
				// 刷新界面数据
				if (handler != null) {
					synchronized (handler) {
						handler.post(new ListUpdateTask(
								DownloadedVideoFragment.this, tasks));
					}
				}
			}
		}, 0, 1000);
		// Starts the title loop alongside the list refresh.
		handler.sendEmptyMessage(1);

	}

	@Override
	public void onPause() {

		super.onPause();

		// 退出编辑模式
		exitEditMode();

		// 取消计时器
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		// Stops the title loop; the Timer above has already been cancelled and dropped so onResume
		// creates a fresh one.
		handler.removeMessages(1); // 线程停止
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	private StorageManager downloadManager;

	private String buildTitle() {
		// With no groups the title is just the download label and storage is not queried.
		if (adapter == null || adapter.getCount() <= 0) {
			return getString(R.string.download);
		}
		List<StorageVolume> volumes = downloadManager.getVolumes();
		StringBuilder titleSb = new StringBuilder(getString(R.string.download));
		titleSb.append("(");
		for (int i = 0; i < volumes.size(); i++) {
			StorageVolume storageVolume = volumes.get(i);
			String splits = " / ";
			// The separator goes after every volume except the last, giving "(A ... / B ...)".
			if (i == volumes.size() - 1) {
				splits = "";
			}
			StringBuilder volumeSb = new StringBuilder(String.valueOf(storageVolume.getDisplayName(
					getActivity()))).append("可用");
			// 可用空间换算为 KB / MB / GB
			long availableBytes = storageVolume.getAvailableBytes();
			String unit = null;
			float size = 0.0F;
			// Bytes become KB and then MB by whole 1024 steps, but switch to GB from 1000 MB on. A
			// volume with 5,368,709,120 free bytes gives 5,242,880 KB, then 5120 MB, then 5120 /
			// 1024 = "5.00GB"; 1000 MB shows as "0.98GB".
			if (availableBytes >= 1024L) {
				unit = "KB";
				long kiloBytes = availableBytes / 1024L;
				size = kiloBytes;
				if (kiloBytes >= 1024L) {
					unit = "MB";
					long megaBytes = kiloBytes / 1024L;
					size = megaBytes;
					if (megaBytes >= 1000L) {
						unit = "GB";
						size /= 1024.0F;
					}
				}
			}
			titleSb.append(volumeSb.append(
					new StringBuilder(String.valueOf(String.format(Locale.US, "%.2f",
							Float.valueOf(size)))).append(unit).toString()).append(splits)
					.toString());
		}
		titleSb.append(")");
		return titleSb.toString();
	}

	/**
	 * 进入编辑状态
	 */
	private void enterEditMode() {
		editMode = true;
		// Multiple choice lets the grid keep the checked positions that the delete action reads
		// back.
		gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
		((BaseDownloadAdapter) adapter).setSelectionMode(true);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 退出编辑状态
	 */
	private void exitEditMode() {
		gridView.clearChoices();
		gridView.requestLayout();

		// Dropping the choice mode is posted to run after the layout requested above, once the
		// cleared checks have been drawn.
		gridView.post(new Runnable() {
			@Override
			public void run() {
				gridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
			}
		});

		((BaseDownloadAdapter) adapter).setSelectionMode(false);
		adapter.notifyDataSetChanged();
		editMode = false;
	}

	/**
	 * 打开任务组
	 * 
	 * @param group
	 *            被打开的任务组
	 */
	private void openTaskGroup(DownloadGroup group) {

		if (group != null) {
			Bundle args = new Bundle();
			// The nested DownloadListController receives the group by its video id, title and
			// type.
			args.putInt("task_group_id", group.videoId);
			args.putString("task_group_name", group.title);
			args.putInt("task_group_type", group.type);
			showNestedFragment(this, DownloadListController.class, args);
		}
	}

	/**
	 * 处理返回事件
	 * 
	 * @return 是否已处理
	 */
	@Override
	protected final boolean handleBackPress() {
		if (editMode) {
			exitEditMode();
			return true;
		}
		return false;
	}

	@Override
	public final void addMenuItems(KankanActivity.OptionsMenu menu) {
		super.addMenuItems(menu);
		boolean hasList = adapter.getCount() > 0;
		if (hasList) {
			KankanActivity.MenuItem item;
			// Menu id 1 is delete and id 2 toggles edit mode, matching the cases in onMenuAction;
			// delete stays disabled until at least one cell is checked.
			if (editMode) {
				item = new KankanActivity.MenuItem(1, getActivity().getResources().getDrawable(
						R.drawable.menu_delete), getString(R.string.delete_videos));
				if (gridView.getCheckedItemCount() <= 0) {
					item.enabled = false;
				}
			} else {
				item = new KankanActivity.MenuItem(2, getActivity().getResources().getDrawable(
						R.drawable.menu_edit), getString(R.string.edit_videos));
			}

			menu.addItem(item);
		}
	}

	@Override
	public final void onMenuAction(int id) {
		super.onMenuAction(id);
		switch (id) {
		case 1:
			if (gridView.getCheckedItemCount() > 0) {
				SparseBooleanArray selectedItems = gridView
						.getCheckedItemPositions();
				int size = selectedItems.size();
				// Blocks the Timer refresh while groups are removed, so a tick cannot reload them
				// into the adapter mid-delete.
				deleting = true; // 删除中
				List<DownloadGroup> list = new ArrayList<DownloadGroup>(
						selectedItems.size());
				DownloadTaskAdapter mAdapter = (DownloadTaskAdapter) gridView
						.getAdapter();
				// Only entries whose value is true are taken, since the sparse array can also hold
				// unchecked positions.
				for (int i = 0; i < size; i++) {
					if (selectedItems.valueAt(i)) {
						list.add(mAdapter.getItemAt(selectedItems.keyAt(i)));
					}
				}
				// Rows leave the adapter before the tasks are cancelled, so the grid drops them at
				// once.
				mAdapter.removeItems(list);

				for (DownloadGroup group : list) {
					if(taskManager==null||group==null){
						continue;
					}
					
					// A copy of the group's items is walked and then passed to group.removeItems,
					// so the group's own list is never both the source and the target of the
					// removal.
					ArrayList<Item> delItems=(ArrayList<Item>)group.items.clone();
					for (Item item : delItems) {
						// For each item the download task is cancelled and any play record stored
						// under its file path is deleted.
						taskManager.cancelTask(item.task.id);
						String path=taskManager.getTaskPath(item.task);
						playRecordDao.deleteByPath(path);

					}

					group.removeItems(delItems);
					DownloadGroup.removeGroup(getActivity(), group);
				}
				deleting = false;

			}
			// Edit mode ends after a delete even when nothing was checked.
			exitEditMode();
			break;
		case 2:
			if (editMode) {
				exitEditMode();
			} else {
				enterEditMode();
			}
			break;
		default:
			break;
		}
	}
}
