/*
 * Holds the fields of an authorization request from another app and, in app_oau, the OAuth token,
 * its expiry and a message.
 */
package com.cyvolio.common.member;

/*
 * 第三方应用的授权请求
 */
public class XLAppReq {
	public String app_key;
	public String app_action;
	public String app_redirect;
	public String app_name;
	public String app_ver;
	public String app_state;
	public int app_cookie;
	public int app_error;
	public OAuth app_oau;

	public static class OAuth {
		public String oau_token;
		public long oau_expires;
		public String oau_message;
	}
}
