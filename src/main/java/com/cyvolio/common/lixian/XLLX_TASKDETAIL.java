/*
 * Plain record of public fields; each XLLixianTask creates one with taskid set, setData with a
 * basic record copies shared fields into it, and setData with a detail record replaces it.
 */
package com.cyvolio.common.lixian;

import java.io.Serializable;

/** The details of a task (commands 3, 7 and 24). */
public class XLLX_TASKDETAIL implements Serializable {
	public long taskid;
	public int status;
	public String message;
	public String taskname;
	/**
	 * Null when the server's number matches no state, since XLLX_DOWNLOADSTATUS.get returns null
	 * then.
	 */
	public XLLX_DOWNLOADSTATUS download_status;
	public long filesize;
	public XLLixianFileType filetype;
	public int speed;
	public int progress;
	public int usedTime;
	public String lixian_url;
	public String ref_url;
	public String cookies;
	public String cid;
	public String gcid;
	public String url;
	public int leftLiveTime;
	public String[] extLixianUrllist;
	public XLLX_PEERINFO[] peerList;
	public long commit_time;
	public long classvalue;
	public int suffix_type;
	public int file_attr;
}
