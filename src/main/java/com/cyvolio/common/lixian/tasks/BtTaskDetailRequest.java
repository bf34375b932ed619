/*
 * Collects task ids and sends them in one command-7 request for BT task details.
 * BtTaskDetailListener decodes the reply with parseTaskDetail and reports it through fireEvent to
 * OnUpdateLixianTasksDetail. Ids must be added before execute, which sends nothing for an empty
 * list.
 */
package com.cyvolio.common.lixian.tasks;

import com.cyvolio.common.lixian.XLLX_DOWNLOADSTATUS;
import com.cyvolio.common.lixian.XLLX_INITDATA;
import com.cyvolio.common.lixian.XLLX_TASKDETAIL;
import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianRequestBase;
import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.lixian.protocol.LixianHttpClient;
import com.cyvolio.common.lixian.protocol.LixianPacket;
import com.cyvolio.common.lixian.protocol.PacketInputStream;
import com.cyvolio.common.lixian.protocol.PacketOutputStream;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public final class BtTaskDetailRequest extends XLLixianRequestBase {
  private List taskIds;

  public BtTaskDetailRequest() {
    this.taskIds = new LinkedList();
  }

  /**
   * Reads one detail record. Id, status and message are always read; the remaining fields are read
   * only when status is 0, so for a nonzero status they are left untouched in data. Returns false
   * if the stream ends or fails early, leaving data partly filled.
   */
  static boolean parseTaskDetail(byte[] body, XLLX_TASKDETAIL data) {
    PacketInputStream bodyStream = new PacketInputStream(body);
    boolean result = true;
    try {
      data.taskid = bodyStream.readInt64();
      data.status = bodyStream.readInt32();
      data.message = readUTF8(bodyStream);
      if (data.status == 0) {
        data.download_status = XLLX_DOWNLOADSTATUS.get(bodyStream.readInt32());
        data.speed = bodyStream.readInt32();
        data.progress = bodyStream.readInt32();
        data.usedTime = bodyStream.readInt32();
        data.commit_time = bodyStream.readInt64();
        data.taskname = readUTF8(bodyStream);
        data.filesize = bodyStream.readInt64();
        data.leftLiveTime = bodyStream.readInt32();
        data.url = readUTF8(bodyStream);
        data.classvalue = bodyStream.readInt64();
        data.file_attr = bodyStream.readInt32();
      }
    } catch (IOException e) {
      e.printStackTrace();
      result = false;
    }
    return result;
  }

  public final void addTaskId(long id) {
    this.taskIds.add(Long.valueOf(id));
  }

  @Override
  public final boolean execute() {
    if (taskIds.size() > 0) {
      LixianPacket requestPacket = new LixianPacket((short) 7);
      PacketOutputStream writerStream = new PacketOutputStream();
      try {
        XLLX_INITDATA initData = getInitData();
        writerStream.put(initData.userJumpKey);
        writerStream.put(initData.userId);
        // Wire layout is jump key, user id, id count, then each id as a long; e.g. ids 5 and 9
        // give count 2 followed by 5 and 9.
        writerStream.put(taskIds.size());
        for (int i = 0; i < taskIds.size(); i++) {
          writerStream.put(((Long) taskIds.get(i)).longValue());
        }
        writerStream.flush();
      } catch (IOException e) {
        e.printStackTrace();
      }
      // setBody runs after the try, so the bytes written before a failed write are still posted.
      requestPacket.setBody(writerStream.getBytes());
      LixianHttpClient.getInstance().post(requestPacket.encode(), new BtTaskDetailListener(this));
      return true;
    }
    return false;
  }

  @Override
  public final boolean fireEvent(XLLixianListener callback, Object... args) {
    // The args are cast in fireListener order: result code, message, request id, task array, user
    // data.
    return callback
      .OnUpdateLixianTasksDetail((Integer) args[0], (String) args[1],
                                 (Integer) args[2],
                                 (XLLixianTask[]) args[3], args[4]);
  }
}
