package com.cyvolio.common.yunbo;

/** A video to add to the cloud play list; the reply fills url_hash. */
public class XLYB_ADDVIDEO {
	public String gcid;
	public String name;
	public String url;
	public int index;
	/**
	 * Gson skips null fields, so an unset url_hash is left out of the request.
	 */
	public String url_hash;
}
