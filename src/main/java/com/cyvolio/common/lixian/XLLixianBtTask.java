package com.cyvolio.common.lixian;

import com.cyvolio.common.lixian.request.XLLixianGetBtChildrenTask;

/** A BT task: a folder of child tasks, one per file. */
public class XLLixianBtTask extends XLLixianTask {

	/**
	 * Package-private: tasks are made through XLLixianTaskManager.createTask, which also registers
	 * them.
	 */
	XLLixianBtTask(long taskId) {
		super(taskId);
	}

	/**
	 * Asks for a page of the children; the answer goes to OnObtainBtSubTasks. Returns the request
	 * id, or 0.
	 */
	public int obtainSubTasks(int type, int offset, int maxCount, int fileattr, Object userData, XLLixianListener listener) {
		XLLixianGetBtChildrenTask request = new XLLixianGetBtChildrenTask();
		request.setMainBtTaskId(getTaskId());
		request.setRequestInfo(type, offset, maxCount, fileattr);
		request.setUserData(userData);
		request.attachListener(listener);
		// The id comes from commitTask and is 0 when execute reports nothing sent.
		return request.commitTask();
	}
}
