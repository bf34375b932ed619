package com.cyvolio.common.yunbo;

/** The signed-in user and the product that the cloud play requests carry. */
public class XLYB_INITDATA {
	public boolean userIsLogin;
	/**
	 * When init was never called, requests carry userId 0 and a null session instead.
	 */
	public long userId;
	public String userSessionId;
	public String productVer;
	public String productName;
	public int platform;
}
