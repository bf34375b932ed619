/*
 * Inflates the downloaded-videos layout, builds a grid adapter for one task group, and starts a
 * timer that ticks at once and then every second. Its refresh method reads the manager's task list
 * on the timer thread and posts it to the UI thread. A click acts on the part's task state; in
 * edit mode the grid switches to multiple choice and the menu offers delete instead of edit. The
 * paused and hidden flags mirror the lifecycle and, like scrolling, are package fields for the
 * helpers built with this fragment; onDestroy cancels the timer.
 */
package com.alnolia.tv.download;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.tv.BaseFragment;
import com.alnolia.tv.KankanActivity;
import com.alnolia.tv.download.DownloadGroup.Item;
import com.alnolia.tv.player.PlayerActivity;
import com.alnolia.tv.util.Logger;
import com.alnolia.tv.widget.SimpleItemSelectedListener;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

/**
 * One video's downloads (arguments task_group_id, task_group_name): each part's progress, speed
 * and state, refreshed every second while shown and not scrolling. A finished part plays as a
 * local file, a waiting or running one pauses, a paused or failed one starts again. Its menu edits
 * and deletes parts as the groups screen does with groups.
 */
public class DownloadListController extends BaseFragment {
	/**
	 * Non-null while the fragment is alive; EmptyViewUpdater skips its work once it is null.
	 */
	Logger logger = Logger.getLogger(DownloadListController.class);
	/**
	 * True between onPause and onResume; it starts false.
	 */
	boolean paused;
	boolean scrolling;
	/**
	 * Holds the last value passed to onHiddenChanged.
	 */
	boolean hidden;
	/**
	 * While true, clicks only redraw the grid, and menu item 1 deletes the checked parts.
	 */
	boolean editMode;
	DownloadListAdapter adapter;
	AbsListView listView;
	View emptyView;
	/**
	 * Created in onActivityCreated and cancelled in onDestroy.
	 */
	private Timer refreshTimer;
	private final DownloadTaskManager taskManager = DownloadTaskManager.getInstance();
	private LocalPlayRecordDao playRecordDao;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_downloaded_video, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		((TextView) getView().findViewById(R.id.tv_title_back)).setText(args.getString("task_group_name"));
		getView().findViewById(R.id.tv_more_function).setVisibility(View.GONE);
		emptyView = getView().findViewById(R.id.empty_view);
		GridView gridView = (GridView) getView().findViewById(R.id.lv_video_list);
		listView = gridView;
		playRecordDao = new LocalPlayRecordDao(getActivity());
		// The same DAO instance goes to the adapter and to the menu's delete, which removes play
		// records by path.
		adapter = new DownloadListAdapter(gridView, new ArrayList<Item>(), args.getInt("task_group_id"), playRecordDao);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(itemClickListener);
		gridView.setOnItemSelectedListener(new SimpleItemSelectedListener().attach(gridView, new ScrollStateListener(this)));
		refreshTimer = new Timer();
		refreshTimer.schedule(new IdleScrollTask(this), 0, 1000);
	}

	/**
	 * Runs on the timer thread: reads the task list and hands it to the UI thread.
	 */
	void refresh() {
		// With no manager or no tasks, an empty list is posted, so the UI update still runs.
		TaskInfo[] tasks = taskManager != null ? taskManager.getTasks() : null;
		listView.post(new EmptyViewUpdater(this, tasks != null ? Arrays.asList(tasks) : new ArrayList<TaskInfo>()));
	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Item item = adapter.getItemAt(position);
			if (editMode) {
				// In edit mode the grid's multiple-choice handling toggles the check; the redraw
				// shows the new state.
				adapter.notifyDataSetChanged();
				return;
			}
			if (item == null || taskManager == null) {
				return;
			}
			// State 3 plays the file, 0 and 1 pause the task, and any other state tries to start
			// it, showing the manager's message for a non-zero error code.
			switch (item.task.state) {
			case 3:
				Intent intent = new Intent(getActivity(), PlayerActivity.class);
				intent.putExtra("PLAY_MODE", 1);
				// The title comes from the clicked cell's title view, so every grid cell must be a
				// DownloadVideoView.
				intent.putExtra("TITLE", ((DownloadVideoView) view).titleView.getText().toString());
				intent.putExtra("URL", taskManager.getTaskPath(item.task));
				startActivity(intent);
				break;
			case 0:
			case 1:
				taskManager.pauseTask(item.task.id);
				break;
			default:
				int error = taskManager.startTask(item.task.id);
				if (error != 0) {
					showToast(taskManager.getErrorMessage(error), Toast.LENGTH_SHORT);
				}
				break;
			}
		}
	};

	private void setEditMode(boolean on) {
		editMode = on;
		// Clearing choices first drops checks left from an earlier edit session before the choice
		// mode and the adapter's marks change.
		listView.clearChoices();
		listView.setChoiceMode(on ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_NONE);
		adapter.setSelectionMode(on);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected boolean handleBackPress() {
		if (editMode) {
			setEditMode(false);
			return true;
		}
		return false;
	}

	@Override
	public void addMenuItems(KankanActivity.OptionsMenu menu) {
		super.addMenuItems(menu);
		// An empty list gets neither the edit nor the delete item.
		if (adapter.getCount() > 0) {
			KankanActivity.MenuItem item;
			if (editMode) {
				item = new KankanActivity.MenuItem(1, getResources().getDrawable(R.drawable.menu_delete),
						getString(R.string.delete_videos));
				// Delete stays disabled until at least one part is checked.
				item.enabled = listView.getCheckedItemCount() > 0;
			} else {
				item = new KankanActivity.MenuItem(2, getResources().getDrawable(R.drawable.menu_edit),
						getString(R.string.edit_videos));
			}
			menu.addItem(item);
		}
	}

	/**
	 * 1 deletes the checked parts: their tasks with the files, their play records and video rows; 2
	 * switches edit mode.
	 */
	@Override
	public void onMenuAction(int id) {
		super.onMenuAction(id);
		if (id == 1 && taskManager != null) {
			// Items are all collected before any is removed, so the checked positions still match
			// the adapter while the loop reads them.
			SparseBooleanArray checked = listView.getCheckedItemPositions();
			List<Item> list = new ArrayList<Item>();
			for (int i = 0; i < checked.size(); i++) {
				if (checked.valueAt(i)) {
					list.add(adapter.getItemAt(checked.keyAt(i)));
				}
			}
			for (Item item : list) {
				taskManager.cancelTask(item.task.id);
				// The play record is found by the task's file path, the same path a click uses to
				// play it.
				playRecordDao.deleteByPath(taskManager.getTaskPath(item.task));
			}
			adapter.removeItems(list);
			// The parts leave both the shown items and the group they belong to.
			adapter.currentGroup.removeItems(list);
		}
		// Every action leaves edit mode except 2 while it is off: 2 toggles edit mode, and 1
		// deletes and then leaves it.
		setEditMode(id == 2 && !editMode);
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		this.hidden = hidden;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops further ticks; a tick already running still finishes and may post once
		// more.
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		logger = null;
	}
}
