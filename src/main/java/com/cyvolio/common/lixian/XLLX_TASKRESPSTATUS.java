package com.cyvolio.common.lixian;

/** The outcome for one task of a delete request. */
public class XLLX_TASKRESPSTATUS {
	public int status;
	public String msg;
	/**
	 * Which of the request's tasks this outcome is for.
	 */
	public long taskid;
}
