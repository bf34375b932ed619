/*
 * Deletes a batch of offline tasks with one command-10 request, either into the trash or out of it
 * depending on a flag. addTask collects the ids and setDelFlag picks the mode; execute then writes
 * the init data, the flag byte and the count-prefixed id list. The reply puts the per-task status
 * list before the overall error code. Each task reported with status 0 is removed from
 * XLLixianTaskManager before the listener chosen by the flag is called.
 */
package com.cyvolio.common.lixian.request;

import com.cyvolio.common.httpclient.handler.BinaryHttpResponseHandlerEx;
import com.cyvolio.common.lixian.XLLX_INITDATA;
import com.cyvolio.common.lixian.XLLX_TASKRESPSTATUS;
import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianRequestBase;
import com.cyvolio.common.lixian.XLLixianTaskManager;
import com.cyvolio.common.lixian.base.XLBinaryPackage;
import com.cyvolio.common.lixian.base.XLInputStream;
import com.cyvolio.common.lixian.base.XLLixianRequestHandler;
import com.cyvolio.common.lixian.base.XLOutputStream;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;

public class XLLixianDeleteTask extends XLLixianRequestBase {
	/**
	 * Ids are sent in insertion order. Duplicates are kept and execute does not clear the list.
	 */
	private List<Long> m_taskids = new LinkedList<Long>();
	// 2: 删除到回收站
	private int m_delFlag = 2;
	
	/**
	 * Any value other than 2 routes the reply to OnDeleteTasksFromTrash.
	 */
	public void setDelFlag(int delFlag) {
		this.m_delFlag = delFlag;
	}
	
	public void addTask(long taskid) {
		m_taskids.add(taskid);
	}
	
	/**
	 * Decodes one entry, read in order as a status int, a GB18030 message and a task id. If a read
	 * fails, the remaining fields keep their prior values. The stream is closed either way.
	 */
	private void bytesToTaskStatus(byte[] buffer, XLLX_TASKRESPSTATUS status) {
		XLInputStream is = new XLInputStream(buffer);
		try {
			status.status = is.readInt32();
			status.msg = is.readString("GB18030");
			status.taskid = is.readInt64();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean fireEvent(XLLixianListener listener, Object... params) {
		if(m_delFlag == 2) {
			return listener.OnDeleteTasksToTrash((Integer)params[0],
					(String)params[1],
					(Integer)params[2],
					(XLLX_TASKRESPSTATUS[])params[3],
					params[4]
					);
		}
		else {
			return listener.OnDeleteTasksFromTrash((Integer)params[0],
					(String)params[1],
					(Integer)params[2],
					(XLLX_TASKRESPSTATUS[])params[3],
					params[4]
					);
		}
	}

	@Override
	public boolean execute() {
		XLBinaryPackage reqpkg = new XLBinaryPackage(
				(short) 10
				);
		
		XLOutputStream os = new XLOutputStream();
		try {
			XLLX_INITDATA initdata = super.getInitData();
			os.writeString(initdata.userJumpKey);
			os.writeInt64(initdata.userId);
			os.writeByte(initdata.userVipLevel);
			// The flag fills the byte that both create requests set to 0.
			os.writeByte(m_delFlag);
			
			os.writeInt32(m_taskids.size());
			for(Long l : m_taskids) {
				os.writeInt64(l);
			}
			os.flush();
			// The body is set inside the try block, so if a write throws, the package is posted
			// without this body.
			reqpkg.putBody(os.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		XLLixianRequestHandler.getHandler().post(reqpkg.encodeToBytes(), new BinaryHttpResponseHandlerEx() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				XLBinaryPackage rspPkg = new XLBinaryPackage();
				if( rspPkg.decodeFromBytes(binaryData) ) {
					Object cmdidObj = rspPkg.getHeader().getHeader("header_cmdid");
					int cmdid = Integer.valueOf(cmdidObj.toString());
					// A reply with any command id other than 138 is dropped without notifying a
					// listener.
					if(cmdid != 138) {
						return;
					}
					XLInputStream is = new XLInputStream(rspPkg.getBody());
					
					try {
						// The per-task statuses come first in this reply, so they must be read
						// before the error code.
						List<XLInputStream> lsttask = is.readList();
						XLLX_TASKRESPSTATUS[] tasks = new XLLX_TASKRESPSTATUS[lsttask.size()];
						for(int i=0; i<lsttask.size(); i++) {
							XLLX_TASKRESPSTATUS retTaskStatus = new XLLX_TASKRESPSTATUS();
							bytesToTaskStatus(lsttask.get(i).toByteArray(), retTaskStatus);
							tasks[i] = retTaskStatus;
							// Only tasks the server reports with status 0 are removed from the
							// local manager.
							if(retTaskStatus.status == 0) {
								XLLixianTaskManager.removeTask(retTaskStatus.taskid);
							}
						}
						
						int errorcode = is.readInt32();
						String msg = is.readString("GB18030");
						fireListener(
								errorcode, msg,
								getId(),
								tasks,
								getUserData()
								);
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// The failure content is passed as the message, with error -1 and no statuses.
				fireListener(-1, content,
						getId(),
						null,
						getUserData()
						);
			}
			
		});
		
		return true;
	}
}
