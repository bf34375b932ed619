/*
 * Logs in with a known user ID and session ID by sending "activate" with flag 1, but reports
 * through onUserLogin instead of onUserActivated.
 */
package com.cyvolio.common.member.task;

import android.os.Bundle;

import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserUtil;

/*
 * 以用户ID与会话ID登录
 */
public class LoginSessionidTask extends TaskBase {

	public LoginSessionidTask(XLUserUtil util) {
		super(util);
	}

	public void setSession(int userId, String sessionid, int gateway, int newuser) {
		// The session is put in here rather than in execute(), so setSession() must be called
		// before execute().
		mParams.put("userid", String.valueOf(userId));
		mParams.put("sessionid", sessionid);
		mParams.put("flag", "1");
	}

	@Override
	protected String getCommand() {
		return "activate";
	}

	@Override
	public boolean dispatchTo(XLOnUserListener listener, Bundle bundle) {
		return listener.onUserLogin(getErrorCode(bundle), mUserUtil.getCurrentUser(), getExtra(), getErrorDesc(bundle));
	}
}
