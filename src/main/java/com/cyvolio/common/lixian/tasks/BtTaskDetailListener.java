/*
 * Handles the reply to a BtTaskDetailRequest. A decoded packet with command id 135 holds a list of
 * per-task sub-streams followed by a 16-bit result code. Each sub-stream is parsed into a fresh
 * XLLX_TASKDETAIL, matched by id to a known task through XLLixianUtil, and copied into that task
 * when it is a BT task. The owner's listeners then receive the result code and the task array.
 */
package com.cyvolio.common.lixian.tasks;

import com.cyvolio.common.httpclient.BaseHttpClientListener;
import com.cyvolio.common.lixian.XLLX_TASKDETAIL;
import com.cyvolio.common.lixian.XLLixianBtTask;
import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.lixian.XLLixianUtil;
import com.cyvolio.common.lixian.protocol.LixianPacket;
import com.cyvolio.common.lixian.protocol.PacketInputStream;

import java.io.IOException;
import java.util.List;

import org.apache.http.Header;

final class BtTaskDetailListener implements BaseHttpClientListener {
  private BtTaskDetailRequest owner;

  BtTaskDetailListener(BtTaskDetailRequest owner) {
    this.owner = owner;
  }

  @Override
  public final void onFailure(Throwable error, byte[] body) {
    owner.fireListener(-1, error.getMessage(), owner.getId(), null,
                       owner.getUserData());
  }

  @Override
  public final void onSuccess(int statusCode, Header[] headers, byte[] body) {
    // parse outer packet
    LixianPacket packet = new LixianPacket();
    // Undecodable bodies and other command ids return without any callback, so the caller never
    // hears about them.
    if (!packet.decode(body)) {
      return;
    }

    // check command id
    int cmdId = Integer.valueOf(packet.getHeader().get("header_cmdid").toString());
    if (cmdId != 135) {
      return;
    }

    // payload
    PacketInputStream bodyStream = new PacketInputStream(packet.getBody());
    short resultCode = 0;
    XLLixianTask[] tasks = null;
    try {
      List tasksList = bodyStream.readStreamList();
      tasks = new XLLixianTask[tasksList.size()];
      for (int i = 0; i < tasksList.size(); i++) {
        XLLX_TASKDETAIL data = new XLLX_TASKDETAIL();
        BtTaskDetailRequest.parseTaskDetail(
            ((PacketInputStream) tasksList.get(i)).remainingBytes(), data);
        // An entry whose id is unknown stays null in the array, and non-BT tasks are placed in it
        // without receiving the parsed data.
        tasks[i] =
            XLLixianUtil.getInstance().getLixianTask(data.taskid);
        if (tasks[i] != null && tasks[i].isBtTask()) {
          ((XLLixianBtTask) tasks[i]).setData(data);
        }
      }
      // If the list fails to parse, the failure is reported with result code -1.
      resultCode = bodyStream.readInt16();
    } catch (IOException e) {
      e.printStackTrace();
      owner.fireListener(-1, e.getMessage(), owner.getId(), null,
                         owner.getUserData());
      return;
    }
    owner.fireListener((int) resultCode, "", owner.getId(), tasks,
                       owner.getUserData());
  }
}
