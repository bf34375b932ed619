/*
 * Decodes the reply to a TaskPageRequest and reports it through that request's fireListener. The
 * arguments are the code, the message, the request id, the task array, the total count and the
 * user data. Transport errors, unparsable bodies, unexpected command ids and read errors are all
 * reported as code -1 with no tasks and a total of 0.
 */
package com.cyvolio.common.lixian.tasks;

import com.cyvolio.common.httpclient.BaseHttpClientListener;
import com.cyvolio.common.lixian.XLLX_TASKBASIC;
import com.cyvolio.common.lixian.XLLixianRequestBase;
import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.lixian.XLLixianTaskManager;
import com.cyvolio.common.lixian.protocol.Packet;
import com.cyvolio.common.lixian.protocol.PacketReader;

import java.io.IOException;
import java.util.List;

import org.apache.http.Header;

final class TaskListRequestListener implements BaseHttpClientListener {	
	private TaskPageRequest request;
	
	TaskListRequestListener(TaskPageRequest request) {
		this.request = request;
	}

	@Override
	public void onFailure(Throwable error, byte[] responseBody) {
		request.fireListener(-1, error.getMessage(), request.getId(), null, 0, request.getUserData());
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		Packet packet = new Packet();
		// A body that will not parse is reported as a failure.
		if(!packet.parse(responseBody)) {
			request.fireListener(-1, "invalid response", request.getId(), null, 0, request.getUserData());
		}
		else {
			int cmd = Integer.valueOf(packet.getHeader().get("header_cmdid").toString()).intValue();
			if(cmd == 143) {
				PacketReader parser = new PacketReader(packet.getBody());
				try {
					// The body opens with a result code and a UTF-8 message. The task list and the
					// total count follow only when the code is 0.
					int failCode = parser.readInt();
					String failMsg = XLLixianRequestBase.readUTF8(parser);
					XLLixianTask[] tk = null;
					int totalCount = 0;
					if(failCode == 0) { // SUCCEED
						List<PacketReader> tasks = parser.readList();
						tk = new XLLixianTask[tasks.size()];
						for(int i = 0; i<tasks.size(); ++i) {
							XLLX_TASKBASIC task = new XLLX_TASKBASIC();
							TaskPageRequest.parseTaskBasic(tasks.get(i).toByteArray(), task);
							// createTask chooses the task object from the id and resource type,
							// and setData then copies in the decoded fields.
							tk[i] = XLLixianTaskManager.createTask(task.taskid, task.res_type);
							tk[i].setData(task);
						}
						
						// The total sits after the list, so every list entry has to be consumed
						// before it can be read.
						totalCount = parser.readInt();
						
					}
					request.fireListener(failCode, failMsg, request.getId(), tk, totalCount, request.getUserData());
				} catch (IOException e) {
					e.printStackTrace();
					request.fireListener(-1, e.getMessage(), request.getId(), null, 0, request.getUserData());
				}
				finally {
					try {
						// The reader is closed on both the success path and the exception path.
						parser.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			else {
				request.fireListener(-1, "unexpected command", request.getId(), null, 0, request.getUserData());
			}
		}
	}

}
