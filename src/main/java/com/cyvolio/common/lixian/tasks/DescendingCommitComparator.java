/*
 * Orders XLLixianTask objects by detail commit_time, latest first.
 * TaskDetailBatchRequest.sortTasks uses it when ascending is false, which is the order
 * TaskDetailBatchListener asks for.
 */
package com.cyvolio.common.lixian.tasks;

import com.cyvolio.common.lixian.XLLixianTask;

import java.util.Comparator;

final class DescendingCommitComparator implements Comparator {
  private TaskDetailBatchRequest owner;

  DescendingCommitComparator(TaskDetailBatchRequest owner) {
  }

  private static int compareCommitTime(
      XLLixianTask task1, XLLixianTask task2) {
    if (task1.getDetailInfo().commit_time >
        task2.getDetailInfo().commit_time)
      return -1;
    else if (task1.getDetailInfo().commit_time <
        task2.getDetailInfo().commit_time)
      return 1;
    else
      return 0;
  }

  @Override
  public final int compare(Object o1, Object o2) {
    XLLixianTask task1 = (XLLixianTask) o1;
    XLLixianTask task2 = (XLLixianTask) o2;
    if (task1.getDetailInfo().commit_time >
        task2.getDetailInfo().commit_time)
      return -1;
    else if (task1.getDetailInfo().commit_time <
        task2.getDetailInfo().commit_time)
      return 1;
    else
      return 0;
  }
}
