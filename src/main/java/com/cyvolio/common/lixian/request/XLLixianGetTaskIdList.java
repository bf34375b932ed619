/*
 * Asks the server for one page of a user's offline task IDs and turns each returned record into a
 * new task object. The setters fix the start ID, direction, page size and filter. execute then
 * encodes these with the user's init data into a command-0x0f package and posts it. A reply with
 * command ID 0x8f is parsed into a status, a message, the basic task records and a total count,
 * which are passed to OnObtainLixianTasks.
 */
package com.cyvolio.common.lixian.request;

import com.cyvolio.common.httpclient.handler.BinaryHttpResponseHandlerEx;
import com.cyvolio.common.lixian.XLLX_INITDATA;
import com.cyvolio.common.lixian.XLLX_TASKBASIC;
import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianRequestBase;
import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.lixian.XLLixianTaskManager;
import com.cyvolio.common.lixian.base.XLBinaryPackage;
import com.cyvolio.common.lixian.base.XLInputStream;
import com.cyvolio.common.lixian.base.XLLixianRequestHandler;
import com.cyvolio.common.lixian.base.XLOutputStream;

import java.io.IOException;
import java.util.List;

import org.apache.http.Header;

/**
 * 获取资源ID列表
 * 
 */
public class XLLixianGetTaskIdList extends XLLixianRequestBase {
	/**
	 * Filter values written as taskfilter; setTaskType takes one of these.
	 */
	public static final int TT_ALL = 0;
	public static final int TT_DOWNLAODING = 1;
	public static final int TT_FINISHED = 2;
	/**
	 * Page size sent as the request's maximum count; it is 50 unless setMaxReqNum changes it.
	 */
	private int m_maxtasknum = 50;
	private long m_begintaskid = 0;
	/**
	 * true asks for forward order and is sent as 0; false is sent as 1.
	 */
	private boolean m_bforward = true;
	private int m_tasktype = 0;

	/***
	 * 设置需要获取的第一个taskid编号
	 * 
	 * @param btaskid
	 *            需要获取的第一个taskid编号
	 *  @param forward
	 *           是否为正序
	 */
	public void setBeginTaskId(long btaskid, boolean forward) {
		m_begintaskid = btaskid;
		m_bforward = forward;
	}

	/***
	 * 设置需要获取的任务ID类型
	 * 
	 * @param tasktype
	 *            任务类型： <br/>
	 *            TT_ALL：表示所有任务(含完成的)
	 *            <br/>
	 *            TT_DOWNLAODING:表示未完成的任务
	 *            <br/>
	 *            TT_FINISHED:表示已完成的任务
	 */
	public void setTaskType(int tasktype) {
		m_tasktype = tasktype;
	}

	/***
	 * 设置每次请求的最大任务数
	 * 
	 * @param maxnum
	 *            设置每次请求获取的任务id数，默认50
	 */
	public void setMaxReqNum(int maxnum) {
		m_maxtasknum = maxnum;
	}

	/**
	 * Decodes one basic task record in the sender's field order; download_status is a single byte,
	 * while the other integers are 32 or 64 bits. On a short record it stops, prints the error and
	 * returns false.
	 */
	private boolean byteToTaskID(byte[] taskinfo, XLLX_TASKBASIC taskbasic) {
		{
			try {
				XLInputStream bin = new XLInputStream(taskinfo);
				taskbasic.status = bin.readInt32();
				taskbasic.taskid = bin.readInt64();
				taskbasic.download_status = bin.readByte();
				taskbasic.commit_time = bin.readInt64();
				taskbasic.res_type = bin.readInt32();
				taskbasic.classvalue = bin.readInt64();
				taskbasic.database = bin.readInt32();
				taskbasic.delete_time = bin.readInt64();
				taskbasic.flag = bin.readInt32();
				taskbasic.suffix_type = bin.readInt32();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

	}

	@Override
	public boolean fireEvent(XLLixianListener listener, Object... args) {
		return listener.OnObtainLixianTasks((Integer) args[0],
				(String) args[1], (Integer) args[2], (XLLixianTask[]) args[3],
				(Integer) args[4], args[5]);
	}

	@Override
	public boolean execute() {
		XLBinaryPackage xlbp = new XLBinaryPackage((short) 0x0f);
		XLOutputStream bos = new XLOutputStream();
		try {
			XLLX_INITDATA inidata = super.getInitData();
			bos.writeString(inidata.userJumpKey);// jumpkid
			bos.writeInt64(inidata.userId);
			bos.writeByte(inidata.userVipLevel);// vip_level
			// Zero is written for the deleted label and, further down, for the db field.
			bos.writeInt64(0);// deleted_label

			bos.writeInt64(m_begintaskid);// begin_taskid
			bos.writeInt32(m_maxtasknum);
			bos.writeInt32(m_bforward?0:1);// order
			bos.writeInt32(0);// db
			bos.writeInt32(m_tasktype);// taskfilter
			bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		xlbp.putBody(bos.toByteArray());

		XLLixianRequestHandler.getHandler().post(xlbp.encodeToBytes(),
				new BinaryHttpResponseHandlerEx() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] binaryData) {
						XLBinaryPackage xlpackage = new XLBinaryPackage();
						if (!xlpackage.decodeFromBytes(binaryData))
							return;
						String s = xlpackage.getHeader()
								.getHeader("header_cmdid").toString();
						int iType = Integer.valueOf(s);
						if (0x8f == iType) {
							XLInputStream taskIdsList = new XLInputStream(
									xlpackage.getBody());
							try {
								int status = taskIdsList.readInt32();
								int totalCount = 0;
								String error = taskIdsList.readString("GB18030");
								XLLixianTask[] tasks = null;
								// The task list and total count are read only when the status is
								// 0. Otherwise the listener gets a null array, a total of 0 and
								// the server's message.
								if(status == 0){
									List<XLInputStream> list = taskIdsList
											.readList();

									tasks = new XLLixianTask[list.size()];

									for (int i = 0; i < list.size(); i++) {
										XLLX_TASKBASIC taskbasic = new XLLX_TASKBASIC();
										byteToTaskID(list.get(i).toByteArray(),
												taskbasic);
										// Unlike XLLixianGetNormalTaskInfo, which looks up
										// existing tasks, this creates fresh task objects from the
										// ID and resource type.
										tasks[i] = XLLixianTaskManager
												.createTask(taskbasic.taskid,
														taskbasic.res_type);
										tasks[i].setData(taskbasic);
									}
									// The total count follows the list and is the figure
									// XLLixianGetLixianTaskList keeps for its second stage.
									totalCount = taskIdsList.readInt32();// total_count
								}

								fireListener(status, error, getId(), tasks,
										totalCount, getUserData());
							} catch (IOException e) {
								e.printStackTrace();
							}
							finally{
								try {
									// The stream is closed whether parsing succeeded or threw.
									taskIdsList.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						// Transport failures report -1, with the failure content as the message
						// and a total of 0.
						fireListener(-1, content, getId(), null, 0,
								getUserData());
					}

				});

		return true;
	}
}
