/*
 * Each task gathers form parameters, and execute() then adds the peer ID and hands them to the
 * proxy, so parameters must be set after init() and before execute(). The reply's user fields are
 * merged into the shared current user before any listener sees the result. Subclasses choose the
 * command and which XLOnUserListener callback receives the result.
 */
package com.cyvolio.common.member.task;

import android.os.Bundle;

import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserInfo;
import com.cyvolio.common.member.XLUserUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * 一个登录服务请求：execute() 经 XLUserHttpProxy 发出，回答由 onResponse() 写入当前用户，
 * 再经 XLUserUtil.notifyListener() 交给任务自己的监听者与全局监听者。
 */
public abstract class TaskBase {

	/**
	 * Shared by all task types, so each task gets a distinct, increasing request ID starting at 1.
	 */
	private static final AtomicInteger lastRequestId = new AtomicInteger();

	protected final XLUserUtil mUserUtil;
	protected final Map<String, String> mParams = new LinkedHashMap<String, String>();
	private final int mRequestId = lastRequestId.incrementAndGet();
	private XLOnUserListener mListener;
	private Object mExtra;

	public TaskBase(XLUserUtil util) {
		mUserUtil = util;
	}

	public void init() {
		mParams.clear();
	}

	public void setExtra(Object extra) {
		mExtra = extra;
	}

	public Object getExtra() {
		return mExtra;
	}

	public void setListener(XLOnUserListener listener) {
		mListener = listener;
	}

	public int getRequestId() {
		return mRequestId;
	}

	/** 登录服务的命令名 */
	protected abstract String getCommand();

	public void execute() {
		mParams.put("peerid", mUserUtil.getPeerId());
		mUserUtil.getHttpProxy().send(mUserUtil.getHttpClient(), getCommand(), mParams, this);
	}

	public void onResponse(Bundle result) {
		Bundle data = result.getBundle("userinfo");
		// User data is merged only when errorCode is 0 and a userinfo bundle is present. Keys not
		// named by USERINFOKEY are ignored, and keys absent from the reply keep their old values.
		if (getErrorCode(result) == 0 && data != null) {
			XLUserInfo user = mUserUtil.getCurrentUser();
			for (XLUserInfo.USERINFOKEY key : XLUserInfo.USERINFOKEY.values()) {
				if (data.containsKey(key.name())) {
					user.putUserData(key, data.getString(key.name()));
				}
			}
		}
		mUserUtil.notifyListener(this, result);
	}

	/** 先交给任务自己的监听者；它返回false时不再通知全局监听者 */
	public boolean checkResult(Bundle bundle) {
		// With no listener of its own, the result goes straight on to the global listeners.
		return mListener == null || dispatchTo(mListener, bundle);
	}

	public boolean dispatchTo(XLOnUserListener listener, Bundle bundle) {
		return true;
	}

	protected void putSession(XLUserInfo info) {
		// Passes whatever the user holds, which is null for a missing ID.
		mParams.put("userid", info.getStringValue(XLUserInfo.USERINFOKEY.UserID));
		mParams.put("sessionid", info.getStringValue(XLUserInfo.USERINFOKEY.SessionID));
	}

	protected static int getErrorCode(Bundle bundle) {
		return bundle.getInt("errorCode");
	}

	protected static String getErrorDesc(Bundle bundle) {
		return bundle.getString("errorDesc");
	}
}
