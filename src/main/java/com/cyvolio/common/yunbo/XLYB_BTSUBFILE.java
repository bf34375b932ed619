package com.cyvolio.common.yunbo;

/** A file of a BT task on the cloud play list. */
public class XLYB_BTSUBFILE {
	/**
	 * Field names are the JSON keys that Gson reads from the reply.
	 */
	public String urlhash;
	public String cid;
	public String gcid;
	public long filesize;
	public int fileindex;
}
