/*
 * Sends a batch of new download tasks in one command-12 request and turns the reply into task
 * objects for listeners. Callers queue XLLX_NEWTASK entries with AddTask before calling execute.
 * execute writes the user's init data, then a list holding one serialised sub-stream per task. On
 * error code 0, the handler skips the account figures, parses each returned entry into basic and
 * detailed task data, and obtains a task object for it from XLLixianTaskManager. The resulting
 * array goes to OnCreateLixianTasks; any other result is reported with a null array.
 */
package com.cyvolio.common.lixian.request;

import android.os.Bundle;

import com.cyvolio.common.httpclient.handler.BinaryHttpResponseHandlerEx;
import com.cyvolio.common.lixian.XLLX_DOWNLOADSTATUS;
import com.cyvolio.common.lixian.XLLX_INITDATA;
import com.cyvolio.common.lixian.XLLX_NEWTASK;
import com.cyvolio.common.lixian.XLLX_TASKBASIC;
import com.cyvolio.common.lixian.XLLX_TASKDETAIL;
import com.cyvolio.common.lixian.XLLixianFileType;
import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianLog;
import com.cyvolio.common.lixian.XLLixianRequestBase;
import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.lixian.XLLixianTaskManager;
import com.cyvolio.common.lixian.base.XLBinaryPackage;
import com.cyvolio.common.lixian.base.XLInputStream;
import com.cyvolio.common.lixian.base.XLLixianRequestHandler;
import com.cyvolio.common.lixian.base.XLOutputStream;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;

public class XLLixianCreateTask extends XLLixianRequestBase {
	/**
	 * Queued tasks are sent in insertion order. execute does not clear the list, so calling it
	 * again resends every entry.
	 */
	private List<XLLX_NEWTASK> m_listTaskInfo = new LinkedList<XLLX_NEWTASK>();
	
	/**
	 * Appends without checking for duplicates.
	 */
	public void AddTask(XLLX_NEWTASK task) {
		m_listTaskInfo.add(task);
	}
	
	@Override
	public boolean fireEvent(XLLixianListener listener, Object... params) {
		return listener.OnCreateLixianTasks((Integer) params[0],
				(String) params[1],
				(Integer) params[2],
				(XLLixianTask[]) params[3],
				params[4]
				);
	}

