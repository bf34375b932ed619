package com.alnolia.tv.download;

import android.content.Intent;
import android.os.Bundle;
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
import com.alnolia.tv.download.DownloadGroup.Item;
import com.alnolia.tv.player.PlayerActivity;
import com.alnolia.tv.util.Logger;
import com.alnolia.tv.widget.SimpleItemSelectedListener;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;

/**
 * One video's downloads (arguments task_group_id, task_group_name): each part's progress, speed
 * and state, refreshed every second while shown and not scrolling. A finished part plays as a
 * local file, a waiting or running one pauses, a paused or failed one starts again.
 */
public class DownloadListController extends BaseFragment {
	/**
	 * Non-null while the fragment is alive; EmptyViewUpdater skips its work once it is null.
	 */
	Logger logger = Logger.getLogger(DownloadListController.class);
	boolean paused;
	boolean scrolling;
	boolean hidden;
	DownloadListAdapter adapter;
	AbsListView listView;
	View emptyView;
	private Timer refreshTimer;
	private final DownloadTaskManager taskManager = DownloadTaskManager.getInstance();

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
		adapter = new DownloadListAdapter(gridView, new ArrayList<Item>(), args.getInt("task_group_id"),
				new LocalPlayRecordDao(getActivity()));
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
		TaskInfo[] tasks = taskManager != null ? taskManager.getTasks() : null;
		listView.post(new EmptyViewUpdater(this, tasks != null ? Arrays.asList(tasks) : new ArrayList<TaskInfo>()));
	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Item item = adapter.getItemAt(position);
			if (item == null || taskManager == null) {
				return;
			}
			switch (item.task.state) {
			case 3:
				Intent intent = new Intent(getActivity(), PlayerActivity.class);
				intent.putExtra("PLAY_MODE", 1);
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
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		logger = null;
	}
}
