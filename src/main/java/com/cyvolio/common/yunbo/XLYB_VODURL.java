package com.cyvolio.common.yunbo;

/** The URL of a video at one resolution (0 smooth to 3 super). */
public class XLYB_VODURL {
	/**
	 * Gson leaves this at 0 when the reply omits it, which reads as smooth.
	 */
	public int resolution_type;
	public String vod_url;
}
