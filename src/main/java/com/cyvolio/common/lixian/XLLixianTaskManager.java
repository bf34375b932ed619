package com.cyvolio.common.lixian;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the task objects and keeps the latest one of each id, for the replies that update
 * them.
 */
public class XLLixianTaskManager {
	/** The resource type of a BT task; every other type is a task of one file. */
	public static final int RES_TYPE_BT = 1;

	private static final Map<Long, XLLixianTask> tasks = new ConcurrentHashMap<Long, XLLixianTask>();

	public static XLLixianTask createTask(long taskId, int resType) {
		// Any resType other than 1 makes a normal task.
		XLLixianTask task = resType == RES_TYPE_BT ? new XLLixianBtTask(taskId) : new XLLixianNormalTask(taskId);
		// A second create for the same id replaces the stored task. getTask then returns the new
		// object, and holders of the old one keep it.
		tasks.put(taskId, task);
		return task;
	}

	public static XLLixianTask getTask(long taskId) {
		return tasks.get(taskId);
	}

	public static void removeTask(long taskId) {
		tasks.remove(taskId);
	}
}
