/*
 * Base listener for login service results. Each default callback returns true so that notification
 * goes on to the next listener, and a subclass overrides only the events it handles.
 */
package com.cyvolio.common.member;

import java.util.List;

/*
 * 登录服务的回调。返回false时不再通知其后的监听者。
 */
public class XLOnUserListener {

	public boolean onUserLogin(int errorCode, XLUserInfo userInfo, Object userData, String errorDesc) {
		return true;
	}

	public boolean onUserActivated(int errorCode, XLUserInfo userInfo, Object userData, String vipInfo) {
		return true;
	}

	public boolean onUserInfoCatched(int errorCode, List<XLUserInfo.USERINFOKEY> updateElements,
			XLUserInfo userInfo, Object userData) {
		return true;
	}

	public boolean onUserLogout(int errorCode, XLUserInfo userInfo, Object userData) {
		return true;
	}

	public boolean onUserVerifyCodeUpdated(int errorCode, String imageUrl, int imageLength,
			byte[] imageData, Object userData) {
		return true;
	}
}
