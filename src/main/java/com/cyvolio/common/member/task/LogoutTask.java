/*
 * Ends the current session with "logout" and reports through onUserLogout.
 */
package com.cyvolio.common.member.task;

import android.os.Bundle;

import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserUtil;

/*
 * 注销当前会话
 */
public class LogoutTask extends TaskBase {

	public LogoutTask(XLUserUtil util) {
		super(util);
	}

	@Override
	public void execute() {
		// The session must be copied into the parameters before the user data is cleared, or
		// userid and sessionid would go out as null.
		putSession(mUserUtil.getCurrentUser());
		mUserUtil.getCurrentUser().clearUserData();
		super.execute();
	}

	@Override
	protected String getCommand() {
		return "logout";
	}

	@Override
	public boolean dispatchTo(XLOnUserListener listener, Bundle bundle) {
		return listener.onUserLogout(getErrorCode(bundle), mUserUtil.getCurrentUser(), getExtra());
	}
}
