/*
 * Loads one page of offline tasks in two stages: an ID-list request returns basic tasks and a
 * total count, then a detail request fills in those tasks. initTask must run before execute, which
 * commits only the ID-list stage. The inner listener starts the detail stage on success and
 * forwards the final result through OnObtainLixianTasks under this request's ID.
 */
package com.cyvolio.common.lixian.request;

import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianRequestBase;
import com.cyvolio.common.lixian.XLLixianTask;

/**
 *  获取指定任务区段的离线任务详情
 *
 */
public class XLLixianGetLixianTaskList extends XLLixianRequestBase {
	private XLLixianGetTaskIdList mReqIdtask = null;
	private XLLixianGetLixianTaskInfo mReqInfotask = null;
	/**
	 * Total count from the first stage, kept so the second-stage callback, which does not carry
	 * it, can still report it.
	 */
	private int mTotleNum = 0;
	private XLLixianListener innerListener = new XLLixianListener() {

		@Override
		public boolean OnObtainLixianTasks(int errcode, String errdesc, int requestId,
				XLLixianTask[] lixianTask, int totalTaskCount, Object userData) {
			if(errcode == 0){
				mTotleNum = totalTaskCount;
				// An empty page has nothing to fill in, so the result is reported straight away.
				if(lixianTask.length == 0)
					fireListener(errcode, errdesc, getId(), lixianTask, totalTaskCount, getUserData());
				else{
					mReqInfotask.initTask(lixianTask);
					// If the detail stage cannot be committed, -1 is reported along with the basic
					// tasks.
					if(mReqInfotask.commitTask() == 0)
						fireListener(-1, errdesc, getId(), lixianTask, totalTaskCount, getUserData());
				}
			}else{
				fireListener(errcode, errdesc, getId(), lixianTask, totalTaskCount, getUserData());
			}

			return false;
		}

		@Override
		public boolean OnUpdateLixianTasksDetail(int errcode, String errdesc, int requestId,
				XLLixianTask[] lixianTask, Object userData) {
			// Detail results, successful or not, are forwarded as the final answer together with
			// the saved total.
			fireListener(errcode, errdesc, getId(), lixianTask, mTotleNum, getUserData());
			return false;
		}	
	};
	
	public void initTask(long beginid, boolean forward, int tasktype, int maxnum){
		XLLixianGetTaskIdList reqidtask = new XLLixianGetTaskIdList();
		reqidtask.setBeginTaskId(beginid, forward);
		reqidtask.setMaxReqNum(maxnum);
		reqidtask.setTaskType(tasktype);
		XLLixianGetLixianTaskInfo reqInfotask = new XLLixianGetLixianTaskInfo();
		
		mReqIdtask = reqidtask;
		mReqIdtask.attachListener(innerListener);
		
		mReqInfotask = reqInfotask;
		mReqInfotask.attachListener(innerListener);
	}
	@Override
	public boolean fireEvent(XLLixianListener listener, Object... args) {
		return listener.OnObtainLixianTasks((Integer)args[0], (String)args[1], (Integer)args[2], (XLLixianTask[])args[3], (Integer)args[4], args[5]);
	}

	@Override
	public boolean execute() {
		if(mReqInfotask != null && mReqIdtask != null &&
				mReqIdtask.commitTask() != 0)
			return true;
		return false;
	}
	
}
