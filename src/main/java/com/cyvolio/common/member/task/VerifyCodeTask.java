/*
 * Requests a new verification code with "verifycode" and reports through onUserVerifyCodeUpdated.
 */
package com.cyvolio.common.member.task;

import android.os.Bundle;

import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserUtil;

/*
 * 取新的验证码，图片在 XLUserUtil.getVerifyCodeUrl()
 */
public class VerifyCodeTask extends TaskBase {

	public VerifyCodeTask(XLUserUtil util) {
		super(util);
	}

	@Override
	protected String getCommand() {
		return "verifycode";
	}

	@Override
	public boolean dispatchTo(XLOnUserListener listener, Bundle bundle) {
		// No image bytes come back in this result: the callback gets the util's image URL, a
		// length of 0 and null data.
		return listener.onUserVerifyCodeUpdated(getErrorCode(bundle), mUserUtil.getVerifyCodeUrl(), 0, null, getExtra());
	}
}
