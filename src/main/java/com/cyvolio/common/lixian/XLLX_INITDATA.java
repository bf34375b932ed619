package com.cyvolio.common.lixian;

/** The signed-in user that every cloud task request carries. */
public class XLLX_INITDATA {
	public long userId;
	public String userName;
	public String userSessionId;
	public String userJumpKey;
	public String peerId;
	/**
	 * TaskPageRequest sends this through putByte.
	 */
	public int userVipLevel;
}
