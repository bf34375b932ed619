/*
 * Handles the HTTP reply to a task-detail request and reports the outcome through the owning
 * TaskDetailRequest. A reply with command id 131 is read in a fixed sequence: a list of detail
 * records, a short result code, a count-prefixed array of longs, and then a list of index records.
 * Each detail or index record is matched by task id to a task held by the XLLixianUtil singleton.
 * Only normal (non-BT) tasks receive that data. The result code, or -1 after a read error, goes to
 * fireListener along with the array of looked-up tasks.
 */
package com.cyvolio.common.lixian.tasks;

import com.cyvolio.common.httpclient.BaseHttpClientListener;
import com.cyvolio.common.lixian.XLLX_INDEXINFO;
import com.cyvolio.common.lixian.XLLX_TASKDETAIL;
import com.cyvolio.common.lixian.XLLixianNormalTask;
import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.lixian.XLLixianUtil;
import com.cyvolio.common.lixian.protocol.Packet;
import com.cyvolio.common.lixian.protocol.PacketReader;

import java.io.IOException;
import java.util.List;

import org.apache.http.Header;

final class TaskDetailListener implements BaseHttpClientListener {
	private TaskDetailRequest request;
	
	TaskDetailListener(TaskDetailRequest request) {
		this.request = request;
	}

	@Override
	public void onFailure(Throwable error, byte[] responseBody) {
		// Transport failures are reported with code -1, the error's message and no task array.
		request.fireListener(-1, error.getMessage(), request.getId(), null, request.getUserData());
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		Packet packet = new Packet();
		if(!packet.parse(responseBody)) {
		} else {
			int cmd = Integer.valueOf(packet.getHeader().get("header_cmdid").toString()).intValue();
			if(cmd == 131) {
				PacketReader reader = new PacketReader(packet.getBody());//（body数组）
				short errcode = 0;
				XLLixianTask[] tk = null;
				try {
					List<PacketReader> tasks = reader.readList();
					tk = new XLLixianTask[tasks.size()];
					for(int i=0; i<tasks.size(); ++i) {
						XLLX_TASKDETAIL task = new XLLX_TASKDETAIL();
						// parseTaskDetail decodes the record's own bytes, so a short record cannot
						// read into the next one.
						request.parseTaskDetail(tasks.get(i).toByteArray(), task);
						// The lookup can return null for an id that is not held, so that slot
						// stays null and the check below skips it.
						tk[i] = XLLixianUtil.getInstance().getLixianTask(task.taskid);//获取任务
						if(tk[i] != null && tk[i].isNormalTask()) {//if task is not a bt task
							XLLixianNormalTask normalTask = (XLLixianNormalTask) tk[i];
							normalTask.setData(task);
						}
					}
					
					//读取剩下的数据(未知的)
					errcode = reader.readShort();
					
					int filenum_count = reader.readInt();
					// Each value is an 8-byte long, so a body of 400 bytes allows at most 50
					// values. A negative or larger count is rejected before the array is
					// allocated.
					if(filenum_count < 0 || filenum_count > packet.getBody().length / 8) {
						throw new IOException("invalid file count: " + filenum_count);
					}
					long[] values = new long[filenum_count]; 
					for(int i=0; i<filenum_count; ++i) {
						// These longs are read only so that the reader advances to the index list
						// that follows them.
						values[i] = reader.readLong();
					}
					
					List<PacketReader> indexInfos = reader.readList();
					for(int i=0; i<indexInfos.size(); ++i) {
						XLLX_INDEXINFO index = new XLLX_INDEXINFO();
						request.parseIndexInfo(indexInfos.get(i).toByteArray(), index);
						XLLixianTask task = XLLixianUtil.getInstance().getLixianTask(index.taskid);
						if(task != null && task.isNormalTask()) {//if task is not a bt task
							XLLixianNormalTask normalTask = (XLLixianNormalTask) task;
							normalTask.setData(index);
						}
					}
					
				} catch (IOException e) {
					e.printStackTrace();
					errcode = -1;
				}
				// tk keeps whatever slots were filled before any read error, and the message is
				// always a single space.
				request.fireListener((int) errcode, " ", request.getId(), tk, request.getUserData());
			}
		}
	}

}
