/*
 * Pages through tasks for a list screen, keeping every task fetched so far in one cache and asking
 * the server for 100 more when a requested page runs past it. Callers set an optional BT parent
 * task, register LoadCallback listeners and call requestTasks with a start and count. Pages served
 * from the cache reach listeners through a Handler post; server replies arrive in lixianListener,
 * are appended, and are then served by another fetchMore pass. requestId marks a request in
 * flight: it blocks new requests and lets replies with a stale cookie be ignored. reset empties
 * the cache and paging state but keeps the parent task and listeners.
 */
package com.alnolia.tv.lixian;

import android.os.Handler;

import com.alnolia.tv.util.Logger;
import com.cyvolio.common.lixian.XLLixianBtTask;
import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.lixian.XLLixianUtil;
import com.cyvolio.common.lixian.request.XLLixianGetTaskIdList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class LixianTaskLoader {

	private static final Logger log = Logger.getLogger(LixianTaskLoader.class.getName());

	/**
	 * Top-level lists keep only video tasks; BT sub-task lists keep every entry.
	 */
	private List<XLLixianTask> tasks;
	private Handler handler;
	/**
	 * Zero means idle; otherwise it holds the id returned by the last server call, which is
	 * matched against reply cookies.
	 */
	private int requestId;
	private XLLixianTask parentTask;

	private boolean allLoaded;
	private int requestStart;
	private int requestCount;
	/**
	 * Id of the last task in the latest server batch, used as the cursor for top-level requests;
	 * sub-task requests page by cache size instead.
	 */
	private long lastTaskId;

	private List<LoadCallback> listeners;

	interface LoadCallback {
		void onTasksLoaded(List<XLLixianTask> tasks);

		void onLoadError(int errorCode);
	}

	LixianTaskLoader() {
		listeners = new ArrayList<LixianTaskLoader.LoadCallback>();
		tasks = new ArrayList<XLLixianTask>();
		handler = new Handler();
	}

	private boolean hasParentTask() {
		return parentTask != null;
	}

	final void setParentTask(XLLixianTask task) {
		parentTask = task;
	}

	final void addListener(LoadCallback callback) {
		listeners.add(callback);
	}

	final void removeListener(LoadCallback callback) {
		listeners.remove(callback);
	}

	private void notifyListeners(final List<XLLixianTask> latestTasks) {
		handler.post(new Runnable() {
			public final void run() {
				if (listeners != null) {
					for (LoadCallback cb : listeners) {
						cb.onTasksLoaded(latestTasks);
					}
				}

				// Clearing here, after the listeners run, ends a request that went through the
				// server, since handleResult leaves requestId set on success.
				requestId = 0;
			}
		});
	}

	/**
	 * Returns false and does nothing while a request is in flight. Otherwise it returns !allLoaded
	 * as it stands before any reply, so true means more may come, not that this page was
	 * delivered.
	 */
	final boolean requestTasks(int start, int count) {
		log.info((new StringBuilder("request tasks. start:")).append(start).append(", count:").append(count).append(", mRequesting:")
				.append(0 != requestId).toString());
		if (0 == requestId) {
			requestStart = start;
			requestCount = count;

			fetchMore();
			return !allLoaded;
		}
		return false;
	}

	private void fetchMore() {
		// Served from cache only when the page ends strictly before the cache end. Example: with
		// 30 cached, start 0 and count 20 serves 0 to 19; start 20 and count 10 reaches 30, which
		// is not below 30, so it goes to the server unless all are loaded.
		if (requestStart + requestCount < tasks.size()) {
			List<XLLixianTask> latestTasks = new ArrayList<XLLixianTask>();
			for (int i = requestStart; i < (requestStart + requestCount); i++) {
				latestTasks.add(tasks.get(i));
			}
			notifyListeners(latestTasks);
			return;
		} else if (allLoaded) {
			List<XLLixianTask> latestTasks = new ArrayList<XLLixianTask>();
			for (int i = requestStart; i < tasks.size(); i++) {
				latestTasks.add(tasks.get(i));
			}
			notifyListeners(latestTasks);
			return;
		} else {
			if (hasParentTask()) {
				// Sub-tasks page by the number already cached; the cast requires the parent to be
				// an XLLixianBtTask.
				requestId = ((XLLixianBtTask) parentTask).obtainSubTasks(2, tasks.size(), 100, 1, null, lixianListener);
			} else {
				// Top-level TT_FINISHED tasks are fetched 100 at a time, with lastTaskId as the
				// cursor.
				requestId = XLLixianUtil.getInstance().obtainLixianTasks(lastTaskId, true, XLLixianGetTaskIdList.TT_FINISHED, 100, null, lixianListener);
			}
			log.info((new StringBuilder("request tasks from server. mRequestingTaskId:")).append(requestId).toString());
			return;
		}
	}

	final boolean isAllLoaded() {
		return allLoaded;
	}

	final List<XLLixianTask> getTasks() {
		return tasks;
	}

	final void reset() {
		requestStart = 0;
		requestCount = 0;
		allLoaded = false;
		tasks.clear();
		lastTaskId = 0;
		requestId = 0;
	}

	private XLLixianListener lixianListener = new XLLixianListener() {
		public final boolean OnObtainLixianTasks(int result, String serverId, int cookies, XLLixianTask tasks[], int count,
				Object objData) {
			handleResult(result, cookies, tasks, count);
			return false;
		}

		public final boolean OnObtainBtSubTasks(int result, String serverId, int cookies, XLLixianTask taskParent,
				XLLixianTask task_child[], int count, int timestamp, Object objData) {
			handleResult(result, cookies, task_child, count);
			return false;
		}

		private void handleResult(int result, int cookies, XLLixianTask[] task_child, int count) {
			log.info((new StringBuilder("result:")).append(result).append(", cookies:").append(cookies).append(", mRequestingTaskId:")
					.append(requestId).toString());
			// Replies whose cookie is not the pending requestId are dropped, including late
			// replies that arrive after reset.
			if (cookies != requestId) {
				return;
			}
			// On error, listeners are told on the calling thread rather than through the handler,
			// and the request is ended.
			if (result != 0) {
				if (listeners != null) {
					for (LoadCallback cb : listeners) {
						cb.onLoadError(result);
					}
				}
				requestId = 0;
				return;
			}

			if (task_child != null && task_child.length != 0) {
				log.info(new StringBuilder("tasks num:").append(task_child.length).append(", total")
						.append(count).toString());
				// A batch under 100 is taken as the last one. The count is taken before filtering,
				// so a full batch of non-video tasks still leads to another fetch.
				allLoaded = task_child.length < 100;
				lastTaskId = task_child[task_child.length - 1].getTaskId();
				List<XLLixianTask> filteredTasks;
				if (hasParentTask()) {
					filteredTasks = Arrays.asList(task_child);
				} else {
					filteredTasks = new ArrayList<XLLixianTask>();
					for (XLLixianTask task : task_child) {
						if (LixianManager.isVideoTask(task)) {
							filteredTasks.add(task);
						}
					}
				}
				// Filtering can add fewer tasks than asked for; fetchMore then asks the server
				// again until the page fits or all are loaded.
				tasks.addAll(filteredTasks);
				log.info((new StringBuilder("filterTasks. video tasks size:")).append(tasks.size())
						.append(", mRequestCount:").append(requestCount).toString());

				fetchMore();
				return;
			} else {
				log.info((new StringBuilder("tasks num:0, total")).append(count).toString());
				// An empty reply ends paging, and fetchMore serves whatever tail is cached.
				allLoaded = true;
				fetchMore();
				return;
			}
		}
	};

}
