/*
 * Splits a page of tasks into one plain and one BT detail request, runs both under one shared
 * listener, and reports their merged result as one OnUpdateLixianTasksDetail event. dispatchTasks
 * must run before execute. execute commits each request and records the ids of those that start,
 * and TaskDetailBatchListener drains pendingRequestIds and fills collectedTasks as replies arrive.
 */
package com.cyvolio.common.lixian.tasks;

import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianRequestBase;
import com.cyvolio.common.lixian.XLLixianTask;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public final class TaskDetailBatchRequest extends XLLixianRequestBase {
  private List requests = new LinkedList();
  /**
   * These lists are package-private so TaskDetailBatchListener can read and change them, and
   * nothing here clears them between runs.
   */
  List pendingRequestIds = new LinkedList();
  List collectedTasks = new LinkedList();
  private XLLixianListener listener = new TaskDetailBatchListener(this);

  private void attachRequest(XLLixianRequestBase request) {
    request.attachListener(this.listener);
    this.requests.add(request);
  }

  void sortTasks(XLLixianTask[] tasks, boolean ascending) {
    Comparator ascendingComparator =
        new AscendingCommitComparator(this);
    Comparator descendingComparator =
        new DescendingCommitComparator(this);
    if (tasks == null || tasks.length == 0)
      return;
    if (ascending)
      Arrays.sort(tasks, ascendingComparator);
    else
      Arrays.sort(tasks, descendingComparator);
  }

  /**
   * Each task goes to exactly one sub-request, chosen by isBtTask. Both requests are attached even
   * when one receives no ids, and that one's execute then returns false.
   */
  public final void dispatchTasks(XLLixianTask[] tasks) {
    TaskDetailRequest taskRequest = new TaskDetailRequest();
    BtTaskDetailRequest btRequest = new BtTaskDetailRequest();
    for (int i = 0; i < tasks.length; i++) {
      if (tasks[i].isBtTask()) {
        btRequest.addTaskId(tasks[i].getTaskId());
      } else {
        taskRequest.addTaskId(tasks[i].getTaskId());
      }
    }
    attachRequest(taskRequest);
    attachRequest(btRequest);
  }

  @Override
  public final boolean execute() {
    {
      for (XLLixianRequestBase request : (List<XLLixianRequestBase>) requests) {
        // A commitTask result of 0 counts as not started, so no reply is awaited for that request.
        // If neither request starts, false is returned.
        if (request.commitTask() != 0) {
          this.pendingRequestIds.add(
            Integer.valueOf(request.getId()));
        }
      }
      return this.pendingRequestIds.size() != 0;
    }
  }

  @Override
  public final boolean fireEvent(XLLixianListener callback, Object... args) {
    return callback.OnUpdateLixianTasksDetail(
      (Integer) args[0], (String) args[1], (Integer) args[2],
      (XLLixianTask[]) args[3], args[4]);
  }
}
