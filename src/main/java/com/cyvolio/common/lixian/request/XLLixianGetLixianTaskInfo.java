/*
 * Fetches details for a mixed set of offline tasks by splitting their IDs between a normal-task
 * request and a BT-task request, running both, and merging their replies into one callback.
 * initTask must run before execute, because it builds the two child requests and attaches the
 * shared inner listener to each. execute records the ID of each child it commits in waitingList.
 * The listener removes each answered ID and collects that child's tasks into mTasks. When the list
 * is empty, it sorts the tasks by commit_time descending and fires once under this request's own
 * ID.
 */
package com.cyvolio.common.lixian.request;

import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianRequestBase;
import com.cyvolio.common.lixian.XLLixianTask;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * 获取指定ID的任务
 *
 */
public class XLLixianGetLixianTaskInfo extends XLLixianRequestBase {
	/**
	 * Child requests built by initTask, in insertion order with the normal request first; execute
	 * commits them in that order.
	 */
	private List<XLLixianRequestBase> mReqtask = new LinkedList<XLLixianRequestBase>();
	/**
	 * IDs of committed children that still owe a reply; the merged result fires when this list
	 * becomes empty.
	 */
	private List<Integer>  waitingList = new LinkedList<Integer>();
	private List<XLLixianTask> mTasks = new LinkedList<XLLixianTask>();
	private boolean mAnySucceeded = false;
	private int mLastErrcode = 0;
	
	private XLLixianListener innerListener = new XLLixianListener() {

		@Override
		public boolean OnUpdateLixianTasksDetail(int errcode, String errdesc, int requestId,
				XLLixianTask[] lixianTask,  Object userData) {
			int i = 0;
			
			for(i = 0; i < waitingList.size(); i++){
				if(waitingList.get(i) == requestId)
					break;
			}			

			if(i < waitingList.size()){
				//找到了等待的请求ID，做数据整理
				waitingList.remove(i);
				// A failed child still counts as answered and its tasks are dropped; its error is
				// kept for the case that no child succeeds.
				if(errcode == 0)
					mAnySucceeded = true;
				else
					mLastErrcode = errcode;
				// The errcode guard also skips the array entirely, since a failed child may report
				// a null array.
				for(i = 0; errcode == 0 && i< lixianTask.length; i ++){
					// contains uses equals, so a task returned by both children is added once.
					// Null entries, which the normal request leaves for IDs it cannot resolve, are
					// dropped.
					if(lixianTask[i] != null && !mTasks.contains(lixianTask[i]))
						mTasks.add(lixianTask[i]);
				}
			}
			if(waitingList.size() == 0){
				XLLixianTask[] tasks = new XLLixianTask[mTasks.size()];
				for(i = 0; i< mTasks.size(); i++)
					tasks[i] = mTasks.get(i);
				
				//按照提交时间对任务列表进行降序排列
				doAscendSort(tasks, false);
				
				// The merged result reports error code 0 if any child succeeded (it may be partial),
				// else the last child's error, and carries this request's own ID, not the child's.
				fireListener(mAnySucceeded ? 0 : mLastErrcode, "", getId(), tasks, getUserData());

				return false;
			}
			return false;
		}
	};
	
	
	/***
	 * 设置需要处理的任务的ID信息列表
	 * @param lixianTask
	 */
	public void initTask(XLLixianTask[] lixianTask){
		// Both children are created even when one gets no IDs; with an empty ID list the normal
		// request's execute posts nothing and returns false.
		XLLixianGetNormalTaskInfo task = new XLLixianGetNormalTaskInfo();
		XLLixianGetBtTaskInfo taskInfo = new XLLixianGetBtTaskInfo();
		for(int i = 0; i< lixianTask.length; i ++){
			if(lixianTask[i].isBtTask())
				taskInfo.addTaskid(lixianTask[i].getTaskId());
			else
				task.addTaskid(lixianTask[i].getTaskId());
		}
		addReqTask(task);
		addReqTask(taskInfo);
	}
	
	private void addReqTask(XLLixianRequestBase task){
		task.attachListener(innerListener);
		mReqtask.add(task);
	}
	
	/**
	 * isAscend false orders by commit_time descending, so commit times 5, 9, 7 become 9, 7, 5.
	 * Equal times keep their relative order because Arrays.sort on objects is stable.
	 */
	private void doAscendSort(XLLixianTask[] tasks, boolean isAscend){	
		Comparator<XLLixianTask> ascendComparator = new Comparator<XLLixianTask>(){
			@Override
			public int compare(XLLixianTask o1, XLLixianTask o2) {
				//使用升序排列
				if(o1.getDetailInfo().commit_time > o2.getDetailInfo().commit_time)
					return 1;
				else if(o1.getDetailInfo().commit_time < o2.getDetailInfo().commit_time)
					return -1;
				else
					return 0; 
			}		
		};
		Comparator<XLLixianTask> descendComparator = new Comparator<XLLixianTask>(){
			@Override
			public int compare(XLLixianTask o1, XLLixianTask o2) {
				//使用降序排列
				if(o1.getDetailInfo().commit_time > o2.getDetailInfo().commit_time)
				{
					return -1;
				}
				if(o1.getDetailInfo().commit_time < o2.getDetailInfo().commit_time)
				{
					return 1;
				}
				return 0; 
			}		
		};
		if(tasks == null || tasks.length == 0)	
			return;
		if(isAscend)
			Arrays.sort(tasks, ascendComparator);
		else
			Arrays.sort(tasks, descendComparator);
	}
	@Override
	public boolean fireEvent(XLLixianListener listener, Object... args) {
		return listener.OnUpdateLixianTasksDetail((Integer)args[0], (String)args[1], (Integer)args[2], (XLLixianTask[])args[3],  args[4]);
	}

	@Override
	public boolean execute() {

		for(XLLixianRequestBase req : mReqtask){
			if(req.commitTask() == 0)
				continue;
			waitingList.add(req.getId());
		}
		if(waitingList.size() == 0)
			return false;

		return true;
	}
	
}
