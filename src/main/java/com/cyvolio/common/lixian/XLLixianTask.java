package com.cyvolio.common.lixian;

import java.io.Serializable;

/** A cloud task; XLLixianTaskManager creates it from its id and resource type. */
public class XLLixianTask implements Serializable {
	private final long taskId;
	private XLLX_TASKBASIC basicInfo;
	/**
	 * Starts non-null and carries the task id, so getDetailInfo works before any reply.
	 */
	private XLLX_TASKDETAIL detailInfo = new XLLX_TASKDETAIL();

	protected XLLixianTask(long taskId) {
		this.taskId = taskId;
		detailInfo.taskid = taskId;
	}

	public long getTaskId() {
		return taskId;
	}

	public XLLX_TASKDETAIL getDetailInfo() {
		return detailInfo;
	}

	public boolean isBtTask() {
		return this instanceof XLLixianBtTask;
	}

	public boolean isNormalTask() {
		return this instanceof XLLixianNormalTask;
	}

	/** The basic record; its fields that the details share are copied into them. */
	public void setData(XLLX_TASKBASIC basic) {
		basicInfo = basic;
		detailInfo.status = basic.status;
		detailInfo.commit_time = basic.commit_time;
		detailInfo.classvalue = basic.classvalue;
		detailInfo.suffix_type = basic.suffix_type;
		// A download_status with no matching state leaves null here.
		detailInfo.download_status = XLLX_DOWNLOADSTATUS.get(basic.download_status);
	}

	public void setData(XLLX_TASKDETAIL detail) {
		// Replaces the whole object. The fields that setData(XLLX_TASKBASIC) copied earlier are
		// lost unless that is called again.
		detailInfo = detail;
	}
}
