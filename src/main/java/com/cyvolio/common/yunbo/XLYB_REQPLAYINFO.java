package com.cyvolio.common.yunbo;

/** A request for the play URLs of a video; the reply echoes it. */
public class XLYB_REQPLAYINFO {
	/**
	 * Field names are the JSON keys; Gson leaves out null fields and sends zeros as 0.
	 */
	public String cid;
	public String gcid;
	public long filesize;
	public int index;
	public int operationid;
	public String verify;
	public String url;
	public int vod_type;
	public String clientid;
	public String rsa_exponent;
	public String rsa_module;
}
