package com.cyvolio.common.lixian;

/**
 * Receives the results of cloud task requests, on the thread that committed them. Each method
 * gets the error code (0 for success), the server's message, the request id and the request's
 * user data.
 */
public class XLLixianListener {
	/**
	 * Each default does nothing and returns false, so a listener overrides only the callbacks of
	 * the requests it sends. fireListener drops the returned value.
	 */
	public boolean OnObtainLixianTasks(int errcode, String errdesc, int requestId, XLLixianTask[] tasks, int totalTaskCount,
			Object userData) {
		return false;
	}

	public boolean OnObtainBtSubTasks(int errcode, String errdesc, int requestId, XLLixianTask parent, XLLixianTask[] children,
			int offset, int totalCount, Object userData) {
		return false;
	}

	public boolean OnUpdateLixianTasksDetail(int errcode, String errdesc, int requestId, XLLixianTask[] tasks, Object userData) {
		return false;
	}

	public boolean OnCreateLixianTasks(int errcode, String errdesc, int requestId, XLLixianTask[] tasks, Object userData) {
		return false;
	}

	public boolean OnDeleteTasksToTrash(int errcode, String errdesc, int requestId, XLLX_TASKRESPSTATUS[] statusList,
			Object userData) {
		return false;
	}

	public boolean OnDeleteTasksFromTrash(int errcode, String errdesc, int requestId, XLLX_TASKRESPSTATUS[] statusList,
			Object userData) {
		return false;
	}

	public boolean OnObtainBtFileList(int errcode, String errdesc, int requestId, XLLX_BTFILE[] files, String mainpu,
			Object userData) {
		return false;
	}

	public boolean OnObtainBtSeedFileContent(int errcode, String errdesc, int requestId, byte[] content, Object userData) {
		return false;
	}

	public boolean OnObtainLixianUserInfo(int errcode, String errdesc, int requestId, XLLX_USERINFO userInfo, Object userData) {
		return false;
	}
}
