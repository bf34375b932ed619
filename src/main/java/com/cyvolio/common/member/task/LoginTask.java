/*
 * Logs in with a user name and password through the "login" command and reports through
 * onUserLogin.
 */
package com.cyvolio.common.member.task;

import android.os.Bundle;

import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserUtil;

/*
 * 用户名与密码（MD5）登录
 */
public class LoginTask extends TaskBase {

	public LoginTask(XLUserUtil util) {
		super(util);
	}

	@Override
	public void init() {
		super.init();
		// 新的登录取代当前用户
		mUserUtil.getCurrentUser().clearUserData();
	}

	public void setAccount(String name, boolean bCode) {
		mParams.put("username", name);
	}

	public void setCredentials(String code, String keyCodeType) {
		// password and checknum go out exactly as passed; no hashing happens here.
		mParams.put("password", code);
		mParams.put("checknum", keyCodeType);
	}

	public void setExtraCredentials(String szAutenticode, String machineid) {
		// Optional credentials are sent only when given, so a null verification code or machine ID
		// leaves its field out of the form.
		if (szAutenticode != null) {
			mParams.put("verifycode", szAutenticode);
		}
		if (machineid != null) {
			mParams.put("machineid", machineid);
		}
	}

	@Override
	protected String getCommand() {
		return "login";
	}

	@Override
	public boolean dispatchTo(XLOnUserListener listener, Bundle bundle) {
		return listener.onUserLogin(getErrorCode(bundle), mUserUtil.getCurrentUser(), getExtra(), getErrorDesc(bundle));
	}
}
