/*
 * Builds the command-3 request that fetches details for non-BT tasks, and supplies parsers for its
 * reply records. Ids are added with addTaskId before execute posts the packet with a
 * TaskDetailListener. Results return through fireEvent to OnUpdateLixianTasksDetail.
 * parseTaskDetail and parseIndexInfo turn one record's bytes into an XLLX_TASKDETAIL or an
 * XLLX_INDEXINFO.
 */
package com.cyvolio.common.lixian.tasks;

import com.cyvolio.common.lixian.XLLX_DOWNLOADSTATUS;
import com.cyvolio.common.lixian.XLLX_INDEXINFO;
import com.cyvolio.common.lixian.XLLX_INITDATA;
import com.cyvolio.common.lixian.XLLX_PEERINFO;
import com.cyvolio.common.lixian.XLLX_TASKDETAIL;
import com.cyvolio.common.lixian.XLLixianFileType;
import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianRequestBase;
import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.lixian.protocol.LixianHttpClient;
import com.cyvolio.common.lixian.protocol.LixianPacket;
import com.cyvolio.common.lixian.protocol.PacketInputStream;
import com.cyvolio.common.lixian.protocol.PacketOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class TaskDetailRequest extends XLLixianRequestBase {
  private List taskIds;

  public TaskDetailRequest() {
    this.taskIds = new LinkedList();
  }

  private static boolean isEnabled() {
    return false;
  }

  /**
   * Reads an index record field by field in a fixed order. The fields carry no tags, so each read
   * must match the sender's layout. If the data ends early, it returns false with data filled only
   * up to the failed field.
   */
  static boolean parseIndexInfo(
      byte[] body, XLLX_INDEXINFO data) {
    PacketInputStream bodyStream = new PacketInputStream(body);
    boolean result = true;
    try {
      data.result = bodyStream.readInt32();
      data.taskid = bodyStream.readInt64();
      data.gcid = bodyStream.readString();
      data.res_type = bodyStream.readInt32();
      data.cid = bodyStream.readString();
      data.filesize = bodyStream.readInt64();
      data.emule_hash = bodyStream.readString();
      data.bt_info_hash = bodyStream.readString();
      data.fileindex = bodyStream.readInt32();
      data.bcid = bodyStream.readString();
      data.parthash = bodyStream.readString();
      data.aichhash = bodyStream.readString();
      data.query_seed_svr_threshold = bodyStream.readInt32();
      data.pub_filesize_threshold = bodyStream.readInt32();
      data.link_rank = bodyStream.readInt32();
      data.dspider_ctrl_flag = bodyStream.readInt32();
      // Only the file suffix is read as UTF-8 through readUTF8; the other strings here use
      // readString.
      data.file_suffix = readUTF8(bodyStream);
      data.gcid_part_size = bodyStream.readInt32();
      data.gcid_level = bodyStream.readInt32();
      data.control_flag = bodyStream.readInt32();
      data.download_strategy = bodyStream.readInt32();
    } catch (IOException e) {
      e.printStackTrace();
      result = false;
    }
    return result;
  }

  /**
   * Reads a full detail record. Unlike the BT parser, status comes before the task id, and every
   * field is read whatever the status.
   */
  boolean parseTaskDetail(byte[] body, XLLX_TASKDETAIL data) {
    PacketInputStream bodyStream = new PacketInputStream(body);
    boolean result = true;
    try {
      data.status = bodyStream.readInt32();
      data.message = readUTF8(bodyStream);
      data.taskid = bodyStream.readInt64();
      data.taskname = readUTF8(bodyStream);
      data.download_status = XLLX_DOWNLOADSTATUS.get(bodyStream.readInt32());
      data.filesize = bodyStream.readInt64();
      data.filetype = new XLLixianFileType(bodyStream.readInt32());
      data.speed = bodyStream.readInt32();
      data.progress = bodyStream.readInt32();
      data.usedTime = bodyStream.readInt32();
      data.lixian_url = readUTF8(bodyStream);
      data.ref_url = readUTF8(bodyStream);
      data.cookies = bodyStream.readString();
      data.cid = bodyStream.readString();
      data.gcid = bodyStream.readString();
      data.leftLiveTime = bodyStream.readInt32();
      // A negative count is rejected so a corrupt record fails with an IOException and returns
      // false, rather than silently yielding an empty list. E.g. a count of 2 reads two UTF-8
      // strings into extLixianUrllist.
      int count = bodyStream.readInt32();
      if (count < 0) {
        throw new IOException("invalid url count: " + count);
      }
      List extUrls = new ArrayList();
      for (int i = 0; i < count; i++) {
        extUrls.add(readUTF8(bodyStream));
      }
      data.extLixianUrllist = (String[]) extUrls.toArray(new String[extUrls.size()]);

      List peerList = bodyStream.readStreamList();
      // One empty XLLX_PEERINFO is created per peer sub-stream, so the array length matches the
      // peer count.
      data.peerList = new XLLX_PEERINFO[peerList.size()];
      for (int i = 0; i < peerList.size(); i++) {
        data.peerList[i] = new XLLX_PEERINFO();
        // peer entries are read but their contents are not parsed
        ((PacketInputStream) peerList
            .get(i)).remainingBytes();
      }
      // The url, commit_time and classvalue fields come after the peer list. commit_time is the
      // value both commit comparators sort on.
      data.url = readUTF8(bodyStream);
      data.commit_time = bodyStream.readInt64();
      data.classvalue = bodyStream.readInt64();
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
    // With no ids nothing is posted, so no callback will come.
    if (taskIds.size() == 0) {
      return false;
    }
    LixianPacket requestPacket = new LixianPacket((short) 3);
    PacketOutputStream writerStream = new PacketOutputStream();
    try {
      XLLX_INITDATA initData = getInitData();
      // Wire layout is jump key, user id, id count, each id as a long, then the peer id and a
      // trailing 0.
      writerStream.put(initData.userJumpKey);
      writerStream.put(initData.userId);
      writerStream.put(taskIds.size());
      for (int i = 0; i < taskIds.size(); i++) {
        writerStream.put(((Long) taskIds.get(i)).longValue());
      }
      writerStream.put(initData.peerId);
      writerStream.put(0);
      writerStream.flush();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // The body is set after the try, so the bytes written before a failed write are still posted.
    requestPacket.setBody(writerStream.getBytes());
    LixianHttpClient.getInstance().post(requestPacket.encode(), new TaskDetailListener(this));
    return true;
  }

  @Override
  public final boolean fireEvent(XLLixianListener callback, Object... args) {
    return callback
      .OnUpdateLixianTasksDetail((Integer) args[0], (String) args[1],
                                 (Integer) args[2],
                                 (XLLixianTask[]) args[3], args[4]);
  }
}
