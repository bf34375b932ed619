package com.cyvolio.common.lixian;

import java.io.Serializable;

/** One entry of a task id page (command 15). */
public class XLLX_TASKBASIC implements Serializable {
	public int status;
	public long taskid;
	/**
	 * Raw state number. XLLixianTask.setData maps it through XLLX_DOWNLOADSTATUS.get, which gives
	 * null for numbers with no state, negative bytes included.
	 */
	public byte download_status;
	public long commit_time;
	public int res_type;
	public long classvalue;
	public int database;
	public long delete_time;
	public int flag;
	public int suffix_type;
}
