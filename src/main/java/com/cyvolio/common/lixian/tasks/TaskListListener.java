/*
 * Chains a page fetch into a detail fetch for TaskListRequest. When a page arrives, its tasks go
 * to the owner's batch detail request. The detail result is then reported through the owner
 * together with the page count saved earlier in totalCount.
 */
package com.cyvolio.common.lixian.tasks;

import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianTask;

final class TaskListListener extends XLLixianListener {
  private TaskListRequest owner;

  TaskListListener(TaskListRequest owner) {
    this.owner = owner;
  }

  @Override
  public final boolean OnObtainLixianTasks(
      int errorCode, String message, int requestId,
      XLLixianTask[] tasks, int pages, Object userData) {
    if (errorCode == 0) {
      // The page count is saved here because the later detail callback does not carry it.
      owner.totalCount = pages;
      if (tasks.length != 0) {
        owner.detailRequest.dispatchTasks(tasks);
        // If the detail batch cannot start, the page's tasks are reported with code -1, so the
        // caller still gets an answer.
        if (owner.detailRequest.commitTask() == 0)
          owner.fireListener(-1, message, owner.getId(), tasks,
                             pages, owner.getUserData());
      } else {
        owner.fireListener(errorCode, message, owner.getId(),
                           tasks, pages, owner.getUserData());
      }
    } else {
      owner.fireListener(errorCode, message, owner.getId(),
                         tasks, pages, owner.getUserData());
    }
    return false;
  }

  @Override
  public final boolean OnUpdateLixianTasksDetail(
      int errorCode, String message, int requestId,
      XLLixianTask[] tasks, Object userData) {
    owner.fireListener(errorCode, message, owner.getId(), tasks,
                       owner.totalCount, owner.getUserData());
    return false;
  }
}