	@Override
	public boolean execute() {
		XLBinaryPackage reqpkg = new XLBinaryPackage(
				(short) 12
				);
		
		XLOutputStream os = new XLOutputStream();
		try {
			XLLX_INITDATA initdata = super.getInitData();
			os.writeString(initdata.userJumpKey);
			os.writeInt64(initdata.userId);
			os.writeByte(initdata.userVipLevel);
			os.writeByte(0);
			
			List<XLOutputStream> taskcount = new LinkedList<XLOutputStream>();
			for(int i=0; i<m_listTaskInfo.size(); i++) {
				// Each task gets its own stream so that writeList can frame the tasks as list
				// elements. Field order: url, ref url, cookies, name, cid, gcid, size, type, group
				// id.
				XLOutputStream subOs = new XLOutputStream();
				XLLX_NEWTASK task = (XLLX_NEWTASK) m_listTaskInfo.get(i);
				subOs.writeString(task.url);
				subOs.writeString(task.ref_url);
				subOs.writeString(task.cookies);
				subOs.writeString(task.taskname);
				subOs.writeString(task.cid);
				subOs.writeString(task.gcid);
				subOs.writeInt64(task.filesize);
				subOs.writeInt32(task.filetype);
				subOs.writeInt32(task.groupid);
				subOs.flush();
				taskcount.add(subOs);
			}
			os.writeList(taskcount);
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		reqpkg.putBody(os.toByteArray());
		XLLixianRequestHandler.getHandler().post(reqpkg.encodeToBytes(), new BinaryHttpResponseHandlerEx() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				XLBinaryPackage rspPkg = new XLBinaryPackage();
				if( rspPkg.decodeFromBytes(binaryData) ) {
					Object cmdidObj = rspPkg.getHeader().getHeader("header_cmdid");
					int cmdid = Integer.valueOf(cmdidObj.toString());
					// A command id other than 140 is only logged, and parsing continues.
					if(cmdid != 140) {
						XLLixianLog.i("XLLixianRequestTaskIdList",
								"responsed cmdid is " + cmdidObj);
					}
					XLInputStream is = new XLInputStream(rspPkg.getBody());
					try {
						Bundle resultAttr = new Bundle();
						
						int errorcode = is.readInt32();
						String msg = is.readString("GB18030");
						// On success, the account and quota values must be read in sequence to
						// reach the task list, even though none of them is used.
						if( errorcode == 0 ) {
							// 计算用户已用空间
							long lUsedSpace = is.readInt64();
							
							// 计算用户总共空间
							long lTotalSpace = is.readInt64();
							
							// 计算离线配额
							long lOfflineSpace = is.readInt64();
							
							// 迅雷VIP已用空间
							long lXLVipSpace = is.readInt64();
							
							// VIP等级
							int lXLVipLevel = is.readInt32();
							
							// VIP过期时间
							long lXLVipExpire = is.readInt64();
							
							long lComputerUsedSpace = is.readInt64();
							long lComputerLeftSpace = is.readInt64();
							long lCommitCount = is.readInt64();
							long lMaxRunningCount = is.readInt64();
							
							// One sub-stream per created task. Its fields are status, message,
							// task id, url, name, cid, gcid, size, file type, download status,
							// progress, offline url, ref url, cookies, class value, remaining
							// lifetime, suffix type and commit time.
							List<XLInputStream> lsttask = is.readList();
							XLLixianTask[] tasks = new XLLixianTask[lsttask.size()];
							for(int i=0; i<lsttask.size(); i++) {
								XLInputStream infolist = lsttask.get(i);
								XLLX_TASKBASIC taskbasic = new XLLX_TASKBASIC();
								XLLX_TASKDETAIL taskdetail = new XLLX_TASKDETAIL();
								taskbasic.status = infolist.readInt32();
								
								taskdetail.message = infolist.readString();
								// The server-assigned id is stored in both the basic and the
								// detail record.
								long curTaskId = infolist.readInt64();
								taskbasic.taskid = curTaskId;
								taskdetail.taskid = curTaskId;
								taskdetail.url = infolist.readString();
								taskdetail.taskname = infolist.readString();
								taskdetail.cid = infolist.readString();
								taskdetail.gcid = infolist.readString();
								taskdetail.filesize = infolist.readInt64();
								taskdetail.filetype = new XLLixianFileType(infolist.readInt32());
								taskdetail.download_status = XLLX_DOWNLOADSTATUS.get(infolist.readInt32());
								taskdetail.progress = infolist.readInt32();
								taskdetail.lixian_url = infolist.readString();
								taskdetail.ref_url = infolist.readString();
								taskdetail.cookies = infolist.readString();
								
								// 后缀分类
								taskdetail.classvalue = infolist.readInt64();
								taskdetail.leftLiveTime = infolist.readInt32();
								taskdetail.suffix_type = infolist.readInt32();
								taskdetail.commit_time = infolist.readInt64();
								
								// The manager supplies the task object for the returned id, and
								// setData gives it the basic record holding the status and id.
								tasks[i] = (XLLixianTask)XLLixianTaskManager.createTask(curTaskId, 0);
								tasks[i].setData(taskbasic);
							}
							
							fireListener(
									errorcode, msg,
									getId(),
									tasks,
									getUserData()
									);
						}
						else {
							// A nonzero error code passes the server's message with a null task
							// array.
							fireListener(
									errorcode, msg,
									getId(),
									null,
									getUserData()
									);
							return;
						}
					} catch (IOException e) {
						e.printStackTrace();
						// A read error during parsing is reported as -1 with an empty message.
						fireListener(-1, "",
								getId(),
								null,
								getUserData()
								);
					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// A transport failure is reported as -1 with an empty message and no tasks.
				fireListener(-1, "",
						getId(),
						null,
						getUserData()
						);
			}
		});
		return true;
	}
}
