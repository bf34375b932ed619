package com.cyvolio.common.yunbo;

/** An entry of the cloud play list. */
public class XLYB_VODINFO {
	/**
	 * Filled by Gson from the reply's videos array; absent keys stay null or 0.
	 */
	public String url_hash;
	public String cid;
	public String gcid;
	public long filesize;
	public String src_url;
}
