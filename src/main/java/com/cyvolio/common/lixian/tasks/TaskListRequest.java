/*
 * Fetches one page of tasks and then their details, reporting both through one OnObtainLixianTasks
 * event. prepare must be called first. It creates a TaskPageRequest with the cursor, page size and
 * sort type, plus a TaskDetailBatchRequest, both tied to one TaskListListener. execute starts only
 * the page request.
 */
package com.cyvolio.common.lixian.tasks;

import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianRequestBase;
import com.cyvolio.common.lixian.XLLixianTask;

public final class TaskListRequest extends XLLixianRequestBase {
  private TaskPageRequest listRequest = null;
  TaskDetailBatchRequest detailRequest = null;
  int totalCount = 0;
  private XLLixianListener listener = new TaskListListener(this);

  public final void prepare(
      long index, boolean isNext, int filter, int items) {
    TaskPageRequest list = new TaskPageRequest();
    list.setCursor(index, isNext);
    list.setPageSize(items);
    list.setSortType(filter);

    TaskDetailBatchRequest detail = new TaskDetailBatchRequest();
    this.listRequest = list;
    this.listRequest.attachListener(this.listener);
    this.detailRequest = detail;
    this.detailRequest.attachListener(this.listener);
  }

  @Override
  public final boolean execute() {
    // Returns false when prepare was never called; otherwise returns whether the page request was
    // committed.
    return (this.detailRequest != null) && (this.listRequest != null)
           && (this.listRequest.commitTask() != 0);
  }

  @Override
  public final boolean fireEvent(XLLixianListener callback, Object... args) {
    return callback
      .OnObtainLixianTasks((Integer) args[0], (String) args[1],
                           (Integer) args[2], (XLLixianTask[]) args[3],
                           (Integer) args[4], args[5]);
  }
}
