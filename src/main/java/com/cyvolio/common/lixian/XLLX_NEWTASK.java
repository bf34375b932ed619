package com.cyvolio.common.lixian;

/** A URL task to create (command 12). */
public class XLLX_NEWTASK {
	public String url;
	public String ref_url;
	public String cookies;
	public String taskname;
	public String cid;
	public String gcid;
	public long filesize;
	public int filetype;
	public int groupid;
}
