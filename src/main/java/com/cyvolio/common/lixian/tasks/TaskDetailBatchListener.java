/*
 * Receives the detail replies of the sub-requests started by a TaskDetailBatchRequest and merges
 * them in the owner's shared lists. Each reply removes its request id from pendingRequestIds, and
 * a successful reply adds its non-null tasks not yet collected to collectedTasks. Once no ids
 * remain, the merged array is sorted and reported through the owner.
 */
package com.cyvolio.common.lixian.tasks;

import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianTask;

final class TaskDetailBatchListener extends XLLixianListener {
  private TaskDetailBatchRequest owner;
  /**
   * These two fields accumulate over every reply this listener sees and are not reset after the
   * final report.
   */
  private boolean anySucceeded = false;
  private int lastErrorCode = 0;

  TaskDetailBatchListener(TaskDetailBatchRequest owner) {
    this.owner = owner;
  }

  @Override
  public final boolean OnUpdateLixianTasksDetail(
      int errorCode, String message, int requestId,
      XLLixianTask[] tasks, Object userData) {
    int i = 0;
    while (i < owner.pendingRequestIds.size()) {
      if (((Integer) owner.pendingRequestIds
          .get(i)).intValue() == requestId) {
        owner.pendingRequestIds.remove(i);
        if (errorCode == 0) {
          anySucceeded = true;
        } else {
          lastErrorCode = errorCode;
        }
        int j = 0;
        // The errorCode check keeps the loop from reading tasks when a reply failed, because
        // failed replies may pass null.
        while (errorCode == 0 && j < tasks.length) {
          if (tasks[j] != null && !owner.collectedTasks.contains(tasks[j])) {
            owner.collectedTasks.add(tasks[j]);
          }
          j++;
        }
        break;
      } else {
        i++;
      }
    }
    if (owner.pendingRequestIds.size() == 0) {
      XLLixianTask[] collectedTasks =
          new XLLixianTask[owner.collectedTasks.size()];
      for (int j = 0; j < owner.collectedTasks.size(); j++) {
        collectedTasks[j] =
            (XLLixianTask) owner.collectedTasks.get(j);
      }
      // The merged result is sorted newest commit first and reported with error code 0 if any
      // sub-request succeeded, else with the last sub-request's error.
      owner.sortTasks(collectedTasks, false);
      owner.fireListener(anySucceeded ? 0 : lastErrorCode, "", owner.getId(), collectedTasks,
                         owner.getUserData());
    }
    return false;
  }
}
