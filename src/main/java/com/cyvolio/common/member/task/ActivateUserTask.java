/*
 * Sends the "activate" command with a session taken from the user given to setUserInfo() or,
 * without one, from the current user, and reports the result through onUserActivated.
 */
package com.cyvolio.common.member.task;

import android.os.Bundle;

import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserInfo;
import com.cyvolio.common.member.XLUserUtil;

/*
 * 激活会话：flag 1 以已有的用户ID与会话ID登录，flag 0 为保活
 */
public class ActivateUserTask extends TaskBase {

	private XLUserInfo mUserInfo;

	public ActivateUserTask(XLUserUtil util) {
		super(util);
	}

	public void setFlag(int flag) {
		mParams.put("flag", String.valueOf(flag));
	}

	public void setUserInfo(XLUserInfo info) {
		mUserInfo = info;
	}

	@Override
	public void execute() {
		putSession(mUserInfo != null ? mUserInfo : mUserUtil.getCurrentUser());
		super.execute();
	}

	@Override
	protected String getCommand() {
		return "activate";
	}

	@Override
	public boolean dispatchTo(XLOnUserListener listener, Bundle bundle) {
		// The error description fills the vipInfo argument, and the current user is passed even
		// when setUserInfo() chose another.
		return listener.onUserActivated(getErrorCode(bundle), mUserUtil.getCurrentUser(), getExtra(), getErrorDesc(bundle));
	}
}
