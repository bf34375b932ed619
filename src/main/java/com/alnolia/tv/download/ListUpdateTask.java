/*
 * Pushes a task list fetched by the refresh Timer into the fragment's adapter on the main thread,
 * attaches the empty view on the first run, and shows the more-functions tip only while the
 * adapter holds at least one group.
 */
package com.alnolia.tv.download;

import android.view.View;

import java.util.List;

final class ListUpdateTask implements Runnable {

	 final DownloadedVideoFragment fragment;

	private final List tasks;



	ListUpdateTask(DownloadedVideoFragment fragment, List tasks) {

		this.fragment = fragment;

		this.tasks = tasks;

	}



	@Override

	public final void run() {

		if (fragment.taskManager != null) {

			// 设置任务数据

			if (tasks != null) {

				fragment.adapter.setTasks(tasks);

			}
			
			if(fragment.gridView.getEmptyView()==null){

			fragment.gridView.setEmptyView(fragment.emptyView);
			}
			if (fragment.adapter != null && fragment.adapter.getCount() > 0) {
	              fragment.moreFunctionView.setVisibility(View.VISIBLE);
	            } else {
	                fragment.moreFunctionView.setVisibility(View.GONE);
	            }

		}

	}

}
