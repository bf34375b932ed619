/*
 * Builds and sends a paged task-list query as command 15, whose reply TaskListRequestListener
 * decodes and routes back into fireEvent. Callers set the page size, cursor and sort type before
 * calling execute. Those fields are written into the body in a fixed order, after the user
 * credentials taken from getInitData. parseTaskBasic is the decoder for a single task record in
 * the reply's list.
 */
package com.cyvolio.common.lixian.tasks;

import com.cyvolio.common.lixian.XLLX_INITDATA;
import com.cyvolio.common.lixian.XLLX_TASKBASIC;
import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianRequestBase;
import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.lixian.protocol.Packet;
import com.cyvolio.common.lixian.protocol.PacketReader;
import com.cyvolio.common.lixian.protocol.PacketWriter;
import com.cyvolio.common.lixian.protocol.RequestSender;

import java.io.IOException;

public final class TaskPageRequest extends XLLixianRequestBase {
	static final private int MODE_NONE = 0;
	static final private int MODE_ONE = 0x1;
	static final private int MODE_TWO = 0x2;

	/**
	 * By default the request asks for 50 tasks in ascending order from cursor 0, with sort type 0.
	 */
	private int pageSize = 50;
	private long lastTaskId = 0;
	private boolean ascending = true;
	private int sortType = MODE_NONE;
	
	/**
	 * Fields are read in wire order, so reordering any line shifts every field after it. On a
	 * short or bad record it returns false and leaves task partly filled.
	 */
	static protected boolean parseTaskBasic(byte[] data, XLLX_TASKBASIC task) {
		try {
			PacketReader reader = new PacketReader(data);
			task.status = reader.readInt();
			task.taskid = reader.readLong();
			task.download_status = reader.readByte();
			task.commit_time = reader.readLong();
			task.res_type = reader.readInt();
			task.classvalue = reader.readLong();
			task.database = reader.readInt();
			task.delete_time = reader.readLong();
			task.flag = reader.readInt();
			task.suffix_type = reader.readInt();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} 
		return true;
	}

	public void setSortType(int sortType) {
		this.sortType = sortType;
	}
	
	/**
	 * Sets the task id the page starts from and its direction; both are sent unchanged on the next
	 * execute.
	 */
	public void setCursor(long lastTaskId, boolean ascending) {
		this.lastTaskId = lastTaskId;
		this.ascending = ascending;
	}
	
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	@Override
	public boolean execute() {
		Packet command = new Packet((short) 15);
		PacketWriter writer = new PacketWriter();
		try {
			XLLX_INITDATA initdata = super.getInitData();
			writer.put(initdata.userJumpKey);
			writer.put(initdata.userId);
			writer.putByte(initdata.userVipLevel);
			// The literal's type selects the writer overload: 0L fills a long slot and 0 fills an
			// int slot, which keeps the body layout fixed.
			writer.put(0L);
			writer.put(lastTaskId);
			writer.put(pageSize);
			// Direction is sent as an int, with 0 for ascending and 1 for descending.
			writer.put(ascending?0:1);
			writer.put(0);
			writer.put(sortType);
			
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte [] buffer = writer.toByteArray();
		command.setBody(buffer);
		byte[] out = command.toByteArray();
		// execute returns true as soon as the packet is handed to the sender, and the result
		// arrives only through the listener.
		RequestSender.getInstance().send(out, new TaskListRequestListener(this));
		return true;
	}

	@Override
	public boolean fireEvent(XLLixianListener listener, Object ... args) {
		// Arguments are read in the exact order TaskListRequestListener passes them: code,
		// message, request id, tasks, total count, and then the user data as the sixth.
		int i=0;
		int failCode = ((Integer)args[i++]).intValue();//1
		String failMsg = (String) args[i++];//2
		int reqeustId = ((Integer)args[i++]).intValue();//3
		XLLixianTask[] tk = (XLLixianTask[]) args[i++];//4
		int totalCount = ((Integer)args[i++]).intValue();//5
		return listener.OnObtainLixianTasks(failCode, failMsg, reqeustId, tk, totalCount, args[i++]);
	}

}
