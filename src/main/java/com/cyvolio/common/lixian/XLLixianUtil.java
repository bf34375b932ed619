package com.cyvolio.common.lixian;

import android.content.Context;

import com.cyvolio.common.lixian.request.XLLixianDeleteTask;
import com.cyvolio.common.lixian.request.XLLixianGetLixianTaskList;

/**
 * The cloud task client: holds the signed-in user (init/uninit) and sends the requests. Each
 * call returns the request id that its listener callback carries, or 0 if nothing was sent.
 */
public class XLLixianUtil {
	private static XLLixianUtil instance;

	private XLLX_INITDATA initData;

	/**
	 * Synchronized, so concurrent first calls share one instance.
	 */
	public static synchronized XLLixianUtil getInstance() {
		if (instance == null) {
			instance = new XLLixianUtil();
		}
		return instance;
	}

	public boolean init(Context context, XLLX_INITDATA initData) {
		this.initData = initData;
		// Null data returns false and also clears any earlier user.
		return initData != null;
	}

	public void uninit() {
		// Requests read the user when they execute, so they must be committed between init and
		// uninit. TaskPageRequest.execute reads its fields directly.
		initData = null;
	}

	public XLLX_INITDATA getInitData() {
		return initData;
	}

	/**
	 * A page of task ids from {@code beginTaskId} (0 for the first), then the details of those
	 * tasks, reported together to OnObtainLixianTasks.
	 */
	public int obtainLixianTasks(long beginTaskId, boolean forward, int taskType, int maxCount, Object userData,
			XLLixianListener listener) {
		XLLixianGetLixianTaskList request = new XLLixianGetLixianTaskList();
		request.initTask(beginTaskId, forward, taskType, maxCount);
		request.setUserData(userData);
		request.attachListener(listener);
		return request.commitTask();
	}

	/** Moves the tasks to the trash; the answer goes to OnDeleteTasksToTrash. */
	public int deleteTasksToTrash(long[] taskIds, Object userData, XLLixianListener listener) {
		XLLixianDeleteTask request = new XLLixianDeleteTask();
		request.setDelFlag(2);
		// A null taskIds throws NullPointerException here, before commitTask.
		for (long id : taskIds) {
			request.addTask(id);
		}
		request.setUserData(userData);
		request.attachListener(listener);
		return request.commitTask();
	}

	public XLLixianTask getLixianTask(long taskId) {
		return XLLixianTaskManager.getTask(taskId);
	}
}
