package com.cyvolio.common.yunbo;

/**
 * The play state of a video (0 playable, 1 still downloading, 2 not transcoded, 3 transcoding,
 * 4 transcoding failed) and its URLs, one per resolution.
 */
public class XLYB_PLAYINFO {
	public int result;
	public int state;
	public int remain_time;
	public XLYB_REQPLAYINFO reqdata;
	/**
	 * Stays null when the reply has no such array.
	 */
	public XLYB_VODURL[] videoList;
}
